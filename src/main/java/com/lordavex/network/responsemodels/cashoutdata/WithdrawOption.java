/*
 * Describes one withdrawal choice parsed by Gson from JSON: an id, a cost, and text for the gift
 * points and the cash amount. It offers no setters, and its Parcelable members copy the four
 * fields through a Parcel in a fixed order, so it can be placed in a Bundle or Intent.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WithdrawOption implements Parcelable {
    @SerializedName("gift_points")
    @Expose
    private String giftPoints;

    @SerializedName("cost")
    @Expose
    private Integer cost;

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("cash")
    @Expose
    private String cash;

    public String getGiftPoints() {
        return giftPoints;
    }

    public Integer getCost() {
        return cost;
    }

    public Integer getId() {
        return id;
    }

    public String getCash() {
        return cash;
    }

    protected WithdrawOption(Parcel in) {
        this.giftPoints = in.readString();
        // readValue and writeValue carry a type tag with each value, so a null cost or id survives
        // the round trip as null instead of becoming 0.
        this.cost = (Integer) in.readValue(Integer.class.getClassLoader());
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.cash = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.giftPoints);
        dest.writeValue(this.cost);
        dest.writeValue(this.id);
        dest.writeString(this.cash);
    }

    public WithdrawOption() {
    }

    public static final Parcelable.Creator<WithdrawOption> CREATOR = new Parcelable.Creator<WithdrawOption>() {
        @Override
        public WithdrawOption createFromParcel(Parcel source) {
            return new WithdrawOption(source);
        }

        @Override
        public WithdrawOption[] newArray(int size) {
            return new WithdrawOption[size];
        }
    };
}

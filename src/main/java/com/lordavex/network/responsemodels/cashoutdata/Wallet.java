/*
 * Holds one wallet entry of the cashout data: a title, the current wallet id, whether that id is
 * marked invalid and the text to show then, whether the id may be edited, and a hint for the
 * input. Gson fills the fields from JSON by their serialized names. The Parcelable members copy
 * the same six fields to and from a Parcel in one fixed order. Only the invalid flag and the
 * wallet id have setters, so those two are the fields callers can change after parsing.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Wallet implements Parcelable {
    @SerializedName("title")
    @Expose
    private String title;

    /**
     * Kept as a boxed Boolean, so a missing JSON key stays null; any caller that unboxes it needs
     * the key present.
     */
    @SerializedName("wallet_id_invalid")
    @Expose
    private Boolean walletIdInvalid;

    @SerializedName("wallet_id_invalid_text")
    @Expose
    private String walletIdInvalidText;

    @SerializedName("wallet_id")
    @Expose
    private String walletId;

    @SerializedName("wallet_id_editable")
    @Expose
    private Boolean walletIdEditable;

    @SerializedName("placeholder")
    @Expose
    private String placeholder;

    public String getTitle() {
        return title;
    }

    public Boolean getWalletIdInvalid() {
        return walletIdInvalid;
    }

    public void setWalletIdInvalid(Boolean walletIdInvalid) {
        this.walletIdInvalid = walletIdInvalid;
    }

    public String getWalletIdInvalidText() {
        return walletIdInvalidText;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public Boolean getWalletIdEditable() {
        return walletIdEditable;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later value.
     */
    protected Wallet(Parcel in) {
        this.title = in.readString();
        this.walletIdInvalid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.walletIdInvalidText = in.readString();
        this.walletId = in.readString();
        this.walletIdEditable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.placeholder = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeValue(this.walletIdInvalid);
        dest.writeString(this.walletIdInvalidText);
        dest.writeString(this.walletId);
        dest.writeValue(this.walletIdEditable);
        dest.writeString(this.placeholder);
    }

    public Wallet() {
    }

    public static final Parcelable.Creator<Wallet> CREATOR = new Parcelable.Creator<Wallet>() {
        @Override
        public Wallet createFromParcel(Parcel source) {
            return new Wallet(source);
        }

        @Override
        public Wallet[] newArray(int size) {
            return new Wallet[size];
        }
    };
}

/*
 * Gson model that holds the three cashout screen objects and can be passed through a Parcel.
 * @SerializedName maps the snake_case JSON keys, and @Expose keeps the fields included when Gson
 * is set to require it. writeToParcel writes the three screens as parcelables in a fixed order.
 * The Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CashoutData implements Parcelable {

    @SerializedName("cashout_screen")
    @Expose
    private CashoutScreen cashoutScreen;

    @SerializedName("cashout_papara_screen")
    @Expose
    private CashoutPaparaScreen cashoutPaparaScreen;

    @SerializedName("cashout_options_screen")
    @Expose
    private CashoutOptionsScreen cashoutOptionsScreen;

    public CashoutScreen getCashoutScreen() {
        return cashoutScreen;
    }

    public CashoutPaparaScreen getCashoutPaparaScreen() {
        return cashoutPaparaScreen;
    }

    public CashoutOptionsScreen getCashoutOptionsScreen() {
        return cashoutOptionsScreen;
    }

	@Override
    public int describeContents() {
        return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or each screen
        // would be read into the wrong field.
        dest.writeParcelable(cashoutScreen, flags);
        dest.writeParcelable(cashoutPaparaScreen, flags);
        dest.writeParcelable(cashoutOptionsScreen, flags);
    }

    public CashoutData() {
        super();
    }

    protected CashoutData(Parcel in) {
        // Each read passes its own class's loader so the nested CREATOR can be found; a screen
        // written as null reads back as null.
        cashoutScreen = in.readParcelable(CashoutScreen.class.getClassLoader());
        cashoutPaparaScreen = in.readParcelable(CashoutPaparaScreen.class.getClassLoader());
        cashoutOptionsScreen = in.readParcelable(CashoutOptionsScreen.class.getClassLoader());
    }

    /**
     * Used by the framework to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<CashoutData> CREATOR = new Creator<CashoutData>() {
        @Override
        public CashoutData createFromParcel(Parcel source) {
            return new CashoutData(source);
        }

        @Override
        public CashoutData[] newArray(int size) {
            return new CashoutData[size];
        }
    };
}

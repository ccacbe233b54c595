/*
 * Gson model of the main cashout screen: notes, an alert text, a button text and two gift point
 * balances, mapped from snake_case JSON keys. writeToParcel writes all five fields with
 * writeValue. CREATOR rebuilds an instance by reading them back with readValue in the same order.
 * Only the alert text has a setter.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CashoutScreen implements Parcelable {

    @SerializedName("notes")
    @Expose
    private Notes notes;
    /**
     * Can be replaced through its setter after parsing; the current value is what gets written to
     * a Parcel.
     */
    @SerializedName("papara_invalid_wallet_id_alert")
    @Expose
    private String paparaInvalidWalletIdAlert;
    @SerializedName("cashout_button_text")
    @Expose
    private String cashoutButtonText;
    @SerializedName("active_gift_points")
    @Expose
    private GiftPoints activeGiftPoints;
    @SerializedName("total_gift_points")
    @Expose
    private GiftPoints totalGiftPoints;

    public Notes getNotes() {
        return notes;
    }

    public String getPaparaInvalidWalletIdAlert() {
        return paparaInvalidWalletIdAlert;
    }

    public void setPaparaInvalidWalletIdAlert(String paparaInvalidWalletIdAlert) {
        this.paparaInvalidWalletIdAlert = paparaInvalidWalletIdAlert;
    }

    public String getCashoutButtonText() {
        return cashoutButtonText;
    }

    public GiftPoints getActiveGiftPoints() {
        return activeGiftPoints;
    }

    public GiftPoints getTotalGiftPoints() {
        return totalGiftPoints;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so nested Parcelables and null fields
        // round-trip.
        dest.writeValue(notes);
        dest.writeValue(paparaInvalidWalletIdAlert);
        dest.writeValue(cashoutButtonText);
        dest.writeValue(activeGiftPoints);
        dest.writeValue(totalGiftPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow the write order field by field: notes, alert, button text, active points,
     * total points.
     */
    public static final Creator<CashoutScreen> CREATOR = new Creator<CashoutScreen>() {
        public CashoutScreen createFromParcel(Parcel in) {
            CashoutScreen instance = new CashoutScreen();
            // Casts are needed because readValue returns Object.
            instance.notes = (Notes) in.readValue((Notes.class.getClassLoader()));
            instance.paparaInvalidWalletIdAlert = (String) in.readValue((String.class.getClassLoader()));
            instance.cashoutButtonText = (String) in.readValue((String.class.getClassLoader()));
            instance.activeGiftPoints = (GiftPoints) in.readValue((GiftPoints.class.getClassLoader()));
            instance.totalGiftPoints = (GiftPoints) in.readValue((GiftPoints.class.getClassLoader()));
            return instance;
        }

        public CashoutScreen[] newArray(int size) {
            return new CashoutScreen[size];
        }

    };
}

/*
 * Gson model of the withdraw options screen: a list of WithdrawOption entries, three texts and the
 * active gift point balance, all mapped from snake_case JSON keys. For passing through a Parcel,
 * writeToParcel writes the list with writeList and the four other fields with writeValue. CREATOR
 * reads them back in the same order into an instance made by the default constructor.
 * activeGiftPoints is the only field with a setter, so it is the only one changed after parsing.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CashoutOptionsScreen implements Parcelable {

    /**
     * Stays null when the key is absent from the JSON.
     */
    @SerializedName("withdraw_options")
    @Expose
    private ArrayList<WithdrawOption> withdrawOptions = null;

    @SerializedName("gift_points_text")
    @Expose
    private String giftPointsText;

    @SerializedName("not_enough_gift_points_text")
    @Expose
    private String notEnoughGiftPointsText;

    @SerializedName("withdraw_cash_text")
    @Expose
    private String withdrawCashText;

    @SerializedName("active_gift_points")
    @Expose
    private GiftPoints activeGiftPoints;

    public ArrayList<WithdrawOption> getWithdrawOptions() {
        return withdrawOptions;
    }

    public String getNotEnoughGiftPointsText() {
        return notEnoughGiftPointsText;
    }

    public String getGiftPointsText() {
        return giftPointsText;
    }

    public String getWithdrawCashText() {
        return withdrawCashText;
    }

    public GiftPoints getActiveGiftPoints() {
        return activeGiftPoints;
    }

    public void setActiveGiftPoints(GiftPoints activeGiftPoints) {
        // Replaces the balance; a later writeToParcel writes whatever object is set at that time.
        this.activeGiftPoints = activeGiftPoints;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the list first, then the three texts, then the balance, mirrored exactly
        // in createFromParcel.
        dest.writeList(withdrawOptions);
        dest.writeValue(giftPointsText);
        dest.writeValue(notEnoughGiftPointsText);
        dest.writeValue(withdrawCashText);
        // writeValue stores the GiftPoints as a Parcelable with its class name, and handles null.
        dest.writeValue(activeGiftPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CashoutOptionsScreen> CREATOR = new Creator<CashoutOptionsScreen>() {
        // Suppresses the unchecked cast of the raw list that readArrayList returns.
        @SuppressWarnings({"unchecked"})
        public CashoutOptionsScreen createFromParcel(Parcel in) {
            CashoutOptionsScreen instance = new CashoutOptionsScreen();
            // WithdrawOption's class loader lets each element be rebuilt from the Parcel.
            instance.withdrawOptions = (ArrayList<WithdrawOption>) in.readArrayList((WithdrawOption.class.getClassLoader()));
            instance.giftPointsText = (String) in.readValue((String.class.getClassLoader()));
            instance.notEnoughGiftPointsText = (String) in.readValue((String.class.getClassLoader()));
            instance.withdrawCashText = (String) in.readValue((String.class.getClassLoader()));
            // Cast is needed because readValue returns Object; the runtime type comes from the
            // class name written by writeValue.
            instance.activeGiftPoints = (GiftPoints) in.readValue((GiftPoints.class.getClassLoader()));
            return instance;
        }

        public CashoutOptionsScreen[] newArray(int size) {
            return new CashoutOptionsScreen[size];
        }

    };

}

/*
 * Gson model of the wallet cashout screen: a Wallet object and four display texts mapped from
 * snake_case JSON keys. writeToParcel writes the wallet with writeParcelable and the texts with
 * writeString. The protected Parcel constructor, reached through CREATOR, reads them back in the
 * same order. A field added here must be added to both methods at the same position.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CashoutPaparaScreen implements Parcelable {

    @SerializedName("wallet")
    @Expose
    private Wallet wallet;

    /**
     * The annotation string must match the JSON key exactly; the field name can differ from it.
     */
    @SerializedName("dowload_app_button_text")
    @Expose
    private String dowloadAppButtonText;

    @SerializedName("not_registered_text")
    @Expose
    private String notRegisteredText;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("footer_text")
    @Expose
    private String footerText;

    public Wallet getWallet() {
        return wallet;
    }

    public String getDowloadAppButtonText() {
        return dowloadAppButtonText;
    }

    public String getNotRegisteredText() {
        return notRegisteredText;
    }

    public String getDescription() {
        return description;
    }

    public String getFooterText() {
        return footerText;
    }

	@Override
    public int describeContents() {
        return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wallet first, then the four texts; the Parcel constructor reads in this order.
        dest.writeParcelable(wallet, flags);
        dest.writeString(dowloadAppButtonText);
        dest.writeString(notRegisteredText);
        dest.writeString(description);
        dest.writeString(footerText);
    }

    public CashoutPaparaScreen() {
        super();
    }

    protected CashoutPaparaScreen(Parcel in) {
        // The Wallet class loader lets its CREATOR be found; a null wallet reads back as null.
        wallet = in.readParcelable(Wallet.class.getClassLoader());
        dowloadAppButtonText = in.readString();
        notRegisteredText = in.readString();
        description = in.readString();
        footerText = in.readString();
    }

    /**
     * Used by the framework to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<CashoutPaparaScreen> CREATOR = new Creator<CashoutPaparaScreen>() {
        @Override
        public CashoutPaparaScreen createFromParcel(Parcel source) {
            return new CashoutPaparaScreen(source);
        }

        @Override
        public CashoutPaparaScreen[] newArray(int size) {
            return new CashoutPaparaScreen[size];
        }
    };
}

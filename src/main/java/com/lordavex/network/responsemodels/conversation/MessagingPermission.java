/*
 * Whether messaging is allowed, plus the reason text, parsed from JSON and also passed through an
 * Android Parcel.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessagingPermission implements Parcelable {

    @SerializedName("allowed")
    @Expose
    public Boolean allowed;
    @SerializedName("reason")
    @Expose
    public String reason;

    /**
     * Writes reason before allowed, and the Parcel constructor must read them in the same order or
     * the values shift. writeValue is used so a null allowed comes back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(reason);
        parcel.writeValue(allowed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MessagingPermission() {
    }

    protected MessagingPermission(Parcel parcel) {
        reason = parcel.readString();
        // readValue returns the boxed value or null, which is cast back to Boolean.
        allowed = (Boolean)parcel.readValue(Boolean.class.getClassLoader());
    }

    public final static Parcelable.Creator<MessagingPermission> CREATOR = new Parcelable.Creator<MessagingPermission>() {

        @SuppressWarnings({
                "unchecked"
        })
        public MessagingPermission createFromParcel(Parcel parcel) {
            return new MessagingPermission(parcel);
        }

        public MessagingPermission[] newArray(int size) {
            return (new MessagingPermission[size]);
        }

    };

}

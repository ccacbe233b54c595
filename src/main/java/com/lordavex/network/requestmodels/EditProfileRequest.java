/*
 * Carries a single day value for a profile edit and can cross Android component boundaries as a
 * Parcelable. writeToParcel stores that one int, and CREATOR rebuilds an instance through the
 * protected Parcel constructor, which reads it back.
 */
package com.lordavex.network.requestmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class EditProfileRequest implements Parcelable {
    public int day;

    public EditProfileRequest() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.day);
    }

    /**
     * Used only by CREATOR; it reads the single int written by writeToParcel.
     */
    protected EditProfileRequest(Parcel in) {
        this.day = in.readInt();
    }

    public static final Creator<EditProfileRequest> CREATOR = new Creator<EditProfileRequest>() {
        @Override
        public EditProfileRequest createFromParcel(Parcel source) {
            return new EditProfileRequest(source);
        }

        @Override
        public EditProfileRequest[] newArray(int size) {
            return new EditProfileRequest[size];
        }
    };
}

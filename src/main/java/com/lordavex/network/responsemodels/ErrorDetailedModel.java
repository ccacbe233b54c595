/*
 * One error message from the server, made Parcelable so it can be written to and rebuilt from an
 * Android Parcel.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorDetailedModel implements Parcelable {
    public String error_message;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only error_message is written, and the Parcel constructor reads that one string back, so
        // the two must change together.
        dest.writeString(this.error_message);
    }

    public ErrorDetailedModel() {
    }

    protected ErrorDetailedModel(Parcel in) {
        this.error_message = in.readString();
    }

    /**
     * Android rebuilds the model through this static field, which it finds by the name CREATOR.
     */
    public static final Parcelable.Creator<ErrorDetailedModel> CREATOR = new Parcelable.Creator<ErrorDetailedModel>() {
        @Override
        public ErrorDetailedModel createFromParcel(Parcel source) {
            return new ErrorDetailedModel(source);
        }

        @Override
        public ErrorDetailedModel[] newArray(int size) {
            return new ErrorDetailedModel[size];
        }
    };
}

/*
 * Holds the text of a bio packet parsed from JSON and lets it travel inside an Android Parcel as
 * its single string.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BioMessage implements Parcelable {

    @SerializedName("text")
    @Expose
    public String text;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BioMessage() {
    }

    /**
     * Rebuilds the object from a parcel written by writeToParcel by reading back the one string
     * that was written.
     */
    protected BioMessage(Parcel parcel) {
        text = parcel.readString();
    }

    public final static Parcelable.Creator<BioMessage> CREATOR = new Parcelable.Creator<BioMessage>() {

        @SuppressWarnings({
                "unchecked"
        })
        public BioMessage createFromParcel(Parcel parcel) {
            return new BioMessage(parcel);
        }

        public BioMessage[] newArray(int size) {
            return (new BioMessage[size]);
        }

    };

}

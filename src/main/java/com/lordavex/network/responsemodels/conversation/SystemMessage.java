/*
 * Holds the text of a system packet parsed from JSON and lets it travel inside an Android Parcel
 * as its single string.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SystemMessage implements Parcelable {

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

    public SystemMessage() {
    }

    /**
     * Rebuilds the object from a parcel written by writeToParcel by reading back the one string
     * that was written.
     */
    protected SystemMessage(Parcel parcel) {
        text = parcel.readString();
    }

    public final static Parcelable.Creator<SystemMessage> CREATOR = new Parcelable.Creator<SystemMessage>() {

        @SuppressWarnings({
                "unchecked"
        })
        public SystemMessage createFromParcel(Parcel parcel) {
            return new SystemMessage(parcel);
        }

        public SystemMessage[] newArray(int size) {
            return (new SystemMessage[size]);
        }

    };

}

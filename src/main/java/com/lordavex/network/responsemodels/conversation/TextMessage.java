/*
 * Holds the text of a text packet parsed from JSON and lets it travel inside an Android Parcel as
 * its single string.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextMessage implements Parcelable {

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

    public TextMessage() {
    }

    /**
     * Rebuilds the object from a parcel written by writeToParcel by reading back the one string
     * that was written.
     */
    protected TextMessage(Parcel parcel) {
        text = parcel.readString();
    }

    public final static Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {

        @SuppressWarnings({
                "unchecked"
        })
        public TextMessage createFromParcel(Parcel parcel) {
            return new TextMessage(parcel);
        }

        public TextMessage[] newArray(int size) {
            return (new TextMessage[size]);
        }

    };

}

/*
 * Snap picture packet payload, holding the picture string, text, title, subtitle and an openable
 * flag, parsed from JSON and carried through an Android Parcel.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnapPictureMessage implements Parcelable {

    @SerializedName("snap_picture")
    @Expose
    public String snap_picture;

    @SerializedName("text")
    @Expose
    public String text;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("subtitle")
    @Expose
    public String subtitle;
    /**
     * Boxed, so it stays null when the JSON omits the key.
     */
    @SerializedName("openable")
    @Expose
    public Boolean openable;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The four strings go first and openable goes last. writeValue keeps a null flag as null,
        // and the Parcel constructor mirrors this order exactly.
        parcel.writeString(snap_picture);
        parcel.writeString(text);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeValue(openable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public SnapPictureMessage() {
    }

    protected SnapPictureMessage(Parcel parcel) {
        snap_picture = parcel.readString();
        text = parcel.readString();
        title = parcel.readString();
        subtitle = parcel.readString();
        // readValue returns the boxed value or null, which is cast back to Boolean.
        openable = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
    }

    public final static Parcelable.Creator<SnapPictureMessage> CREATOR = new Parcelable.Creator<SnapPictureMessage>() {

        @SuppressWarnings({
                "unchecked"
        })
        public SnapPictureMessage createFromParcel(Parcel parcel) {
            return new SnapPictureMessage(parcel);
        }

        public SnapPictureMessage[] newArray(int size) {
            return (new SnapPictureMessage[size]);
        }

    };

}

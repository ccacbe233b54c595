/*
 * Picture packet payload, holding the picture string, text, title and subtitle, parsed from JSON
 * and carried through an Android Parcel as four strings.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PictureMessage implements Parcelable {

    @SerializedName("picture")
    @Expose
    public String picture;
    @SerializedName("text")
    @Expose
    public String text;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("subtitle")
    @Expose
    public String subtitle;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the four strings in field order, and the Parcel constructor reads them back in
        // the same order. Swapping any pair would silently mix up the fields, since all four are
        // strings.
        parcel.writeString(picture);
        parcel.writeString(text);
        parcel.writeString(title);
        parcel.writeString(subtitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PictureMessage() {
    }

    /**
     * readString gives back null wherever a null was written, so unset fields stay null after the
     * trip.
     */
    protected PictureMessage(Parcel parcel) {
        picture = parcel.readString();
        text = parcel.readString();
        title = parcel.readString();
        subtitle = parcel.readString();
    }

    public final static Parcelable.Creator<PictureMessage> CREATOR = new Parcelable.Creator<PictureMessage>() {

        @SuppressWarnings({
                "unchecked"
        })
        public PictureMessage createFromParcel(Parcel parcel) {
            return new PictureMessage(parcel);
        }

        public PictureMessage[] newArray(int size) {
            return (new PictureMessage[size]);
        }

    };

}

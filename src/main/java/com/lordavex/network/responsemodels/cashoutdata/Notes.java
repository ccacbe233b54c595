/*
 * Gson model of a note with a body and a title, passed through a Parcel. writeToParcel writes body
 * then title with writeValue, and CREATOR reads them back in that order into an instance made by
 * the default constructor.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notes implements Parcelable {

    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("title")
    @Expose
    private String title;

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping these two writes without changing createFromParcel would exchange body and
        // title after a round trip.
        dest.writeValue(body);
        dest.writeValue(title);
    }

	@Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Notes> CREATOR = new Creator<Notes>() {
        public Notes createFromParcel(Parcel in) {
            Notes instance = new Notes();
            // readValue returns Object, so each result is cast; null strings round-trip as null.
            instance.body = (String) in.readValue((String.class.getClassLoader()));
            instance.title = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        public Notes[] newArray(int size) {
            return new Notes[size];
        }

    };

}

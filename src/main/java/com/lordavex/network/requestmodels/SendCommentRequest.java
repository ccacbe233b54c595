/*
 * Bundles a comment's text with its list of Mention spans so the whole comment can pass through a
 * Parcel. The mentions are written as a typed list and read back by Mention.CREATOR.
 */
package com.lordavex.network.requestmodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SendCommentRequest implements Parcelable {
    public String content;
    public List<Mention> mentions;

    public SendCommentRequest() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        // writeTypedList marks a null list, so a null mentions field is read back as null, not as
        // an empty list.
        dest.writeTypedList(this.mentions);
    }

    /**
     * createTypedArrayList builds a fresh ArrayList, calling Mention.CREATOR for each element.
     */
    protected SendCommentRequest(Parcel in) {
        this.content = in.readString();
        this.mentions = in.createTypedArrayList(Mention.CREATOR);
    }

    public static final Creator<SendCommentRequest> CREATOR = new Creator<SendCommentRequest>() {
        @Override
        public SendCommentRequest createFromParcel(Parcel source) {
            return new SendCommentRequest(source);
        }

        @Override
        public SendCommentRequest[] newArray(int size) {
            return new SendCommentRequest[size];
        }
    };
}

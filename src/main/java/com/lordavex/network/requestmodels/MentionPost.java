/*
 * Post-side counterpart of Mention, where the id is an int instead of a string. It sends length,
 * type, id and offset through a Parcel in a fixed order, and SendPostRequest carries a list of
 * these.
 */
package com.lordavex.network.requestmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class MentionPost implements Parcelable {
    public int length;
    public String type;
    public int id;
    public int offset;

    public MentionPost() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.length);
        dest.writeString(this.type);
        // The id is written as an int, so it must be read back with readInt; this is unlike
        // Mention's string id.
        dest.writeInt(this.id);
        dest.writeInt(this.offset);
    }

    protected MentionPost(Parcel in) {
        this.length = in.readInt();
        this.type = in.readString();
        this.id = in.readInt();
        this.offset = in.readInt();
    }

    public static final Creator<MentionPost> CREATOR = new Creator<MentionPost>() {
        @Override
        public MentionPost createFromParcel(Parcel source) {
            return new MentionPost(source);
        }

        @Override
        public MentionPost[] newArray(int size) {
            return new MentionPost[size];
        }
    };
}

/*
 * Parcelable topic model with five data fields, plus a set of int constants and a source-only
 * marker annotation for them. writeToParcel and the Parcel constructor move the five fields in one
 * fixed order, with the boolean sent as a single byte.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Topic implements Parcelable {
    public int post_count;
    public int last_post_added;
    public boolean followed;
    public int id;
    public String title;

    /**
     * NONE is -1 and the others run from 1 to 6, so 0 is not among the values.
     */
    public static final int TOPIC_ENUM_NONE = -1;
    public static final int TOPIC_ENUM_DISCOVER = 1;
    public static final int TOPIC_ENUM_SEARCH = 2;
    public static final int TOPIC_ENUM_FOLLOWING = 3;
    public static final int TOPIC_ENUM_THUMBNAIL = 4;
    public static final int TOPIC_ENUM_VIDEO = 5;
    public static final int TOPIC_ENUM_DEEP_LINK = 6;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TopicEnumeration {}
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.post_count);
        dest.writeInt(this.last_post_added);
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeString(this.title);
    }

    public Topic() {
    }

    /**
     * Must read in the write order: post_count, last_post_added, followed, id, title. Swapping two
     * int reads would not fail; it would silently mix the values up.
     */
    protected Topic(Parcel in) {
        this.post_count = in.readInt();
        this.last_post_added = in.readInt();
        this.followed = in.readByte() != 0;
        this.id = in.readInt();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}

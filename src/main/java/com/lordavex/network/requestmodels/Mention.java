/*
 * Describes one mention span in text by offset and length, with a type and a string id. It
 * serializes these four fields to a Parcel, and SendCommentRequest carries a list of them.
 */
package com.lordavex.network.requestmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class Mention implements Parcelable {
    public int length;
    public String type;
    public String id;
    public int offset;

    public Mention() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.length);
        dest.writeString(this.type);
        dest.writeString(this.id);
        dest.writeInt(this.offset);
    }

    /**
     * Reads length, type, id and offset in exactly the order writeToParcel wrote them; any
     * mismatch would shift every later field.
     */
    protected Mention(Parcel in) {
        this.length = in.readInt();
        this.type = in.readString();
        this.id = in.readString();
        this.offset = in.readInt();
    }

    public static final Parcelable.Creator<Mention> CREATOR = new Parcelable.Creator<Mention>() {
        @Override
        public Mention createFromParcel(Parcel source) {
            return new Mention(source);
        }

        @Override
        public Mention[] newArray(int size) {
            return new Mention[size];
        }
    };
}

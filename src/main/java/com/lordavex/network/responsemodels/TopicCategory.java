/*
 * Parcelable topic category with id, name, photo and a followed flag, compared by id alone. The
 * parcel methods write and read the four fields in the same order.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

public class TopicCategory implements Parcelable {
    public int id;
    public String name;
    public String photo;
    public boolean followed;

    /**
     * Any TopicCategory, including a subclass, equals this one when the ids match: two categories
     * with id 7 and different names still compare equal. Any other object falls back to
     * Object.equals identity. Null gives false because instanceof fails on null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TopicCategory){
            final TopicCategory tmp = (TopicCategory) obj;
            return tmp.id == this.id;
        }
        else
            return super.equals(obj);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.photo);
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
    }

    public TopicCategory() {
    }

    protected TopicCategory(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.photo = in.readString();
        this.followed = in.readByte() != 0;
    }

    public static final Parcelable.Creator<TopicCategory> CREATOR = new Parcelable.Creator<TopicCategory>() {
        @Override
        public TopicCategory createFromParcel(Parcel source) {
            return new TopicCategory(source);
        }

        @Override
        public TopicCategory[] newArray(int size) {
            return new TopicCategory[size];
        }
    };
}

/*
 * Parcelable user model of six public fields. writeToParcel and the Parcel constructor move them
 * in declaration order, and CREATOR rebuilds instances from a Parcel.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
    public String username;
    public int id;
    public String first_name;
    public String last_name;
    public int follower_count;
    public String email;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeInt(this.id);
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeInt(this.follower_count);
        dest.writeString(this.email);
    }

    public User() {
    }

    /**
     * Read order must match write order exactly. A misaligned read would take an int from string
     * data, or the reverse, and yield wrong values.
     */
    protected User(Parcel in) {
        this.username = in.readString();
        this.id = in.readInt();
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.follower_count = in.readInt();
        this.email = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

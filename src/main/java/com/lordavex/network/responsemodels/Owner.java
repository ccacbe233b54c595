/*
 * Parcels a user's profile summary field by field, with its follow and block flags, so it can be
 * written to and rebuilt from an Android Parcel.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user a post, comment or notification belongs to, as the lists show it.
 */
public class Owner implements Parcelable {
    public User user;
    public String small_picture;
    public boolean followed;
    public String info;
    public boolean blocked_by_user;
    public boolean blocked_by_you;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly; a
        // Parcel stores no field names, so a mismatch shifts every later value.
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.small_picture);
        // Booleans travel as one byte, 1 for true and 0 for false, and reading treats any nonzero
        // byte as true.
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
        dest.writeString(this.info);
        dest.writeByte(this.blocked_by_user ? (byte) 1 : (byte) 0);
        dest.writeByte(this.blocked_by_you ? (byte) 1 : (byte) 0);
    }

    public Owner() {
    }

    protected Owner(Parcel in) {
        // user is rebuilt with User's class loader so that its own CREATOR can be found.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.small_picture = in.readString();
        this.followed = in.readByte() != 0;
        this.info = in.readString();
        this.blocked_by_user = in.readByte() != 0;
        this.blocked_by_you = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Owner> CREATOR = new Parcelable.Creator<Owner>() {
        @Override
        public Owner createFromParcel(Parcel source) {
            return new Owner(source);
        }

        @Override
        public Owner[] newArray(int size) {
            return new Owner[size];
        }
    };
}

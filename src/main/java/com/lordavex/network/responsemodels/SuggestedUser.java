/*
 * Parcelable entry for a suggested user: a small picture, a followed flag and the nested User,
 * written and read in that order. Two entries are equal when their users have the same id.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

public class SuggestedUser implements Parcelable {
    public String small_picture;
    public boolean followed;
    public User user;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.small_picture);
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.user, flags);
    }

    public SuggestedUser() {
    }

    protected SuggestedUser(Parcel in) {
        this.small_picture = in.readString();
        this.followed = in.readByte() != 0;
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<SuggestedUser> CREATOR = new Parcelable.Creator<SuggestedUser>() {
        @Override
        public SuggestedUser createFromParcel(Parcel source) {
            return new SuggestedUser(source);
        }

        @Override
        public SuggestedUser[] newArray(int size) {
            return new SuggestedUser[size];
        }
    };

    /**
     * Equality looks only at user.id, so two entries for the same user with different followed or
     * picture values compare equal. The getClass check requires exactly the same runtime class, so
     * a subclass never matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            final SuggestedUser operand = (SuggestedUser) obj;
            return this.user.id == operand.user.id;
        }
        return false;
    }
}

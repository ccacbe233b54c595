/*
 * Parcelable bundle of a meta block and a list of suggested users. The meta is written with
 * writeParcelable and the list with writeTypedList. The Parcel constructor reads them back in that
 * order, using FeedResponse.Meta's class loader and SuggestedUser.CREATOR.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Suggested implements Parcelable {

    public FeedResponse.Meta meta;
    public List<SuggestedUser> users;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.meta, flags);
        dest.writeTypedList(this.users);
    }

    public Suggested() {
    }

    protected Suggested(Parcel in) {
        this.meta = in.readParcelable(FeedResponse.Meta.class.getClassLoader());
        // A null list written by writeTypedList comes back as null here, not as an empty list.
        this.users = in.createTypedArrayList(SuggestedUser.CREATOR);
    }

    public static final Parcelable.Creator<Suggested> CREATOR = new Parcelable.Creator<Suggested>() {
        @Override
        public Suggested createFromParcel(Parcel source) {
            return new Suggested(source);
        }

        @Override
        public Suggested[] newArray(int size) {
            return new Suggested[size];
        }
    };
}

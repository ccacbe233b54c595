/*
 * Parcelable wrapper around a single on flag. The flag is written as one byte, 1 for true and 0
 * for false, and any non-zero byte reads back as true.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

public class Share implements Parcelable {
    public boolean on;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.on ? (byte) 1 : (byte) 0);
    }

    public Share() {
    }

    /**
     * Reads back the byte that writeToParcel wrote, so the two methods must stay in step if fields
     * are added.
     */
    protected Share(Parcel in) {
        this.on = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Share> CREATOR = new Parcelable.Creator<Share>() {
        @Override
        public Share createFromParcel(Parcel source) {
            return new Share(source);
        }

        @Override
        public Share[] newArray(int size) {
            return new Share[size];
        }
    };
}

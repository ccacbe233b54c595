/*
 * Parcelable holder for four boolean settings. Each is written as one byte, 1 or 0, in declaration
 * order, and any non-zero byte reads back as true. CREATOR and the protected Parcel constructor
 * are the way back from a Parcel.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

public class UserSettings implements Parcelable {

    public boolean shuffle_hidden;
    public boolean show_categories;
    public boolean partner_program_active;
    public boolean partner_program_eligible;

    public UserSettings() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.shuffle_hidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.show_categories ? (byte) 1 : (byte) 0);
        dest.writeByte(this.partner_program_active ? (byte) 1 : (byte) 0);
        dest.writeByte(this.partner_program_eligible ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the four bytes in the same order writeToParcel writes them. Adding a setting means
     * adding it at the same position in both methods.
     */
    protected UserSettings(Parcel in) {
        this.shuffle_hidden = in.readByte() != 0;
        this.show_categories = in.readByte() != 0;
        this.partner_program_active = in.readByte() != 0;
        this.partner_program_eligible = in.readByte() != 0;
    }

    public static final Creator<UserSettings> CREATOR = new Creator<UserSettings>() {
        @Override
        public UserSettings createFromParcel(Parcel source) {
            return new UserSettings(source);
        }

        @Override
        public UserSettings[] newArray(int size) {
            return new UserSettings[size];
        }
    };
}

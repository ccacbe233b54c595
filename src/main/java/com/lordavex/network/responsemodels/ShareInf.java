package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a share string per channel plus a video path. writeToParcel and the Parcel
 * constructor handle the six strings in one fixed order, and that order is the only thing linking
 * a written value to its field. CREATOR is what the platform calls to rebuild instances.
 */
public class ShareInf implements Parcelable {
    public String other;

    public String twitter;

    public String whatsapp;

    public String facebook;

    public String  instagram;

    public String videoPath;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.other);
        dest.writeString(this.twitter);
        dest.writeString(this.whatsapp);
        dest.writeString(this.facebook);
        dest.writeString(this.instagram);
        dest.writeString(this.videoPath);
    }

    public ShareInf() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Since all six fields are strings, swapping
     * two lines here would not fail; it would silently put one channel's text in another's field.
     */
    protected ShareInf(Parcel in) {
        this.other = in.readString();
        this.twitter = in.readString();
        this.whatsapp = in.readString();
        this.facebook = in.readString();
        this.instagram = in.readString();
        this.videoPath = in.readString();
    }

    public static final Creator<ShareInf> CREATOR = new Creator<ShareInf>() {
        @Override
        public ShareInf createFromParcel(Parcel source) {
            return new ShareInf(source);
        }

        @Override
        public ShareInf[] newArray(int size) {
            return new ShareInf[size];
        }
    };
}

package com.lordavex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One recorded segment handed from the recorders to the previews.
 */
public class RecordingModel implements Parcelable, Serializable {
    public String filePath;
    /**
     * Length in milliseconds.
     */
    public int duration;
    /**
     * 0 for the back camera, 1 otherwise; 1 is played and framed mirrored.
     */
    public int orientation;
    /**
     * The record rate the segment was taken at; 1 is normal speed.
     */
    public int recordRate;

    public RecordingModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filePath);
        dest.writeInt(this.duration);
        dest.writeInt(this.orientation);
        dest.writeInt(this.recordRate);
    }

    protected RecordingModel(Parcel in) {
        this.filePath = in.readString();
        this.duration = in.readInt();
        this.orientation = in.readInt();
        this.recordRate = in.readInt();
    }

    public static final Creator<RecordingModel> CREATOR = new Creator<RecordingModel>() {
        @Override
        public RecordingModel createFromParcel(Parcel source) {
            return new RecordingModel(source);
        }

        @Override
        public RecordingModel[] newArray(int size) {
            return new RecordingModel[size];
        }
    };
}

/*
 * Gson model of a gift point amount held both as an Integer and as a display string, plus a text.
 * The two point fields are set independently, so nothing here keeps them consistent. writeToParcel
 * and the protected Parcel constructor must keep the same field order.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GiftPoints implements Parcelable {

    @SerializedName("points_integer")
    @Expose
    private Integer pointsInteger;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("points")
    @Expose
    private String points;

    public String getText() {
        return text;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Changes only the string form; pointsInteger is left as it was.
     */
    public void setPoints(String points) {
        this.points = points;
    }

    public Integer getPointsInteger() {
        return pointsInteger;
    }

    public void setPointsInteger(Integer pointsInteger) {
        this.pointsInteger = pointsInteger;
    }

	@Override
    public int describeContents() {
        return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the Integer because it can be null; readValue returns null for
        // it.
        dest.writeValue(pointsInteger);
        // Texts follow the integer; the Parcel constructor reads in this order.
        dest.writeString(text);
        dest.writeString(points);
    }

    public GiftPoints() {
        super();
    }

    protected GiftPoints(Parcel in) {
        pointsInteger = (Integer) in.readValue(Integer.class.getClassLoader());
        text = in.readString();
        points = in.readString();
    }

    public static final Creator<GiftPoints> CREATOR = new Creator<GiftPoints>() {
        @Override
        public GiftPoints createFromParcel(Parcel source) {
            return new GiftPoints(source);
        }

        @Override
        public GiftPoints[] newArray(int size) {
            return new GiftPoints[size];
        }
    };
}

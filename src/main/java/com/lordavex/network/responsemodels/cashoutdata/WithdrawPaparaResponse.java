/*
 * Models a withdrawal reply: a success flag, a message, an active gift points object and a list of
 * error details. Its public fields are written to and read from a Parcel in the same fixed order.
 */
package com.lordavex.network.responsemodels.cashoutdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordavex.network.responsemodels.ErrorDetailedModel;

import java.util.ArrayList;

public class WithdrawPaparaResponse implements Parcelable {
    public boolean success;

    public String success_message;

    public GiftPoints active_gift_points;

    public ArrayList<ErrorDetailedModel> errors;

    public WithdrawPaparaResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as one byte, 1 for true and 0 for false; reading treats any
        // non-zero byte as true.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.success_message);
        dest.writeParcelable(this.active_gift_points, flags);
        dest.writeList(this.errors);
    }

    protected WithdrawPaparaResponse(Parcel in) {
        this.success = in.readByte() != 0;
        this.success_message = in.readString();
        this.active_gift_points = in.readParcelable(GiftPoints.class.getClassLoader());
        // The list is created before readList fills it, so a null list written by writeList comes
        // back as an empty list, not null.
        this.errors = new ArrayList<>();
        in.readList(this.errors, ErrorDetailedModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<WithdrawPaparaResponse> CREATOR = new Parcelable.Creator<WithdrawPaparaResponse>() {
        @Override
        public WithdrawPaparaResponse createFromParcel(Parcel source) {
            return new WithdrawPaparaResponse(source);
        }

        @Override
        public WithdrawPaparaResponse[] newArray(int size) {
            return new WithdrawPaparaResponse[size];
        }
    };
}

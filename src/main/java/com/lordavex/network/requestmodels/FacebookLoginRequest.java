/*
 * Holds a username and Facebook token for login and passes through a Parcel as two strings.
 * CREATOR rebuilds it by calling the protected Parcel constructor, which reads the strings back in
 * the order writeToParcel wrote them.
 */
package com.lordavex.network.requestmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookLoginRequest implements Parcelable {
    public String username;
    public String fb_token;
    
    /**
     * The arguments come token first, while the parcel order is username first; the two orders are
     * unrelated.
     */
    public FacebookLoginRequest(String fb_token, String username) {
        this.fb_token = fb_token;
        this.username = username;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this same order, so swapping either side would exchange
        // the username and token values.
        dest.writeString(this.username);
        dest.writeString(this.fb_token);
    }
    
    protected FacebookLoginRequest(Parcel in) {
        this.username = in.readString();
        this.fb_token = in.readString();
    }
    
    public static final Creator<FacebookLoginRequest> CREATOR = new Creator<FacebookLoginRequest>() {
        @Override
        public FacebookLoginRequest createFromParcel(Parcel source) {
            return new FacebookLoginRequest(source);
        }
        
        @Override
        public FacebookLoginRequest[] newArray(int size) {
            return new FacebookLoginRequest[size];
        }
    };
}

/*
 * Gson target for the device registration reply: a success flag plus an options block. The
 * SerializedName annotations map the snake_case keys onto camelCase fields.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterDeviceResponse {
    /**
     * Initialized to false so that a reply without a success key reads as failure.
     */
    @Expose
    @SerializedName("success")
    public boolean success = false;

    @Expose
    @SerializedName("options")
    public Options options;

    public static class Options {
        @Expose
        @SerializedName("client_mode")
        public int clientMode;
        @Expose
        @SerializedName("splash_ad_video_id")
        public int splashAdVideoId;
        @Expose
        @SerializedName("splash_ad_video_android_url")
        public String splashAdVideoAndroidUrl;

        @Expose
        @SerializedName("splash_ad_video_android_duration")
        public double splashAdVideoAndroidDuration;
    }
}

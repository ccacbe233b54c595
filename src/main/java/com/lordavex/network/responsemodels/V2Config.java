/*
 * Gson target for a configuration reply. The duration is a boxed Integer, so a missing key leaves
 * it null rather than 0.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.SerializedName;

public class V2Config {
    @SerializedName("warning")
    public String warning;

    @SerializedName("splash_ad_video_android_duration")
    public Integer splash_ad_video_android_duration;

    @SerializedName("splash_ad_video_android_url")
    public String splash_ad_video_android_url;

    @SerializedName("splash_ad_video_ios_url")
    public String splash_ad_video_ios_url;
}

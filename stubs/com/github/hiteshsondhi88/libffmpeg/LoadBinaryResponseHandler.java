/* Stand-in for FFmpegAndroid's LoadBinaryResponseHandler (see FFmpeg.java). */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler implements FFmpegLoadBinaryResponseHandler {
    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}

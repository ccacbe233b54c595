/* Stand-in for FFmpegAndroid's ResponseHandler (see FFmpeg.java). */
package com.github.hiteshsondhi88.libffmpeg;

interface ResponseHandler {
    void onStart();

    void onFinish();
}

/*
 * Runs FFmpeg compression on the IntentService worker thread and blocks that thread until the
 * asynchronous FFmpeg callbacks end, so the service does not finish early. onHandleIntent stores
 * the rotation, creates a one-count latch and loads the binary. A successful load calls
 * runCompression, which builds the argument list and passes this object as the execute handler.
 * onFinish, or an exception on the load or execute path, counts the latch down and releases
 * onHandleIntent.
 */
package com.lordavex.services;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.ErrorModel;
import com.lordavex.network.responsemodels.SendPostResponse;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Utils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Compresses output.mp4 in the video directory into compressed.mp4 with FFmpeg. Progress is
 * broadcast on "scorp_video_upload" with state 1, completion with state 2 and failure with state 5.
 * The intent's "rotation" extra picks the filter.
 */
public class CompressVideoService extends IntentService implements FFmpegExecuteResponseHandler, ScorpApi.SendPostListener {

    private int rotation;
    private FFmpeg ffmpeg;
    /**
     * A new one-count latch is created for each intent; every exit path must count it down, or
     * onHandleIntent waits forever.
     */
    private CountDownLatch done;


    public CompressVideoService() {
        super("SendPostService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // Compression starts only once the binary loads. If loading fails, nothing runs; if it
        // throws, state 5 is broadcast.
        rotation = workIntent.getIntExtra("rotation", 0);
        done = new CountDownLatch(1);
        ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    runCompression();
                }

                @Override
                public void onFailure() {
                    done.countDown();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }

            });
        } catch (Exception e) {
            LogManager.getInstance().logDebug("COMPRESS", "LOAD FAILED " + e);
            broadcastState(5);
            done.countDown();
        }
        try {
            // Blocking here keeps onHandleIntent from returning while FFmpeg callbacks are still
            // pending. An interrupt restores the interrupt flag and lets the method return.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }


    }

    private void runCompression() {
        String input = Utils.getInstance().getVideoDirectory(getApplicationContext()) + "/output.mp4";
        String output = Utils.getInstance().getVideoDirectory(getApplicationContext()) + "/compressed.mp4";

        // Any earlier compressed.mp4 is removed first, since the arguments carry no overwrite
        // flag.
        File file = new File(output);
        if (file.exists()) {
            file.delete();
        }


        // Both commands scale the video to 288 pixels high with an even width (-2), set the video
        // and audio bitrates, make the audio mono at 44100 Hz and reset the rotate tag. Only a
        // rotation of exactly 90 leaves out hflip, so 0, 180 and 270 are all mirrored.
        String command = rotation == 90
                ? "ffmpeg -i __input__ -preset ultrafast -vf scale=-2:288 -b:v 800k -b:a 64k -ac 1 -ar 44100 -strict -2 -movflags faststart -metadata:s:v:0 rotate=0 __output__"
                : "ffmpeg -i __input__ -preset ultrafast -vf scale=-2:288,hflip -b:v 800k -b:a 64k -ac 1 -ar 44100 -strict -2 -movflags faststart -metadata:s:v:0 rotate=0 __output__";


        try {

            // The leading ffmpeg word is removed because execute takes only the arguments. The
            // path placeholders are filled in before the string is split on single spaces.
            command = command.replaceAll("ffmpeg ", "").replaceAll("__input__", input).replaceAll("__output__", output);

            if(rotation == 90){
                command = command.replaceAll("__rotate__","PI/2");
            } else if(rotation == 270){
                command = command.replaceAll("__rotate__","3*PI/2");
            }

            // Passing this makes onStart, onProgress, onSuccess, onFailure and onFinish below
            // receive the results of this run.
            ffmpeg.execute(command.split(" "), this);

        } catch (Exception e) {
            LogManager.getInstance().logDebug("COMPRESS", "EXECUTE FAILED " + e);
            broadcastState(5);
            done.countDown();
        }


    }


    @Override
    public void onSuccess(String s) {
        LogManager.getInstance().logDebug("COMPRESS", "SUCCESS " + s);
        showSuccessToast();
    }

    public void showSuccessToast() {
        Toast.makeText(this, "SUCCESS", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgress(String s) {
        LogManager.getInstance().logDebug("COMPRESS", "PROGRESS " + s);
        // Only output lines containing frame= count as progress. Each one sends state 1 with no
        // percentage attached.
        if (s.contains("frame=")) {
            Intent compressProgressIntent = new Intent("scorp_video_upload");
            compressProgressIntent.putExtra("state", 1);
            sendBroadcast(compressProgressIntent);
        }
    }

    @Override
    public void onFailure(String s) {
        LogManager.getInstance().logDebug("COMPRESS", "FAILED " + s);
        broadcastState(5);
    }

    @Override
    public void onStart() {
        LogManager.getInstance().logDebug("COMPRESS", "START");
    }

    /**
     * This also runs after onFailure, so a failed compression reports state 5 before this 2.
     */
    @Override
    public void onFinish() {
        broadcastState(2);
        done.countDown();
    }

    private void broadcastState(int state) {
        Intent finishIntent = new Intent("scorp_video_upload");
        finishIntent.putExtra("state", state);
        sendBroadcast(finishIntent);
    }

    @Override
    public void onSendPostSuccess(SendPostResponse sendPostResponse) {

    }

    @Override
    public void onSendPostFailed(ErrorModel errorModel) {

    }


}

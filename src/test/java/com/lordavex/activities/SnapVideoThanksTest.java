/*
 * Tests of recording a thank-you snap video for a gift and sending it, with the camera and
 * recorder replaced by Robolectric shadows. setUp declares two cameras with a recording profile,
 * routes every file descriptor to the data source "recorded" that reports video, launches the main
 * screen and has a second user send a gift on the first user's post. recordAndSend starts the
 * recorder from an intent the way a host would, holds the record button, sends from the preview,
 * runs the upload service and waits for its final broadcast. The tests then read both users' gift
 * notifications from the server.
 */
package com.lordavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.R;
import com.lordavex.views.UploadProgressView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * E1: record and send a thank-you snap video for a gift. The recorder is joined to its host only
 * through its intent extras, so the test starts it from the main screen as a host would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnapVideoThanksTest.Recorder.class)
public class SnapVideoThanksTest {

    /** The device's recorder: Robolectric's shadow, which also writes the file that a camera recording leaves. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * After the shadow's own start, writes a few bytes to the output path, so a file exists
         * for the app to read and upload. A write failure becomes unchecked because start cannot
         * throw IOException.
         */
        @Override
        @Implementation
        protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), "\0\0\0\u0018ftypmp42 recorded".getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Auth tokens of the gift's receiver and giver, in that order.
     */
    private String ann, bob;
    private int post;

    @Before
    public void setUp() throws Exception {
        ann = app.settledUser("ann").get("token").getAsString();
        // The camera feature is turned on so the app sees a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing 0 is the back camera and facing 1 the front camera in Camera.CameraInfo, so
            // ids 0 and 1 give one of each.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            // A QUALITY_HIGH profile is registered for each camera id, so the recorder finds one
            // whichever camera it opens.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(15, 1, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        }
        // Every file descriptor maps to the data source "recorded", so the metadata below answers
        // for any file the app opens by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "recorded");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recorded"), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        app.launch();
        post = app.post(ann, "dance", null).get("id").getAsInt();
        bob = app.signUp("bob").get("token").getAsString();
        // The gift from the second user creates the receiver's gift notification that both tests
        // start from.
        app.sendGift(bob, post, 1);
    }

    @Test
    public void thanksForAGiftNotificationReachTheGiver() throws Exception {
        JsonObject gift = app.call("GET", "/v110/gift_notifications/", ann, null).getAsJsonArray("gift_notifications").get(0).getAsJsonObject();
        Activity main = app.current;
        // This path names the gift by its notification id, while the second test names it by post
        // id and guid.
        recordAndSend(new Intent(main, SnapVideoRecorderActivity.class).putExtra("notificationId", gift.get("id").getAsLong())
                .putExtra("username", "bob"));
        // After sending, the recorder has finished and the host screen is current again.
        assertTrue(app.current == main);
        UploadProgressView progress = find(main.getWindow().getDecorView(), UploadProgressView.class);
        assertEquals(View.GONE, progress.getVisibility()); // the upload's broadcasts reached the main screen: full, then done
        assertEquals(10000, progress.progressBar.getProgress());

        JsonObject thanks = app.call("GET", "/v110/gift_notifications/", bob, null).getAsJsonArray("gift_notifications").get(0).getAsJsonObject();
        // The giver's newest gift notification must name the receiver and carry the uploaded
        // video.
        assertEquals("ann", thanks.getAsJsonObject("user").getAsJsonObject("user").get("username").getAsString());
        assertTrue(thanks.getAsJsonObject("snap_video").get("video").getAsString().endsWith(".mp4"));
        // On the receiver's side the gift is now marked as thanked.
        assertTrue(app.call("GET", "/v110/gift_notifications/", ann, null).getAsJsonArray("gift_notifications").get(0)
                .getAsJsonObject().getAsJsonObject("gift_sent").get("snap_video_sent").getAsBoolean());
    }

    @Test
    public void thanksForAGiftOnAPostAreTakenOnceThenRefused() throws Exception {
        String guid = app.call("GET", "/v110/gift_notifications/", ann, null).getAsJsonArray("gift_notifications").get(0)
                .getAsJsonObject().getAsJsonObject("gift_sent").get("guid").getAsString();
        Intent intent = new Intent(app.current, SnapVideoRecorderActivity.class).putExtra("postId", post).putExtra("guid", guid)
                .putExtra("username", "bob");
        recordAndSend(intent);
        assertEquals(1, app.call("GET", "/v110/gift_notifications/", bob, null).getAsJsonArray("gift_notifications").size());

        // The same guid a second time must be refused with a dialog, and the giver still has one
        // notification.
        recordAndSend(intent);
        assertEquals("You already sent a video for this gift.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals(1, app.call("GET", "/v110/gift_notifications/", bob, null).getAsJsonArray("gift_notifications").size());
    }

    /** Holds the record button for a second, continues to the preview, sends, and lets the upload service run. */
    private void recordAndSend(Intent intent) throws Exception {
        Activity host = app.current;
        SnapVideoRecorderActivity recorder = (SnapVideoRecorderActivity) app.start(intent);
        TextureView preview = recorder.findViewById(R.id.surface_view);
        // No real surface ever becomes ready, so the preview's listener is called by hand with a
        // 480×640 size.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        View record = recorder.findViewById(R.id.btn_capture);
        // Presses at (5, 5) with down time 0; the release below has event time 1400.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moves the looper clock 200 ms, then lets about 1.2 s of wall time pass, running the
        // looper's queued tasks every 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, 1400, MotionEvent.ACTION_UP, 5, 5, 0));
        app.settle();
        recorder.findViewById(R.id.mergeButton).performClick();
        app.settle();
        // follow returns the preview screen that the merge started.
        Activity sending = app.follow();
        assertTrue(sending instanceof SnapVideoPreviewActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("bob", "Send")));

        sending.findViewById(R.id.video_recorder_btn_continue).performClick();
        app.finishTo(recorder);
        assertTrue(recorder.isFinishing());
        // The host is made current again so the upload's progress is read from its screen.
        app.current = host;
        app.runServices();
        // Waits up to 50 rounds of 200 ms, 10 s in all, for the end broadcast.
        for (int i = 0; i < 50 && !uploadEnded(); i++) {
            Thread.sleep(200);
            app.settle();
        }
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null when the tree
     * has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The upload service has broadcast its last state (5: ended, with or without success). */
    private static boolean uploadEnded() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("scorp_video_upload") && sent.getIntExtra("state", 0) == 5) {
                // Clearing the broadcasts stops a later recordAndSend from finding this end state
                // and returning before its own upload ends.
                shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
                return true;
            }
        }
        return false;
    }
}

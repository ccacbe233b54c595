/*
 * Tests snap photos and videos in a chat, on a phone given a front and a back camera and a camera
 * shadow that reports focus modes. Received snaps show "Tap to view", open full screen once, and
 * are reported as opened on the sender's side; after that, tapping them starts nothing. Sending
 * follows a fixed order: openChatWithCamera sets up the cameras before the chat opens, then
 * openCamera answers the permission request and readies the preview surface. A short press takes a
 * photo that goes through a preview screen, while a long press records a video that is merged,
 * compressed, previewed, and then uploaded by a service run by hand.
 */
package com.lordavex;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lordavex.activities.GenericImageViewActivity;
import com.lordavex.activities.MessagePhotoImagePreviewActivity;
import com.lordavex.activities.SnapMediaCaptureActivity;
import com.lordavex.activities.SnapMediaPreviewActivity;
import com.lordavex.activities.SnapVideoPlayerActivity;
import com.lordavex.services.SendSnapMediaService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers PhoneCamera so that every Camera in these tests uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnapTest.PhoneCamera.class)
public class SnapTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** D7: a received snap photo and snap video open full screen once, and the server marks them opened. */
    @Test
    public void receivedSnapsOpenOnceAndAreMarkedOpened() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        // Returns the conversation id that the uploads and packet checks below use.
        String cid = Chats.write(app, ann, Chats.id(me), false, "look at this");
        // The photo is a real PNG so that the viewer can decode it, while the video body is plain
        // bytes that are compared later.
        app.upload("/v110/conversation/" + cid + "/send_snap_picture/", Chats.token(ann), "picture", "picture", "application/octet-stream", ProfileTest.png());
        app.upload("/v110/conversation/" + cid + "/send_snap_video/", Chats.token(ann), "video", "video", "application/octet-stream",
                "a short snap video".getBytes());
        Chats.openTab(app, 1);
        // The inbox row shows the last message, the snap video, and tapping it opens the chat.
        app.tap("Snap video");
        Activity chat = app.follow();
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Snap photo", "Tap to view")));

        app.tap("Snap photo");
        app.pass(500);
        Activity viewer = app.follow();
        assertTrue(viewer instanceof GenericImageViewActivity);
        assertNotNull(((ImageView) viewer.findViewById(R.id.snappy_image_viewer)).getDrawable());
        // The sender's copy of the conversation must now show the photo as opened.
        assertTrue(Chats.packets(app, ann, cid).contains("\"snap_picture_message\":{\"text\":\"Snap photo\",\"title\":\"Snap photo\",\"subtitle\":\"Opened\""));

        // The viewer became current, so the driver goes back to the chat before reading it.
        app.current = chat;
        app.pass(500);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Snap video", "Tap to view")));
        app.tap("Snap video");
        app.pass(500);
        Activity player = app.follow();
        assertTrue(player instanceof SnapVideoPlayerActivity);
        // The player gets a local file path whose bytes are the uploaded video.
        assertEquals("a short snap video", new String(Files.readAllBytes(new File(player.getIntent().getStringExtra("videoUrl")).toPath())));
        assertTrue(Chats.packets(app, ann, cid).contains("\"snap_video_message\":{\"text\":\"Snap video\",\"title\":\"Snap video\",\"subtitle\":\"Opened\""));

        app.current = chat;
        app.pass(500);
        // Once both snaps are opened, the hint is gone, and tapping them again starts no activity.
        assertFalse(app.texts().contains("Tap to view"));
        app.tap("Snap photo");
        app.tap("Snap video");
        app.pass(500);
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
    }

    /** D6: a snap photo taken with the camera goes through the preview into the chat as a snap. */
    @Test
    public void snapPhotoIsTakenPreviewedAndSent() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "snap me");
        Activity chat = openChatWithCamera(cid);
        Activity capture = openCamera(chat);
        View button = capture.findViewById(R.id.btn_capture);
        long t = SystemClock.uptimeMillis();
        // A press of 100 ms counts as a tap on the capture button and takes a photo; the video
        // test holds it for 4000 ms instead.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        app.settle();
        Activity preview = app.follow();
        assertTrue(preview instanceof MessagePhotoImagePreviewActivity);
        assertNotNull(((ImageView) preview.findViewById(R.id.photoPreviewImage)).getDrawable());
        app.tap("Send");
        // Sending from the preview also closes the capture screen, so the chat is current again.
        app.finishTo(capture);
        assertTrue(capture.isFinishing());
        app.current = chat;
        app.settle();
        assertTrue(app.texts().contains("Snap photo"));
        String packets = Chats.packets(app, ann, cid);
        // The receiver must get a snap picture marked openable.
        assertTrue(packets, packets.contains("\"type\":\"snap_picture_message\"") && packets.contains("\"openable\":true"));
    }

    /** D6: a short snap video is recorded, previewed and uploaded into the chat by the service. */
    @Test
    public void snapVideoIsRecordedPreviewedAndSent() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "snap me");
        Activity chat = openChatWithCamera(cid);
        // Both camera ids get a high-quality recording profile, since recording looks one up for
        // the camera in use.
        for (int id = 0; id < 2; id++) {
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(15, 2, 2, 3000000, 30, 640, 480, 3, 128000, 44100, 1, 1));
        }
        final Activity capture = openCamera(chat);
        // what the camera records; Robolectric's recorder writes no file
        final File session = new File(capture.getFilesDir(), "videos").listFiles()[0];
        // Puts known bytes at output0.mp4 in the session, so the upload at the end can be traced
        // back to them.
        Files.write(new File(session, "output0.mp4").toPath(), "recorded snap".getBytes());
        // Every file-descriptor data source maps to the key "recording", and metadata for that key
        // reports that it has video, so the metadata checks on the recorded file succeed.
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");

        View button = capture.findViewById(R.id.btn_capture);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The clock advances 4000 ms while the button is held, which makes this a recording and
        // not a photo.
        app.pass(4000);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 10, 10, 0));
        // The merge button appears only once recording has stopped.
        app.until(() -> capture.findViewById(R.id.mergeButton).isShown());
        capture.findViewById(R.id.mergeButton).performClick();
        // Waits until the compressed file exists and the preview has been started for a result.
        app.until(() -> new File(session, "compressed.mp4").exists() && shadowOf(capture).peekNextStartedActivityForResult() != null);
        Activity preview = app.follow();
        assertTrue(preview instanceof SnapMediaPreviewActivity);
        assertTrue(app.texts().containsAll(Arrays.asList("ann", "Send")));

        app.tap("Send");
        Intent service = null;
        // Robolectric records started services without running them, so the intent for the send
        // service is picked out here; intents without a component are skipped.
        for (Intent started : shadowOf(preview).getAllStartedServices()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(SendSnapMediaService.class.getName())) {
                service = started;
            }
        }
        app.finishTo(capture);
        assertTrue(capture.isFinishing());
        // Runs the send service by hand with the recorded intent; this performs the upload.
        Robolectric.buildIntentService(SendSnapMediaService.class, service).create().startCommand(0, 1);
        app.current = chat;
        app.until(() -> app.texts().contains("Snap video"));
        // Pulls the snap_video URL out of the receiver's packets and downloads it, to check it
        // carries the bytes written at output0.mp4.
        String url = Chats.packets(app, ann, cid).replaceAll(".*\"snap_video\":\"([^\"]+)\".*", "$1");
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("recorded snap", new String(in.readAllBytes()));
        }
    }

    /** Robolectric's camera, with the focus modes every real camera reports. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Adds the list of focus modes only when the parameters have none, so any set values are
         * kept.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("focus-mode-values") == null) {
                parameters.set("focus-mode-values", "auto,continuous-video");
            }
            return parameters;
        }
    }

    /** Taps SNAP in the chat and allows what it asks for; the capture screen opens and its preview surface becomes ready. */
    private Activity openCamera(Activity chat) {
        // Tapping snap first asks for camera, microphone and storage permissions, and the capture
        // screen opens only after they are granted.
        chat.findViewById(R.id.btnSnap).performClick();
        app.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // The intent started so far has no component, so no capture screen has been opened yet.
        assertEquals(null, shadowOf(chat).getNextStartedActivity().getComponent()); // the system's question, no capture yet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Grants the permissions in the shadow, then delivers the result by hand; 0 is
        // PERMISSION_GRANTED for each of the three.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        Activity capture = app.follow();
        assertTrue(capture instanceof SnapMediaCaptureActivity);
        TextureView surface = capture.findViewById(R.id.surface_view);
        // Calls the texture listener by hand with a 320 by 480 surface so the capture screen
        // starts its camera preview.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        app.settle();
        return capture;
    }

    /** Opens the chat from the inbox, on a phone with a front and a back camera. */
    private Activity openChatWithCamera(String cid) {
        // The camera feature and two camera infos, facing 0 (back) and 1 (front), must exist
        // before the chat opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Chats.openTab(app, 1);
        // Taps the last message of the conversation in the inbox to open the chat.
        app.tap("snap me");
        return app.follow();
    }
}

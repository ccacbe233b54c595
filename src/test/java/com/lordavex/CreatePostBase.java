package com.lordavex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the create-post tests: a logged-in user at the main tabs, camera and microphone
 * permissions, a back and a front camera (Robolectric's camera shadow) and a recorder profile.
 * The recorder's thread counts 10 ms ticks with SystemClock.sleep, which moves Robolectric's clock
 * without waiting; holding the clock's lock stops that thread, so a hold lasts as long as the test
 * says. A file read through its descriptor is known to the metadata retriever by its bytes.
 */
abstract class CreatePostBase {

    AppDriver app;
    JsonObject me;
    String token;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        me = app.logIn("maker");
        token = me.get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        Application a = RuntimeEnvironment.getApplication();
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(a.getPackageManager()).setSystemFeature(feature, true);
        }
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.release();
        }
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                15, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return new String(new FileInputStream(fd).readAllBytes());
            } catch (Exception e) {
                return "";
            }
        });
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The main screen's record button; the recorder's preview surface comes up. */
    Activity openRecorder() {
        app.launch();
        app.current.findViewById(R.id.fltBtn).performClick();
        app.settle();
        return showPreview(app.follow());
    }

    Activity showPreview(Activity recorder) {
        TextureView view = recorder.findViewById(R.id.surface_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
        app.settle();
        return recorder;
    }

    void type(int id, String text) {
        EditText field = app.current.findViewById(id);
        field.setText(text);
        field.setSelection(text.length());
        app.settle();
    }

    void tap(int id) {
        app.current.findViewById(id).performClick();
        app.settle();
    }

    /** Lets the app's clock run on by ms (delayed work on the main thread), then settles. */
    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        app.settle();
    }

    /** Waits (really) for work on other threads, settling the main thread meanwhile. */
    void await(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            app.settle();
        }
    }

    /**
     * Holds the record button for about ms of recording (or until the recorder stops at its
     * limit); the camera writes the given bytes, a clip of durationMs.
     */
    void hold(long ms, String bytes, int durationMs) throws Exception {
        clip(bytes, durationMs);
        synchronized (ShadowPausedSystemClock.class) {
            app.current.findViewById(R.id.btn_capture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            long pressed = System.currentTimeMillis();
            record(ms, bytes);
            // The recorder measures the hold on the wall clock.
            Thread.sleep(Math.max(0, 1100 - (System.currentTimeMillis() - pressed)));
        }
        app.current.findViewById(R.id.btn_capture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        app.settle();
    }

    /** Metadata that the phone reads from a recorded clip with these bytes. */
    static void clip(String bytes, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(bytes), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(bytes), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
    }

    /** While the clock's lock is held: the camera writes the clip, and the recorder runs for ms. */
    void record(long ms, String bytes) throws Exception {
        Files.write(new File(recorderOutput()).toPath(), bytes.getBytes());
        long start = SystemClock.uptimeMillis();
        long last = start;
        for (int still = 0; SystemClock.uptimeMillis() - start < ms && still < 500; ) {
            ShadowPausedSystemClock.class.wait(1);
            still = SystemClock.uptimeMillis() == last ? still + 1 : 0;
            last = SystemClock.uptimeMillis();
        }
    }

    /** The file that the recorder's MediaRecorder was given. */
    String recorderOutput() throws Exception {
        Field field = StopMotionActivityWithCameraSwitch.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(app.current)).getOutputPath();
    }

    /** Runs the app's services that were started, as Android would. */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.lordavex")) {
                Robolectric.buildService((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next)
                        .create().startCommand(0, 1);
                app.settle();
            }
        }
    }

    /** The child screen finished: its result goes back to the screen that started it. */
    Activity back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        app.current = parent;
        app.settle();
        return parent;
    }

    JsonObject posts(int userId) throws Exception {
        return app.call("GET", "/v110/user/" + userId + "/posts/", token, null);
    }
}

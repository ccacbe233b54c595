package com.lordavex;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.queue.QueueManager;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the create-post tests: a logged-in user at the main tabs, camera and microphone
 * permissions, a back and a front camera (Robolectric's camera shadow) and a recorder profile.
 * The recorder's thread counts 10 ms ticks with SystemClock.sleep, which moves Robolectric's clock
 * without waiting; holding the clock's lock stops that thread, so a hold lasts as long as the test
 * says. A file read through its descriptor is known to the metadata retriever by its bytes; the
 * media player plays any sound.
 */
abstract class CreatePostBase {

    @Rule
    public final AppDriver app = new AppDriver();
    JsonObject me;
    String token;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        me = app.settledUser("maker");
        token = me.get("token").getAsString();
        Application a = RuntimeEnvironment.getApplication();
        AppDriver.grantCamera();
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
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    15, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return new String(new FileInputStream(fd).readAllBytes());
            } catch (Exception e) {
                return "";
            }
        });
    }

    /**
     * Each test is a new start of the app: the app's singletons kept between tests in this JVM
     * (work queues, the upload and save flags, the file provider's paths) start empty.
     */
    private static void freshProcess() throws Exception {
        QueueManager.getInstance(QueueManager.OPERATION_FFMPEG).shutdownExecutor(QueueManager.OPERATION_FFMPEG);
        QueueManager.getInstance(QueueManager.OPERATION_FRAME).shutdownExecutor(QueueManager.OPERATION_FRAME);
        Scorp.getInstance().isUploading = false;
        Scorp.getInstance().isSavingVideo = false;
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** The main screen's record button; the recorder's preview surface comes up. */
    Activity openRecorder() {
        app.launch();
        app.tap(R.id.fltBtn);
        return showPreview(app.follow());
    }

    Activity showPreview(Activity recorder) {
        TextureView view = recorder.findViewById(R.id.surface_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
        app.settle();
        return recorder;
    }

    /** Clicks the current screen's view with this id as findViewById finds it, shown or not, then settles. */
    void tap(int id) {
        app.current.findViewById(id).performClick();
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
     * limit); the camera writes the given bytes, a clip of durationMs (0: a clip the phone cannot read).
     */
    void hold(long ms, String bytes, int durationMs) throws Exception {
        if (durationMs > 0) {
            clip(bytes, durationMs);
        }
        View button = app.current.findViewById(R.id.btn_capture);
        synchronized (ShadowPausedSystemClock.class) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            long pressed = System.currentTimeMillis();
            record(ms, bytes);
            // The recorder measures the hold on the wall clock.
            Thread.sleep(Math.max(0, 1100 - (System.currentTimeMillis() - pressed)));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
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
        Thread counter = (Thread) field("recordViewThread");
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - start < ms && counter.isAlive()) {
            ShadowPausedSystemClock.class.wait(1);
        }
    }

    /** The file that the recorder's MediaRecorder was given. */
    String recorderOutput() throws Exception {
        return shadowOf((MediaRecorder) field("mediaRecorder")).getOutputPath();
    }

    private Object field(String name) throws Exception {
        Field field = StopMotionActivityWithCameraSwitch.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app.current);
    }

    /** Records one part to the recorder's limit on a new topic, then goes on to the preview. */
    Activity recordNewTopic(String topic, String bytes) throws Exception {
        openRecorder();
        app.type(R.id.etNewHeadline, topic);
        tap(R.id.icnSelect);
        hold(20000, bytes, 15000);
        return merge();
    }

    /** The recorder's next button: the parts are joined and compressed, and the preview opens. */
    Activity merge() throws Exception {
        Activity recorder = app.current;
        tap(R.id.mergeButton);
        app.until(() -> app.follow() != recorder);
        Activity preview = app.current;
        File session = new File(new File(preview.getFilesDir(), "videos"), preview.getIntent().getStringExtra("session_id"));
        app.until(() -> new File(session, "compressed.mp4").length() > 0);
        tap(R.id.txColorFiltersDone);
        return preview;
    }

    /** From the preview: the cover screen, its frame, then Share; back at the main screen. */
    Activity share(int frame) throws Exception {
        tap(R.id.video_recorder_btn_continue);
        Activity cover = app.follow();
        app.until(() -> !QueueManager.getInstance(QueueManager.OPERATION_FRAME).isActive(QueueManager.OPERATION_FRAME));
        app.pass(400);
        ((SeekBar) cover.findViewById(R.id.video_upload_frame_bar)).setProgress(frame);
        app.pass(400);
        tap(R.id.video_upload_btn_share);
        app.until(() -> app.follow() instanceof MainActivity);
        return app.current;
    }

    /** Runs the upload that Share started, until the post is on the server. */
    JsonObject upload() throws Exception {
        app.runServices();
        app.until(() -> posts(me.get("user_id").getAsInt()).getAsJsonArray("posts").size() > 0);
        return posts(me.get("user_id").getAsInt()).getAsJsonArray("posts").get(0).getAsJsonObject();
    }

    JsonObject posts(int userId) throws Exception {
        return app.call("GET", "/v110/user/" + userId + "/posts/", token, null);
    }
}

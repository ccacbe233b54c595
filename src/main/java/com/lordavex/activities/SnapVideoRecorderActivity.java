/*
 * Records a short video as a series of held or countdown-started segments using
 * android.hardware.Camera and MediaRecorder, then passes the segments to ffmpeg jobs and a preview
 * screen. A capture press, or the end of the handsfree countdown, calls startRecording. That
 * method prepares MediaRecorder for the next file, outputN.mp4, and starts a worker thread that
 * counts 10 ms ticks into recordedTime and grows the progress bar. stopRecording turns the
 * finished file into a RecordedSegment, checks that it has a video track and queues a flip or
 * re-encode job, while deleteLastSegment undoes the newest segment. The merge button runs
 * mergeVideos, which concatenates or copies the segments into output.mp4, queues compression and
 * opens SnapVideoPreviewActivity. Error broadcasts from queued jobs tear down the queues and offer
 * to restart the screen.
 */
package com.lordavex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.lordavex.R;
import com.lordavex.RecordingModel;
import com.lordavex.camera.Screens;
import com.lordavex.network.RequestManager;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.SentryHelper;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.AsyncRunnable;
import com.lordavex.utils.queue.FrameManager;
import com.lordavex.utils.queue.QueueManager;
import com.lordavex.views.StopMotionProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the TextureView listener, so camera setup waits until the preview surface
 * exists, or is run from onResume when it already does.
 */
public class SnapVideoRecorderActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    /**
     * Total kept recording time, counted in ticks of about 10 ms by the worker thread. The cap is
     * reached when recordedTime / 100 hits 15, which is 1500 ticks or about 15 seconds.
     */
    int recordedTime;
    private Context context;
    private Camera camera = null;
    private TextureView previewTexture;
    /**
     * Starts on the front camera. switchCamera toggles this between 0 and 1, the platform's back
     * and front facing constants.
     */
    private int cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Guard that limits setupCamera's fallback to the other facing to one nested attempt.
     */
    private boolean cameraRetrying = false;
    /**
     * Orientation hint last given to MediaRecorder: 270 for the front camera in portrait, 90 for
     * the back camera. A landscape recording keeps the previous value. stopRecording copies it
     * into each segment, and processSegment and openPreview read it there.
     */
    private int recorderOrientation = 0;
    /**
     * True between a successful startRecording and the next stopRecording or deleteLastSegment.
     * startCapture, stopCapture and switchCamera all check it.
     */
    private boolean recording = false;
    private MediaRecorder mediaRecorder;
    private CamcorderProfile camcorderProfile;
    /**
     * Set only when a press-and-hold actually started a capture, so ACTION_UP knows whether there
     * is a recording to stop.
     */
    private boolean capturePressed = false;
    /**
     * Raised when merge is clicked and cleared by CopySegmentTask after the single-segment copy
     * succeeds.
     */
    private boolean mergePending = false;
    private ViewGroup captureButton;
    private ImageView switchCameraButton;
    private ImageView flashButton;
    private View cameraButtons;
    private ImageView deleteButton;
    private ImageView mergeButton;
    private ImageView retakeButton;
    private ImageView cameraImage;
    /**
     * Static, so the flash state is shared by every instance of this screen within the process.
     */
    private static boolean flashOn;

    private FFmpeg ffmpeg;
    /**
     * Filled by muteAudio(true) in the order music, system, notification, and read back by index
     * in muteAudio(false).
     */
    private int[] savedVolumes; // Array for storing current volume level during muting.

    /* segment data */
    float segmentStart = 0;
    /**
     * Progress-bar positions in pixels. segmentStart is where the current segment begins, and
     * segmentEnd grows by progressScale on each tick. The next segment begins 4 px after the
     * previous end, which leaves a visible gap on the bar.
     */
    float segmentEnd = 0;
    /**
     * recordedTime at the moment the current segment began, so the segment's duration in ticks is
     * recordedTime - segmentStartTime.
     */
    int segmentStartTime;
    /**
     * The first move event of a press sets touchStartX/Y as an anchor, and later moves are
     * measured against it to cancel a pending capture start.
     */
    private boolean touchActive = false;
    private float touchStartX;
    private float touchStartY;
    /**
     * Relative name "/outputN.mp4" of the file being recorded, where N is the index the segment
     * will take in segments.
     */
    private String segmentFileName;
    private String outputPath;

    /* handsfree mode */
    private LinearLayout handsfreeLayout;
    /**
     * Non-null only while handsfree mode is active, whether counting down or recording.
     * onBackPressed and onDestroy use this to decide whether to cancel handsfree.
     */
    private CountDownTimer countDownTimer;
    private TextSwitcher countdownSwitcher;
    private ImageView handsfreeButton;
    /**
     * The latest jobs queued by mergeVideos, kept in fields so reattachTasks can cancel them.
     */
    private CopySegmentTask copyTask;
    private FfmpegCommandTask mergeTask;
    private FfmpegCommandTask compressTask;
    private FfmpegCommandTask compressCopyTask;
    private Toast toast;

    /**
     * Largest preview size picked by setupCamera, and the size applyPreviewTransform scales
     * against.
     */
    private int maxPreviewWidth;
    private int maxPreviewHeight;
    String logFilePath;
    /**
     * Guard in mergeVideos against starting a second merge. onResume clears it, so the user can
     * merge again after coming back from the preview.
     */
    private boolean merging = false;
    private String outputDir;
    boolean debugMode;
    String command;

    /**
     * Random 10-letter id that names this session's video folder and is passed to the preview, the
     * error broadcasts and FrameManager.
     */
    private String sessionId;
    private boolean recordingStarted;
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE,
                AnalyticsHelper.ANALYTIC_RECORD_SNAP_SCREEN, null);

        // A fresh id per activity instance, so recreate() after an error works in a new folder.
        sessionId = Utils.randomLetters(10);
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Create");

        setContentView(R.layout.activity_snap_video_recoder);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;
        cameraImage = (ImageView) findViewById(R.id.imgCamera);
        previewTexture = (TextureView) findViewById(R.id.surface_view);
        previewTexture.setSurfaceTextureListener(this);
        cameraButtons = findViewById(R.id.lytCameraButtons);

        // A client value of zero keeps the default minimum hold of 1600 ms. Any other value
        // replaces it for the whole process, because minRecordLength is static.
        if (Scorp.getInstance().getClientVariables(this).camera_min_recordlength != 0) {
            minRecordLength = Scorp.getInstance().getClientVariables(this).camera_min_recordlength;
        }

        initViews();

        TextView headline = (TextView) findViewById(R.id.txHeadline);
        // The screen needs either a notificationId or a postId extra, which openPreview forwards.
        // With neither it closes at once. Both paths show the username as the headline.
        if (getIntent() != null && getIntent().hasExtra("notificationId")) {
            notificationId = getIntent().getExtras().getLong("notificationId");
            username = getIntent().getExtras().getString("username");
            headline.setText(username);
        } else if (getIntent() != null && getIntent().hasExtra("postId")) {
            postId = getIntent().getExtras().getInt("postId");
            username = getIntent().getExtras().getString("username");
            headline.setText(username);
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by resultReceiver so that no retry dialog is shown while the screen is in the
        // background.
        paused = true;

        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Pause");

        // The recording is stopped first so the segment is kept and MediaRecorder gives the camera
        // back. Releasing the camera then frees it, and muteAudio(false) restores the volumes
        // saved in onResume.
        stopRecording();
        releaseCamera();
        muteAudio(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogManager.getInstance().dismissHud();
        paused = false;

        // Cancels any merge, compress or copy job left over from before the pause, so that work
        // restarts only from the merge button.
        reattachTasks();

        // Without a camera feature the screen warns and finishes. The earlier toast is cancelled
        // first so warnings do not stack.
        if (!hasCamera(context)) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(context, getString(R.string.video_record_no_camera_warning),
                    Toast.LENGTH_LONG);
            toast.show();
            finish();
        }

        // If the TextureView survived the pause, its surface is already available and the listener
        // will not fire again, so setup is called directly.
        if (previewTexture.isAvailable()) {
            onSurfaceTextureAvailable(previewTexture.getSurfaceTexture(), previewTexture.getWidth(),
                    previewTexture.getHeight());
        }

        merging = false;

        // Receives the error events that failed queued jobs broadcast. It is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(resultReceiver,
                        new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));

        // Silences the music, system and notification streams while this screen is in front,
        // keeping the old levels in savedVolumes.
        muteAudio(true);
    }

    /**
     * Cancels each of the four jobs held in fields on the "FFMPEG" queue. Per-segment transform
     * jobs are cancelled separately through segment.task.
     */
    private void reattachTasks() {
        QueueManager.getInstance("FFMPEG").cancel(mergeTask, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(compressTask, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(compressCopyTask, "FFMPEG");
        QueueManager.getInstance("FFMPEG").cancel(copyTask, "FFMPEG");
    }

    /**
     * Opens the first camera whose facing matches cameraFacing, and only when none is held. Any
     * exception is swallowed and leaves camera null, which setupCamera treats as failure.
     */
    private void openCamera() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Get Camera Instance");
        try {
            if (camera == null) {
                releaseCamera();
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Released Camera");
                CameraInfo cameraInfo = new CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == cameraFacing) {
                        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                                "Num Of Cameras " + Camera.getNumberOfCameras());
                        camera = Camera.open(i);
                        break;
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Opens the camera and sets preview size, fps range, focus, display orientation and the
     * preview texture, then adjusts the flash and switch buttons. If no camera could be opened, it
     * falls back to the other facing once.
     */
    private void setupCamera() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Initialize Camera");
        openCamera();

        if (camera != null && camera.getParameters() != null) {
            Parameters cameraParameters = camera.getParameters();

            List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes = cameraParameters.getSupportedVideoSizes();

            int previewWidth = 0;
            int previewHeight = 0;
            // A candidate replaces the current best only when it is larger in both width and
            // height, at least 600x480, and present in the video size list, or in the preview list
            // when the device reports no video sizes. For example, 640x480, 1280x720 and 1920x1080
            // end at 1920x1080, but a later 1440x720 would not replace 1280x720 because its height
            // is not larger.
            for (int count = 0; count < sizes.size(); count++) {
                int temphPrevieWidth = sizes.get(count).width;
                int tempPreviewHeight = sizes.get(count).height;
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                        "Width " + temphPrevieWidth + " - Height " + tempPreviewHeight);
                if (videoSizes == null) {
                    if (previewWidth < temphPrevieWidth && previewHeight < tempPreviewHeight
                            && temphPrevieWidth >= 600 && tempPreviewHeight >= 480
                            && isSizeSupported(sizes, temphPrevieWidth, tempPreviewHeight)) {
                        previewWidth = temphPrevieWidth;
                        previewHeight = tempPreviewHeight;
                    }
                } else {
                    if (previewWidth < temphPrevieWidth && previewHeight < tempPreviewHeight
                            && temphPrevieWidth >= 600 && tempPreviewHeight >= 480
                            && isSizeSupported(videoSizes, temphPrevieWidth, tempPreviewHeight)) {
                        previewWidth = temphPrevieWidth;
                        previewHeight = tempPreviewHeight;
                    }
                }
            }

            // If no size passes the filter, both stay 0.
            maxPreviewWidth = previewWidth;
            maxPreviewHeight = previewHeight;
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                    "Max Width " + maxPreviewWidth + " Max Height " + maxPreviewHeight);

            // CamcorderProfile.get takes a camera id. The profile comes from camera 1 when there
            // are two or more cameras, otherwise from camera 0. Its frame size is then overwritten
            // with the chosen preview size so the recording matches the preview.
            if (Camera.getNumberOfCameras() > 1) {
                camcorderProfile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
            } else {
                camcorderProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH);
            }
            camcorderProfile.videoFrameWidth = previewWidth;
            camcorderProfile.videoFrameHeight = previewHeight;
            cameraParameters.setPreviewSize(camcorderProfile.videoFrameWidth,
                    camcorderProfile.videoFrameHeight);
            applyPreviewTransform();

            List<int[]> fpsList = cameraParameters.getSupportedPreviewFpsRange();
            int maxfps = 0;
            int maxfpsposition = 0;
            // Picks the range with the highest minimum fps, and on ties the earliest one. For
            // example, [15000,15000], [15000,30000] and [30000,30000] select [30000,30000].
            for (int count = 0; count < fpsList.size(); count++) {
                Crashlytics.log(Log.ERROR, "CAMAERAACTIVITY",
                        fpsList.get(count)[0] + " - " + fpsList.get(count)[1]);
                if (maxfps < fpsList.get(count)[0]) {
                    maxfps = fpsList.get(count)[0];
                    maxfpsposition = count;
                }
            }

            cameraParameters.setPreviewFpsRange(fpsList.get(maxfpsposition)[0],
                    fpsList.get(maxfpsposition)[1]);

            if (cameraParameters.getSupportedFocusModes()
                    .contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // The display is rotated 90 degrees for the portrait layout. applyPreviewTransform
            // relies on this by pairing screen width with preview height.
            camera.setDisplayOrientation(90);
            cameraParameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
            if (cameraParameters.isAutoExposureLockSupported()) {
                cameraParameters.setAutoExposureLock(false);
            }
            // Parameters are applied before the texture is attached. The preview itself is started
            // by the callers: onSurfaceTextureAvailable and switchCamera.
            camera.setParameters(cameraParameters);
            try {
                camera.setPreviewTexture(previewTexture.getSurfaceTexture());
            } catch (IOException e) {
            }
            // Flash is hidden for the front camera and on devices without a flash feature.
            if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                flashButton.setVisibility(View.GONE);
            } else if (!getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                flashButton.setVisibility(View.GONE);
            } else {
                flashButton.setVisibility(View.VISIBLE);
            }

            // The switch button is shown again here only while no segment exists, so one recorded
            // segment fixes the facing until it is deleted.
            if (!getPackageManager().hasSystemFeature("android.hardware.camera.front")) {
                switchCameraButton.setVisibility(View.GONE);
            } else if (segments.size() == 0) {
                switchCameraButton.setVisibility(View.VISIBLE);
            }
        } else if (!cameraRetrying) {
            // If the camera could not be opened, flip facing and set up again, once.
            cameraRetrying = true;
            try {
                switchCamera();
                setupCamera();
            } finally {
                cameraRetrying = false;
            }
        }
    }

    /**
     * Linear search for an exact width and height match. An empty list gives false.
     */
    public boolean isSizeSupported(List<Camera.Size> candidates, int width,
            int height) {
        for (int count = 0; count < candidates.size(); count++) {
            int temphPrevieWidth = candidates.get(count).width;
            int tempPreviewHeight = candidates.get(count).height;
            if (width == temphPrevieWidth && height == tempPreviewHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales the TextureView so the 90-degree-rotated preview fills the screen, stretching the
     * axis with the smaller screen-to-preview ratio and leaving the other at 1. For example, a
     * 1080x2160 screen and a 1280x720 preview give wratio 1080/720 = 1.5 and hratio 2160/1280 =
     * 1.6875. So x is scaled by 1.125 and y by 1, around the pivot (540, 1080).
     */
    private void applyPreviewTransform() {
        int height = maxPreviewHeight;
        int width = maxPreviewWidth;
        float ws = Screens.getScreenWidth(getApplicationContext());
        float hs = Screens.getScreenHeight(getApplicationContext());

        float wratio = ws / height;
        float hratio = hs / width;

        float ws1;
        float hs1;

        if (hratio > wratio) {
            hs1 = 1.0f;
            ws1 = hratio / wratio;
        } else {
            ws1 = 1.0f;
            hs1 = wratio / hratio;
        }
        int px = (int) (ws / 2.0f);
        int py = (int) (hs / 2.0f);

        Matrix matrix = new Matrix();
        matrix.setScale(ws1, hs1, px, py);
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                "Scale: " + ws1 + "-" + hs1 + "-" + px + "-" + py + "-" + maxPreviewHeight + "-"
                        + maxPreviewWidth);
        previewTexture.setTransform(matrix);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handsfree timer is stopped first, while the recorder and camera are still there for
        // its stopCapture call.
        if (countDownTimer != null) {
            cancelHandsfree();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);

        Crashlytics
                .log(Log.ERROR, "STOPMOTIONACTIVITY", "On Destroy Called");

        // onPause has usually done both already. A repeat call finds no live recording thread and
        // no recorder, so it adds no segment.
        stopRecording();
        releaseCamera();
        AnalyticsHelper.getInstance()
                .logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE,
                        AnalyticsHelper.ANALYTIC_RECORD_SNAP_BACK, null);
    }

    /**
     * Wires the buttons and the capture gesture, creates the session output folder and loads the
     * ffmpeg binary. It is called once from onCreate.
     */
    private void initViews() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Initialize");

        retakeButton = (ImageView) findViewById(R.id.video_recorder_btn_retake);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchCameraButton = (ImageView) findViewById(R.id.switchCameraIcon);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        flashButton = (ImageView) findViewById(R.id.flashIcon);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Crashlytics
                        .log(Log.ERROR, "STOPMOTIONACTIVITY", "Flash Clicked");

                // Flash is toggled only for the back camera. TORCH keeps the light on continuously
                // for the whole recording.
                if (cameraFacing != CameraInfo.CAMERA_FACING_FRONT) {
                    Parameters params = camera.getParameters();
                    if (flashOn) {
                        flashOn = false;
                        flashButton.setImageResource(R.drawable.video_flash_no);
                        params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    } else {
                        flashOn = true;
                        flashButton.setImageResource(R.drawable.video_flash);
                        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    }
                    camera.setParameters(params);
                }
            }
        });

        captureButton = (ViewGroup) findViewById(R.id.btn_capture);
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Capture begins 150 ms after touch-down, so a drag that starts on the
                        // button can cancel it before anything is recorded.
                        handler.postDelayed(capturePressRunnable, 150);
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_HOVER_MOVE:
                        // The first move sets the anchor. Once a later move is more than 20 px
                        // away, the pending start is dropped. For example, an anchor at (10,10)
                        // and a move to (25,25) is 21.2 px apart and cancels. After the runnable
                        // has run, removing it has no effect and recording continues.
                        if (touchActive == false) {
                            touchActive = true;
                            touchStartX = event.getX();
                            touchStartY = event.getY();
                        } else {
                            float moveX = event.getX();
                            float moveY = event.getY();
                            float xDiff = moveX - touchStartX;
                            float yDiff = moveY - touchStartY;
                            double distance = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                            if (distance > 20f) {
                                handler.removeCallbacks(capturePressRunnable);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchActive = false;
                        handler.removeCallbacks(capturePressRunnable);

                        // A lift sooner than minRecordLength after the capture start delays the
                        // stop by the remainder and disables the button meanwhile. With the
                        // default 1600 ms, a lift 1000 ms after pressTime stops 600 ms later.
                        if (capturePressed) {
                            long pressedUpTime = System.currentTimeMillis();
                            if (pressedUpTime - pressTime < minRecordLength) {
                                captureButton.setEnabled(false);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        capturePressed = false;
                                        stopCapture();
                                        captureButton.setEnabled(true);
                                    }
                                }, minRecordLength - (pressedUpTime - pressTime));
                            } else {
                                capturePressed = false;
                                stopCapture();
                            }
                        }
                        break;
                }

                // Consuming every event keeps the whole gesture on this button.
                return true;
            }
        });

        progressBar = (StopMotionProgressBar) findViewById(R.id.progressbar);

        deleteButton = (ImageView) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastSegment();
            }
        });

        mergeButton = (ImageView) findViewById(R.id.mergeButton);
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Clicked");
                // Marks the merge as pending before work is queued. Only the single-segment copy
                // clears it.
                setMergePending(true);
                mergeVideos();
            }
        });
        // Hidden until a segment exists. stopRecording and deleteLastSegment manage it afterwards.
        mergeButton.setVisibility(View.INVISIBLE);

        recordedTime = 0;

        // Session folder for every segment, intermediate and merged file. It is created here if
        // missing.
        outputDir = Utils.getInstance().createVideoFolder(this, sessionId);
        File dir = new File(outputDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        logFilePath = outputDir + "vk.log";
        debugMode = false;

        // The loadBinary callbacks take no action, and each job later calls FFmpeg.getInstance
        // again before executing.
        ffmpeg = FFmpeg.getInstance(this);

        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                }

                @Override
                public void onFailure() {

                }
            });
        } catch (FFmpegNotSupportedException e) {

        }

        /* handsfree init */

        handsfreeLayout = (LinearLayout) findViewById(R.id.lyt_handfree);
        // The TextSwitcher cross-fades between countdown digits.
        countdownSwitcher = (TextSwitcher) findViewById(R.id.txHandsfreeCountdown);
        countdownSwitcher.setInAnimation(this, android.R.anim.fade_in);
        countdownSwitcher.setOutAnimation(this, android.R.anim.fade_out);

        handsfreeButton = (ImageView) findViewById(R.id.handsfreeIcon);
        handsfreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance()
                        .logToDestination(SnapVideoRecorderActivity.this, AnalyticsHelper.LogDestination.FIREBASE,
                        AnalyticsHelper.ANALYTIC_RC_SNAP_HANDSFREE_OPEN, null);
                countdownSwitcher.setText("3");
                handsfreeLayout.setVisibility(View.VISIBLE);
                countdownSwitcher.setVisibility(View.VISIBLE);

                // 4000 ms in 1 s ticks. The label is l / 1000 truncated, so 2999 ms left shows 2.
                // When the countdown ends, capture starts and the overlay turns transparent.
                countDownTimer = new CountDownTimer(4000, 1000) {

                    @Override
                    public void onTick(long l) {
                        countdownSwitcher.setText(String.valueOf(l / 1000));
                    }

                    @Override
                    public void onFinish() {
                        onCountdownFinish();
                        // A tap on the overlay stops handsfree only after the countdown has ended.
                        // Before that the overlay has no click listener.
                        handsfreeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cancelHandsfree();
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Starts the handsfree capture and hides the digits. The overlay stays visible but
     * transparent, so it can take the stopping tap.
     */
    private void onCountdownFinish() {
        startCapture();
        countdownSwitcher.setVisibility(View.GONE);
        handsfreeLayout.setBackgroundResource(R.color.transparent);
    }

    /**
     * Stops any capture, restores the dimmed overlay for the next countdown and clears
     * countDownTimer, whose null value other code reads as handsfree being off. It expects
     * countDownTimer to be non-null.
     */
    private void cancelHandsfree() {
        stopCapture();
        handsfreeLayout.setVisibility(View.GONE);
        handsfreeLayout.setBackgroundResource(R.color.transparent_black);
        countDownTimer.cancel();
        handsfreeLayout.setOnClickListener(null);
        countDownTimer = null;
    }

    /**
     * Ignored while recording. With more than one camera it flips the facing, resets flash to off
     * when moving to the back camera, then reopens the camera and restarts the preview. With a
     * single camera it only shows a warning.
     */
    private void switchCamera() {
        if (!recording) {
            // CameraInfo uses 0 for back and 1 for front, so this toggles between them.
            cameraFacing = cameraFacing == 0 ? 1 : 0;

            if (Camera.getNumberOfCameras() > 1) {
                if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                    flashButton.setVisibility(View.GONE);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    flashOn = false;
                    flashButton.setImageResource(R.drawable.video_flash_no);
                }

                releaseCamera();
                setupCamera();
                camera.startPreview();
            } else {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(context, getString(R.string.video_record_one_camera_warning),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Wall-clock milliseconds when the held capture actually started, compared at ACTION_UP
     * against minRecordLength.
     */
    long pressTime = 0;
    /**
     * Created during activity construction on the main thread, so capturePressRunnable runs on the
     * UI thread.
     */
    final Handler handler = new Handler();

    /**
     * Runs once the 150 ms hold has passed. Delete and merge are disabled so they cannot act
     * during a recording, and stopRecording re-enables them.
     */
    Runnable capturePressRunnable = new Runnable() {
        @Override
        public void run() {
            pressTime = System.currentTimeMillis();
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Capture Clicked");

            deleteButton.setEnabled(false);
            mergeButton.setEnabled(false);

            capturePressed = true;
            startCapture();
        }
    };

    /**
     * The recording check makes a repeated start, such as a press during a handsfree capture, do
     * nothing.
     */
    private void startCapture() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Down");
        if (!recording) {
            startRecording();
        }
    }

    /**
     * The recording check makes a repeated stop do nothing at this level.
     */
    private void stopCapture() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Capture Up");

        if (recording) {
            stopRecording();
        }
    }

    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Nulls the field so openCamera opens a fresh camera next time.
     */
    private void releaseCamera() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Release camera called");
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Mute and unmute audio.
     *
     * @param bMute true to mute, false to unmute
     */
    @SuppressWarnings("deprecation")
    private void muteAudio(boolean bMute) {
        // Muting saves each stream's level, sets it to 0 and also mutes the system stream.
        // Unmuting clears that mute and restores the saved levels by index. Any exception is
        // printed and ignored.
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            final int[] systemSoundTypes = new int[]{
                    AudioManager.STREAM_MUSIC,
                    AudioManager.STREAM_SYSTEM,
                    AudioManager.STREAM_NOTIFICATION};

            if (bMute) {
                savedVolumes = new int[systemSoundTypes.length];

                for (int i = 0; i < systemSoundTypes.length; i++) {
                    final int soundType = systemSoundTypes[i];

                    savedVolumes[i] = audioManager.getStreamVolume(soundType);

                    audioManager
                            .setStreamVolume(soundType, 0, 0);
                }
                final AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                aManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            } else {
                final AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                aManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                for (int i = 0; i < systemSoundTypes.length; i++) {
                    audioManager.setStreamVolume(systemSoundTypes[i], savedVolumes[i], 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with stopRecording and deleteLastSegment, since the worker thread can call
     * stopRecording while the UI thread is also working with the recorder.
     */
    private synchronized boolean startRecording() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Start Recording");

        // Set on the first attempt and never cleared.
        if (!recordingStarted) {
            recordingStarted = true;
        }

        // prepareRecorder leaves the camera unlocked and attached to the recorder. A failed start
        // releases the recorder, which relocks the camera.
        if (prepareRecorder()) {
            try {
                mediaRecorder.start();
            } catch (Exception e) {
                Crashlytics
                        .log(Log.ERROR, "STOPMOTIONACTIVITY",
                                "Illegal State Exception " + e.getLocalizedMessage());

                releaseRecorder();
                return false;
            }

            // Controls that must not be used mid-segment are hidden. stopRecording shows them
            // again.
            handsfreeButton.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            mergeButton.setVisibility(View.GONE);
            captureButton.setBackgroundResource(R.drawable.bg_record_icon);

            // The cap is checked after start. At 1500 ticks or more, the capture button is hidden
            // and no timer thread starts.
            if (15 <= recordedTime / 100) {
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                        "Cannot record time is exceeded " + recordedTime);

                captureButton.setVisibility(View.INVISIBLE);
                handsfreeButton.setVisibility(View.GONE);
                return false;
            }

            segmentStartTime = recordedTime;
            // Pixels per tick, with the bar sized for 1500 ticks. For example, a 750 px bar moves
            // 0.5 px every 10 ms and is full at the 15-second cap.
            progressBarWidth = progressBar.getProgressBarWidth();
            progressScale = ((float) progressBarWidth / 1500.0F);
            // Frozen so each UI update draws from this segment's start to the current segmentEnd.
            final float startPoint = segmentStart;
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                    "Progress " + progressScale + " " + progressBarWidth);

            // The worker thread ticks about every 10 ms until it is interrupted. Each tick posts a
            // progress redraw, which also advances segmentEnd on the UI thread, and then
            // increments recordedTime.
            recordingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        // At the cap the thread stops recording itself. stopRecording interrupts
                        // this same thread, so continue goes back to the loop condition, which
                        // then ends the loop.
                        if (15 <= recordedTime / 100) {
                            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                                    "Bigger than max duration");

                            if (recording) {
                                SnapVideoRecorderActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureButton.setVisibility(View.INVISIBLE);
                                        handsfreeButton.setVisibility(View.GONE);
                                    }
                                });

                                stopRecording();
                            }
                            continue;
                        } else {
                            SnapVideoRecorderActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.updateSegments(startPoint, segmentEnd, 1);
                                    Log.d("SETPROGRESS", "startPoint " + startPoint);
                                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                                            "Progress " + segmentStart + " " + segmentEnd);
                                    segmentEnd += progressScale;
                                }
                            });
                        }

                        // SystemClock.sleep does not throw on interrupt and keeps the interrupt
                        // flag set, so an interrupt during the sleep still ends the loop at the
                        // next check.
                        SystemClock.sleep(10);

                        recordedTime++;

                        Crashlytics
                                .log(Log.ERROR, "STOPMOTIONACTIVITY",
                                        "Record Time count " + recordedTime);
                    }
                }
            });

            recordingThread.start();
            recording = true;

            return true;
        }

        return false;
    }

    /**
     * May be called more than once, from stopCapture, the cap, onPause or onDestroy. Only a call
     * made while the timer thread is alive and not yet interrupted creates a segment. It can run
     * on the worker thread, so every view change is posted with runOnUiThread.
     */
    private synchronized void stopRecording() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Stop Recording");

        RecordedSegment segment = null;
        if (recordingThread != null && recordingThread.isAlive() && !recordingThread.isInterrupted()) {
            recordingThread.interrupt();
            segment = new RecordedSegment();

            segment.startTime = segmentStart;
            segment.endTime = segmentEnd;
            // Duration in ticks of about 10 ms.
            segment.duration = recordedTime - segmentStartTime;
            segment.filePath = segmentFileName;
            segment.rotation = recorderOrientation;
            segments.add(segment);

            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                    "Start Time " + segmentStart + " - " + segmentEnd);
            Crashlytics
                    .log(Log.ERROR, "STOPMOTIONACTIVITY",
                            "Record data time " + segment.duration);
            // The next segment starts 4 px after this one ends, so the bar shows a gap between
            // segments.
            segmentStart = segmentEnd + 4.0F;

            // Segments shorter than 15 ticks, about 150 ms, are removed again on the UI thread
            // with a warning. The check below skips them by the same bound.
            if (segment.duration < 15) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleteLastSegment();

                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        toast = Toast.makeText(context,
                                getString(R.string.video_record_long_warning), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
        // The recorder is released and the camera relocked before the new file is inspected.
        releaseRecorder();

        if (recording) {
            recording = false;
            // Segments kept above (15 ticks or more) are checked for a video track before they
            // are transformed.
            if (segment != null && segment.duration >= 15) {
                // isVideoValid reads index segments.size() - 1, which is the segment just added
                // above.
                if (isVideoValid()) {
                    final RecordedSegment finalSegment = segment;
                    prepareSegment(finalSegment);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mergeButton.setVisibility(View.VISIBLE);
                            deleteButton.setVisibility(View.VISIBLE);
                            switchCameraButton.setVisibility(View.VISIBLE);
                            // Handsfree is offered again only while under the 15-second cap.
                            if (15 > recordedTime / 100) {
                                handsfreeButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteLastSegment();
                            if (toast != null) {
                                toast.cancel();
                                toast = null;
                            }
                            toast = Toast.makeText(context,
                                    getString(R.string.video_record_last_part_failure),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }
        // Delete and merge are re-enabled and the idle capture icon restored in every case, even
        // when nothing was recorded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteButton.setEnabled(true);
                mergeButton.setEnabled(true);
                captureButton.setBackgroundResource(R.drawable.bg_record_passive_icon);
            }
        });
    }

    /**
     * Opens the newest raw file and asks MediaMetadataRetriever whether it has a video track. Only
     * the exact value "yes" counts. A file without a track is uploaded and reported as a warning.
     * IO and runtime errors are reported and give false.
     */
    private boolean isVideoValid() {
        try {
            String filePath = outputDir + "/output" + (segments.size() - 1) + ".mp4";
            FileInputStream fis = new FileInputStream(filePath);
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(fis.getFD());
            String validVideoTrue = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            boolean isValid = "yes".equals(validVideoTrue);
            if (!isValid) {
                reportVideoFailure(filePath, "CHECK_IF_VIDEO_VALID", "CHECK_IF_VIDEO_VALID_FAILED");
                SentryHelper.getInstance().report(SnapVideoRecorderActivity.this, SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_FAILED", null, "CHECK_IF_VIDEO_VALID", null);
            }
            return isValid;
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            SentryHelper.getInstance().report(SnapVideoRecorderActivity.this, SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_IO_EXCEPTION", e, "CHECK_IF_VIDEO_VALID", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            SentryHelper.getInstance().report(SnapVideoRecorderActivity.this, SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_RUNTIME_EXCEPTION", e, "CHECK_IF_VIDEO_VALID", null);
        }
        return false;
    }

    private synchronized void setMergePending(boolean merge) {
        mergePending = merge;
    }

    /**
     * Removes a leftover output_trimmed file for this index and points filePath back at the raw
     * recording before the transform job is built.
     */
    private void prepareSegment(RecordedSegment segment) {
        String tempFAlePath = outputDir + "/output_trimmed" + (segments.size() - 1) + ".mp4";
        File file = new File(tempFAlePath);
        if (file.exists()) {
            file.delete();
        }
        segment.filePath = "/output" + (segments.size() - 1) + ".mp4";

        processSegment(segment);
    }

    /**
     * Front-camera portrait segments (rotation 270) are mirrored with hflip into output_flippedN,
     * and all others are re-encoded into output_fixN. Both clear the rotate metadata and force 25
     * fps, and both jobs go to the "FFMPEG" queue. N is segments.size() - 1, so this must run
     * right after the segment is added.
     */
    public void processSegment(RecordedSegment segment) {
        if (segment.rotation == 270) {
            String inputPath = outputDir + "/output" + (segments.size() - 1) + ".mp4";
            String outputPath = outputDir + "/output_flipped" + (segments.size() - 1) + ".mp4";

            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }

            // The job splits this string on single spaces, so neither path may contain a space.
            String command = "-i " + inputPath
                    + " -preset ultrafast -strict -2 -vf hflip -loglevel debug -metadata:s:v:0 rotate=0 -r 25 "
                    + outputPath;

            QueueManager.getInstance("FFMPEG")
                    .execute(new TransformSegmentTask("FLIP", command, segment, "/output_flipped",
                            inputPath), "FFMPEG");

        } else {
            String inputPath = outputDir + "/output" + (segments.size() - 1) + ".mp4";
            String outputPath = outputDir + "/output_fix" + (segments.size() - 1) + ".mp4";
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }

            String command = "-i " + inputPath
                    + " -preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 -r 25 " + outputPath;

            QueueManager.getInstance("FFMPEG")
                    .execute(new TransformSegmentTask("CCOPY", command, segment, "/output_fix",
                            inputPath), "FFMPEG");
        }
    }

    /**
     * Undoes the newest segment. It wipes the segment's span on the bar, rewinds the bar
     * positions, subtracts its time, cancels its transform job and deletes the file its filePath
     * names. With one segment left, the screen returns to its empty state. It runs on the UI
     * thread, including the calls that stopRecording posts.
     */
    private synchronized void deleteLastSegment() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Delete Video");

        int segmentSize = segments.size();
        if (segmentSize > 0) {
            if (segmentSize == 1) {
                switchCameraButton.setVisibility(View.VISIBLE);
                mergeButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
            } else {
                mergeButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }

            captureButton.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);
            handsfreeButton.setVisibility(View.VISIBLE);

            recording = false;

            RecordedSegment segment =
                    segments.get(segmentSize - 1);

            // Mode 0 clears the span, where the worker thread draws with mode 1.
            progressBar.updateSegments(segment.startTime, segment.endTime, 0);
            segmentStart = segment.startTime;
            segmentEnd = segmentStart;
            // Removes one tick more than the segment's duration. For example, a 200-tick segment
            // lowers recordedTime by 201.
            recordedTime -= (segment.duration + 1.0F);

            QueueManager
                    .getInstance("FFMPEG")
                    .cancel(segments.get(segmentSize - 1).task, "FFMPEG");

            // filePath may already name the transformed file, because TransformSegmentTask's
            // constructor repoints it.
            File videoFile = new File(outputDir + segment.filePath);
            videoFile.delete();
            segments.remove(segmentSize - 1);
        } else {
            mergeButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds output.mp4 from the segments and queues its compression into compressed.mp4. The
     * merging flag blocks a second run until onResume clears it.
     */
    private synchronized void mergeVideos() {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Video");

        if (!merging) {
            merging = true;
            SnapVideoRecorderActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mergeButton.setEnabled(false);
                }
            });

            final String videoPath = outputDir + "/output" + ".mp4";
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "Merge Video " + videoPath);

            // A stale output.mp4 is removed so the merge or copy writes a new file.
            File file = new File(videoPath);
            if (file.exists()) {
                file.delete();
            }

            if (segments.size() > 1) {
                // With several segments, the preview opens first while merge and compress run in
                // the background.
                openPreview();
                String videoInputListFile = outputDir + "/videos.txt";
                File listFile = new File(videoInputListFile);
                if (listFile.exists()) {
                    listFile.delete();
                }

                // Writes the list in ffmpeg concat-demuxer form, one "file '<path>'" line per
                // segment in recording order. Each line uses the segment's current filePath,
                // normally the transformed file.
                try {
                    FileOutputStream outStream = new FileOutputStream(listFile);
                    for (int i = 0; i < segments.size(); i++) {
                        RecordedSegment segment = segments.get(i);
                        String content = "file '" + (outputDir + segment.filePath) + "'\n";
                        outStream.write(content.getBytes());
                    }
                    outStream.close();
                } catch (FileNotFoundException e) {
                    Crashlytics
                            .log(Log.ERROR, "STOPMOTIONACTIVITY",
                                    "File not found ex " + e.getLocalizedMessage());

                    e.printStackTrace();
                } catch (IOException e) {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                            "File IOException " + e.getLocalizedMessage());

                    e.printStackTrace();
                }

                videoInputListFile = outputDir + "/videos.txt";
                // The merge command template comes from the client variables. Its placeholders for
                // the list file, the orientation (always "0" here) and the output path are filled
                // in below.
                command = Scorp.getInstance().getClientVariables(this).merge_command_error_count_zero;

                command.replace("ffmpeg", "");
                command =
                        command.replace("__videoInputListFile__", videoInputListFile);
                command = command.replace("__orientation__", "0");
                command = command.replace("__videoOutputFile__", "" + videoPath);

                // Trimmed so the later split on spaces does not begin with an empty argument.
                command = command.trim();
                command.split(" ");

                Log.d("MERGE_FFMPEG", command);

                mergeTask =
                        new FfmpegCommandTask("MERGE", command);

                // Compress is queued after merge because it reads the output.mp4 that the merge
                // writes.
                QueueManager.getInstance("FFMPEG").execute(mergeTask, "FFMPEG");

                String compress_command = Scorp.getInstance().getClientVariables(this).compress_command;
                String output = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/compressed.mp4";
                File compressedFile = new File(output);
                if (compressedFile.exists()) {
                    compressedFile.delete();
                }
                String compressCommand =
                        compress_command.replace("__input__", "" + videoPath)
                                .replace("__output__", "" + output)
                                .trim();

                Log.d("COMPRESS", "COMMAND :" + compressCommand);

                compressTask = new FfmpegCommandTask("COMPRESS", compressCommand);
                QueueManager.getInstance("FFMPEG").execute(compressTask, "FFMPEG");

            } else if (segments.size() == 1) {
                // A single segment is copied rather than merged. The merge button is re-enabled at
                // once, compression is queued behind the copy, and then the preview opens.
                Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "One file no merge necessary");

                copyTask =
                        new CopySegmentTask("COPY", segments
                                .get(0), videoPath);
                QueueManager.getInstance("FFMPEG").execute(copyTask, "FFMPEG");
                SnapVideoRecorderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mergeButton.setEnabled(true);
                    }
                });

                String compress_command = Scorp.getInstance().getClientVariables(this).compress_command;
                String output = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/compressed.mp4";
                File compressedFile = new File(output);
                if (compressedFile.exists()) {
                    compressedFile.delete();
                }
                String compressCommand =
                        compress_command.replace("__input__", "" + videoPath)
                                .replace("__output__", "" + output)
                                .trim();

                Log.d("COMPRESS", "COMMAND :" + compressCommand);

                compressCopyTask = new FfmpegCommandTask("COMPRESS", compressCommand);
                QueueManager.getInstance("FFMPEG").execute(compressCopyTask, "FFMPEG");
                openPreview();

            }
        }
    }

    /**
     * Sends one RecordingModel per segment to the preview. Each carries its raw file path
     * outputN.mp4, its duration converted from ticks to ms (250 ticks becomes 2500), and
     * orientation 0 for rotation 90 or 1 otherwise. The session id, the notificationId or postId
     * with guid, and the username go along, under request code 1001.
     */
    private void openPreview() {
        final SnapVideoRecorderActivity recorderActivity = this;
        final Intent preview = new Intent(recorderActivity, SnapVideoPreviewActivity.class);

        final ArrayList<RecordingModel> recordList = new ArrayList<RecordingModel>();
        for (RecordedSegment segment : segments) {
            RecordingModel model = new RecordingModel();
            model.filePath =
                    Utils.getInstance().createVideoFolder(this, sessionId) + "/output" + segments
                            .indexOf(segment) + ".mp4";
            model.duration = (int) (segment.duration) * 10;
            model.orientation = segment.rotation == 90 ? 0 : 1;
            recordList.add(model);
        }

        preview.putExtra("record_list", recordList);
        preview.putExtra("session_id", sessionId);

        if (notificationId != null) {
            preview.putExtra("notificationId", notificationId);
        } else if (postId != null) {
            preview.putExtra("postId", postId);
            preview.putExtra("guid", getIntent().getExtras().getString("guid"));
        }

        preview.putExtra("username", username);
        startActivityForResult(preview, 1001);
    }

    /**
     * On an error broadcast it cancels every known job, clears the video directory and shuts down
     * both the FFMPEG and FRAME queues and the frame work. Then, if the screen is in front and not
     * closing, it shows a retry dialog that recreates the activity.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("TAG");

            Log.d("receiver", "Got message: " + message);
            reattachTasks();
            if (segments != null) {
                for (RecordedSegment segment : segments) {
                    QueueManager.getInstance("FFMPEG").cancel(segment.task, "FFMPEG");
                }
            }

            Utils.getInstance().clearVideoDirectory(SnapVideoRecorderActivity.this);
            QueueManager.getInstance("FFMPEG").shutdownExecutor("FFMPEG");
            FrameManager.getInstance(sessionId, SnapVideoRecorderActivity.this).cancelFrameRunnable(sessionId);
            QueueManager.getInstance("FRAME").shutdownExecutor("FRAME");

            if (!isFinishing() && !isDestroyed() && !paused) {
                DialogManager.getInstance().showVideoRecordFailedRetryDialog(SnapVideoRecorderActivity.this, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        DialogManager.getInstance().setHasVideoRecordTryAgainDialogShown(false);
                        recreate();
                    }
                });
            }
        }
    };

    /**
     * Recorded segments in order. Only the last can be deleted, so index N keeps matching the raw
     * file outputN.mp4.
     */
    List<RecordedSegment> segments = new ArrayList<>();

    StopMotionProgressBar progressBar;
    int progressBarWidth;
    float progressScale;
    Thread recordingThread;
    Integer postId = null;
    Long notificationId = null;
    String username;

    /**
     * A back press during handsfree only cancels it. Otherwise both job queues are shut down
     * before the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (countDownTimer != null) {
            cancelHandsfree();
        } else {
            QueueManager.getInstance("FFMPEG").shutdownExecutor("FFMPEG");
            QueueManager.getInstance("FRAME").shutdownExecutor("FRAME");
            super.onBackPressed();
        }
    }

    /**
     * Creates a MediaRecorder bound to the current camera for the next segment. The order matters:
     * stopPreview and unlock come before setCamera, the sources before setProfile, and output and
     * limits before prepare. Any prepare failure releases the recorder and returns false.
     */
    private boolean prepareRecorder() {
        Crashlytics
                .log(Log.ERROR, "STOPMOTIONACTIVITY", "Prepare media recorder");

        mediaRecorder = new MediaRecorder();

        // With no camera, the new recorder is released at once and the caller records nothing.
        if (camera == null) {
            releaseRecorder();
            return false;
        }

        camera.stopPreview();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Portrait gives hint 270 for the front camera and 90 for the back. Landscape sets no
        // hint.
        int rotation =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                        90 : 0;

        if (rotation == 90) {
            if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                recorderOrientation = 270;
            } else {
                recorderOrientation = 90;
            }

            mediaRecorder.setOrientationHint(recorderOrientation);
        }

        mediaRecorder.setProfile(camcorderProfile);

        // segments.size() here equals the index the segment will have once stopRecording adds it.
        segmentFileName = "/output" + segments.size() + ".mp4";
        outputPath = outputDir + segmentFileName;
        mediaRecorder.setOutputFile(outputPath);
        // Each file is limited to 15000 ms and 50,000,000 bytes by the recorder itself.
        mediaRecorder.setMaxDuration(15000);
        mediaRecorder.setMaxFileSize(50000000L);

        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                    "Illegal exception " + e.getLocalizedMessage());
            releaseRecorder();
            return false;
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                    "IOException prepare " + e.getLocalizedMessage());
            releaseRecorder();
            return false;
        } catch (RuntimeException e) {
            Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                    "RuntimeException prepare " + e.getLocalizedMessage());

            releaseRecorder();
            return false;
        }

        return true;
    }

    /**
     * reset then release frees the recorder, and relocking lets this process reconfigure the
     * camera. It does nothing when no recorder exists.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            Crashlytics
                    .log(Log.ERROR, "STOPMOTIONACTIVITY", "Release media recorder");

            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the preview is passed to this screen's caller and closes it. Any other
        // result leaves the user here to keep recording.
        if (resultCode == RESULT_OK) {
            this.setResult(resultCode, data);
            this.finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY", "On Surface Texture Available");
        // A failure while setting up or starting the preview shows an error dialog whose button
        // closes the screen.
        try {
            setupCamera();
            if (camera != null) {
                camera.startPreview();
            }
        } catch (Exception ex) {
            DialogManager.getInstance().showCallbackDialog(R.string.error_warning, this, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog fdialog, @NonNull DialogAction which) {
                    SnapVideoRecorderActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // A null or released camera throws a RuntimeException here, which is ignored. Returning
        // true lets the TextureView release the SurfaceTexture itself.
        try {
            camera.setPreviewCallback(null);
        } catch (RuntimeException e) {

        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Logs only whether a focus attempt succeeded.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                LogManager.getInstance()
                        .logDebug("tap_to_focus", "success!");
            } else {
                LogManager.getInstance()
                        .logDebug("tap_to_focus", "fail!");
            }
        }
    };

    /**
     * Default minimum hold in ms, replaced in onCreate by a non-zero client value.
     */
    private static int minRecordLength = 1600;

    /**
     * startTime and endTime are progress-bar pixels, duration is in ticks of about 10 ms, and
     * filePath is relative to outputDir and begins with "/". task is the transform job that
     * deleteLastSegment cancels, and rotation is the recorder's orientation hint.
     */
    class RecordedSegment {
        float startTime;
        float endTime;
        float duration;
        String filePath;
        AsyncRunnable task;
        int rotation;
    }

    /**
     * Copies the single segment's file to output.mp4 as a queued job. Success clears mergePending
     * and dismisses the HUD unless the FRAME queue is still active. IO errors are recorded and
     * reported. finish() is called in every case, even when the source file is missing.
     */
    public class CopySegmentTask extends AsyncRunnable {
        RecordedSegment segment;
        String outputPath;

        public CopySegmentTask(String name, RecordedSegment segment, String outputPath) {
            super(name);
            this.segment = segment;
            this.outputPath = outputPath;
        }

        @Override
        public void run() {
            super.run();

            Log.d("COPY", "COPY STARTED");

            String inputPath = outputDir + segment.filePath;
            File src = new File(inputPath);
            File dest = new File(outputPath);
            if (src.exists()) {
                try {
                    Utils.copyFile(src, dest);
                    setMergePending(false);
                    if (!QueueManager.getInstance("FRAME").isActive("FRAME")) {
                        DialogManager.getInstance().dismissHud();
                    }
                } catch (IOException e) {
                    Crashlytics.log(Log.ERROR, "STOPMOTIONACTIVITY",
                            "Merge IOException " + e.getLocalizedMessage());
                    addErrorMessage(e.getLocalizedMessage());
                    sendErrorMessagesIfNecessary(e);
                    e.printStackTrace();
                }
            }

            Log.d("COPY", "COPY FINISHED");
            finish();
        }
    }

    /**
     * ffmpeg job that turns a raw segment into its flipped or fixed file.
     */
    public class TransformSegmentTask extends AsyncRunnable {
        String command;
        RecordedSegment segment;
        public FFmpeg ffmpegInstance;
        private String inputPath;

        public TransformSegmentTask(String name, String command, RecordedSegment segment, String mask,
                String inputPath) {
            super(name);
            this.command = command;
            this.segment = segment;
            // Points filePath at the output as soon as the job is built, using the newest index,
            // so merge and delete see the new name before the job has run.
            this.segment.filePath = mask + (segments.size() - 1) + ".mp4";
            this.inputPath = inputPath;
        }

        @Override
        public void run() {
            super.run();
            // A segment deleted before its turn is no longer in the list and is skipped.
            int index = segments.indexOf(segment);
            if (index != -1) {
                // Registered on the segment so deleteLastSegment can cancel it.
                segment.task = this;
                ffmpegInstance = FFmpeg.getInstance(SnapVideoRecorderActivity.this);

                segments.get(segments.indexOf(segment)).filePath = segment.filePath;
                try {
                    // The command is split on single spaces, so no argument may contain a space.
                    ffmpegInstance.execute(command.trim().split(" "), new FFmpegExecuteResponseHandler() {

                        @Override
                        public void onSuccess(String message) {
                            Log.d("FLIP", "SUCCESS");
                        }

                        @Override
                        public void onProgress(String message) {
                            if (segment != null) {
                                Log.d("FLIP", "Progress " + segment.filePath + "||| " + message);
                            }
                            // Every progress line is kept with addErrorMessage so the log can be
                            // sent if the job fails.
                            addErrorMessage(message);
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.d("FLIP", "Failure " + message);
                            isSuccessful = false;
                        }

                        @Override
                        public void onStart() {
                            Log.d("FLIP", "START");

                        }

                        @Override
                        public void onFinish() {
                            Log.d("FLIP", "FINISH");
                            sendErrorMessagesIfNecessary(command);
                            // On failure the error broadcast goes out before finishing, and
                            // finishing is delayed by 100 ms. Success finishes at once.
                            if (!isSuccessful) {
                                sendErrorBroadcastMessage(sessionId);
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, isSuccessful ? 0L : 100L);
                        }
                    });

                    await();
                } catch (FFmpegCommandAlreadyRunningException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one ffmpeg command line, merge or compress, as a queued job. It reports the same way as
     * the transform job but without segment checks. await() is reached even when execute throws.
     */
    public class FfmpegCommandTask extends AsyncRunnable {
        private final String command;
        public FFmpeg ffmpegInstance;

        public FfmpegCommandTask(String name, String command) {
            super(name);
            this.command = command;
        }

        @Override
        public void run() {
            super.run();
            ffmpegInstance = FFmpeg.getInstance(SnapVideoRecorderActivity.this);
            try {
                ffmpegInstance.execute(command.trim().split(" "), new FFmpegExecuteResponseHandler() {

                    @Override
                    public void onSuccess(String message) {
                        Log.d(TAG, "SUCCESS");
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.d(TAG, "PROGRESS " + message);
                        addErrorMessage(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG, "FAILURE " + message);
                        isSuccessful = false;
                    }

                    @Override
                    public void onStart() {
                        Log.d(TAG, "START");
                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "FINISH");
                        sendErrorMessagesIfNecessary(command);
                        if (!isSuccessful) {
                            sendErrorBroadcastMessage(sessionId);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, isSuccessful ? 0L : 100L);
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }

            await();
        }
    }

    /**
     * Uploads the failing file as a multipart POST, with the tag prefixed by
     * "FFMPEG_ASYNCRUNNABLE_" and the error text. There is no error listener, so failures go
     * unnoticed here. A new Volley queue is created on each call.
     */
    private void reportVideoFailure(String videoPath, String tag, String errorLog) {
        final com.android.volley.request.SimpleMultiPartRequest multiPartRequest = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST,
                RequestManager.ServerBaseURL + "/v1/video/fail/upload/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse", "onResponse");
            }
        }, null);
        multiPartRequest.addFile("video", videoPath);
        multiPartRequest.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));
        multiPartRequest.addStringParam("tag", "FFMPEG_ASYNCRUNNABLE_" + tag);
        multiPartRequest.addStringParam("error_log", errorLog);
        multiPartRequest.setFixedStreamingMode(true);
        RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        requestQueue.add(multiPartRequest);
        requestQueue.start();
        Log.d("uploadVideoFailedVideo", "started");
    }
}

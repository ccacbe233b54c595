/*
 * Records short multi-segment videos or single photos from the device camera for a conversation,
 * then hands the results to preview screens. A tap on the capture button takes a photo. A
 * one-second hold, or the hands-free countdown, starts a MediaRecorder segment, while a background
 * thread advances a shared tick counter and the progress bar until about 15 seconds are used in
 * total. Each kept segment is checked for a video track and queued on the "FFMPEG" queue for an
 * ffmpeg rewrite; merging writes a concat list, queues a merge or copy plus a compress command,
 * and opens the video preview. The camera follows the activity and TextureView lifecycle, and an
 * error broadcast from a queued task cancels the work and offers a restart.
 */
package com.lordavex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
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
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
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
import com.lordavex.views.TipView;
import com.lordavex.views.tooltip.ToolTipBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SnapMediaCaptureActivity extends AppCompatActivity implements
    TextureView.SurfaceTextureListener {

  private static final String LOG_PREFIX = "SnapMediaCaptureActivity";

  private Context context;
  private Camera camera = null;
  /**
   * Static, so the torch state is shared by every instance of this activity and survives
   * recreation; switchCamera resets it to off whenever it moves to the back camera.
   */
  private static boolean flashOn = false;
  private ImageView cameraImageView;
  private TextureView surfaceView;
  private View cameraButtonsLayout;
  /**
   * Starts on the front camera; openCamera opens the first camera whose facing matches this value,
   * and switchCamera flips it.
   */
  private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
  /**
   * Index of the opened camera, used to pick the matching CamcorderProfile when more than one
   * camera exists.
   */
  private int cameraId = 0;
  /**
   * Rotation handed to MediaRecorder in portrait: 270 for the front camera, 90 for the back. It is
   * copied into each segment and decides between the flip and the plain conversion.
   */
  private int orientationHint = 0;
  private MediaRecorder mediaRecorder;
  /**
   * True only between a successful startRecording and the next stopRecording or deleteLastSegment;
   * switchCamera and startCapture check it.
   */
  private boolean isRecording = false;
  /**
   * Set when the one-second hold fires; the touch handler uses it to tell a recording release from
   * a photo tap.
   */
  private boolean isLongPress = false;
  private CamcorderProfile camcorderProfile;
  private boolean mergeInProgress = false;
  /**
   * Blocks a second mergeSegments call until onResume clears it, so a double tap queues only one
   * merge.
   */
  private boolean mergeRequested = false;
  StopMotionProgressBar progressBar;
  int progressBarWidth;
  /**
   * Progress bar coordinates in pixels: where the current segment starts and its growing end;
   * progressStep is the number of pixels added per 10 ms tick.
   */
  float timelineStart = 0, timelineEnd = 0, progressStep;
  long pressStartTime = 0;
  /**
   * touchTracking and the start point hold the first move position of a press; later moves are
   * measured from it to decide whether to cancel the long press.
   */
  private boolean touchTracking = false;
  private float touchStartX, touchStartY;
  final Handler handler = new Handler();
  private Toast toast;
  /**
   * recordTime counts 10 ms ticks over all kept segments, so 1500 ticks is the 15 s cap;
   * recordStartTime is its value when the current segment began.
   */
  int recordTime, recordStartTime;
  /**
   * Minimum long-press recording length in milliseconds. It is static, so a client value set in
   * onCreate also applies to later instances.
   */
  private static int minRecordLength = 1600;
  /**
   * Posted one second after the finger goes down; if it runs, the press becomes a recording.
   * Delete and merge are disabled here and re-enabled at the end of stopRecording, and
   * lastCaptureTime lets the release handler enforce minRecordLength.
   */
  Runnable longPressRunnable = new Runnable() {
    @Override
    public void run() {
      lastCaptureTime = System.currentTimeMillis();
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "Capture Clicked");
      deleteButton.setEnabled(false);
      mergeButton.setEnabled(false);
      isLongPress = true;
      startCapture();
    }
  };
  /**
   * Largest usable preview size chosen in initCamera; applyPreviewScale reads it.
   */
  private int maxWidth, maxHeight;
  /**
   * Volumes saved by setAudioMuted(true) in the order music, system, notification, and written
   * back by setAudioMuted(false).
   */
  private int[] savedVolumes;

  /**
   * Request code for the photo preview; onActivityResult treats any other OK result as coming from
   * the video preview.
   */
  private static final int MESSAGE_PREVIEW_ACTIVITY = 2020;

  private ImageView switchCameraButton;
  private ImageView flashButton;
  private ImageView handsfreeButton;
  private ViewGroup captureButton;
  private ImageView retakeButton;
  private ImageView deleteButton, mergeButton;
  private LinearLayout handsfreeLayout;
  private String outputFileName;
  private String outputDirectory;
  private String outputFilePath;
  private String sessionId;
  private CountDownTimer handsfreeTimer;
  private TextSwitcher countdownSwitcher;
  /**
   * True between onPause and onResume, so the error receiver does not show its dialog while the
   * activity is in the background.
   */
  private boolean paused = false;
  /**
   * Limits initCamera to a single retry with the other facing when no camera opened.
   */
  private boolean cameraRetrying = false;
  /**
   * Static Volley queue for failure reports, created on first use and shared by all instances.
   */
  private static RequestQueue reportQueue;
  // Ffmpeg command line library
  private FFmpeg ffmpeg;
  String logFilePath;
  private boolean recordingStarted = false;
  String mergeCommand;
  /**
   * Kept in fields so requeueFfmpegTasks can cancel them on the FFMPEG queue.
   */
  private FfmpegCommandTask mergeTask, compressTask, singleCompressTask;
  private CopyTask copyTask;
  boolean logEnabled;

  /**
   * Sets up views and listeners, then requires a conversationId extra. The session id names the
   * per-session video folder that every output path is built from.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Ten random letters name this session's video folder and are passed to the preview screen and
    // to the error broadcasts.
    sessionId = Utils.randomLetters(10);
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Create");
    setContentView(R.layout.activity_snap_video_recoder);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    context = this;
    cameraImageView = (ImageView) findViewById(R.id.imgCamera);
    surfaceView = (TextureView) findViewById(R.id.surface_view);
    surfaceView.setSurfaceTextureListener(this);
    cameraButtonsLayout = findViewById(R.id.lytCameraButtons);

    // apply camera min recording length if configured
    if (Scorp.getInstance().getClientVariables(this).camera_min_recordlength != 0) {
      minRecordLength = Scorp.getInstance().getClientVariables(this).camera_min_recordlength;
    }

    initViews();
    showTooltip();

    // Listens for task failures broadcast under AsyncRunnable.ERROR_EVENT_NAME; it is unregistered
    // in onDestroy.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(errorReceiver,
            new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));

    TextView txHeadline = (TextView) findViewById(R.id.txHeadline);
    // Without a conversationId extra the activity finishes, after its views and receiver are
    // already set up.
    if (getIntent() != null && getIntent().hasExtra("conversationId")) {
      conversationId = getIntent().getExtras().getString("conversationId");
      username = getIntent().getExtras().getString("username");
      txHeadline.setText(username);
    } else {
      finish();
    }
  }

  /**
   * Stops any recording and releases the camera so other apps can use it, then restores the
   * volumes that onResume muted.
   */
  @Override
  public void onPause() {
    super.onPause();
    paused = true;
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Pause");
    stopRecording();
    releaseCamera();
    setAudioMuted(false);
  }

  /**
   * Cancels pending merge, compress and copy tasks, then reopens the camera if possible and mutes
   * the sound streams.
   */
  @Override
  public void onResume() {
    super.onResume();
    DialogManager.getInstance().dismissHud();
    paused = false;
    requeueFfmpegTasks();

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

    // onPause released the camera, but a surface that is already available gets no new
    // onSurfaceTextureAvailable call, so the camera is initialised here directly.
    if (surfaceView.isAvailable()) {
      onSurfaceTextureAvailable(surfaceView.getSurfaceTexture(), surfaceView.getWidth(), surfaceView.getHeight());
    }

    // Lets the merge button trigger a merge again after returning from the preview.
    mergeRequested = false;

    // Saves the current volumes before zeroing them; onPause restores them from that saved copy.
    setAudioMuted(true);
  }

  /**
   * Only cancels the four stored tasks on the FFMPEG queue; nothing is queued again here.
   */
  private void requeueFfmpegTasks() {
    QueueManager.getInstance("FFMPEG").cancel(mergeTask, "FFMPEG");
    QueueManager.getInstance("FFMPEG").cancel(compressTask, "FFMPEG");
    QueueManager.getInstance("FFMPEG").cancel(singleCompressTask, "FFMPEG");
    QueueManager.getInstance("FFMPEG").cancel(copyTask, "FFMPEG");
  }

  /**
   * Opens the first camera whose facing equals cameraFacing and records its index; it does nothing
   * when a camera is already held. Any exception leaves camera null, which initCamera treats as
   * having no camera of this facing.
   */
  private void openCamera() {

    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Get Camera Instance");

    try {
      if (camera == null) {
        releaseCamera();
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Released Camera");
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
          Camera.getCameraInfo(i, cameraInfo);
          if (cameraInfo.facing == cameraFacing) {

            Crashlytics.log(Log.ERROR, LOG_PREFIX, "Num Of Cameras " + Camera.getNumberOfCameras());

            camera = Camera.open(i);
            cameraId = i;

            break;
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Opens and configures the camera for video: it picks a size, sets the profile, fps, focus and
   * orientation, binds the TextureView, and updates the flash and switch buttons. It needs the
   * surface to exist, because the preview texture is taken from surfaceView.
   */
  private void initCamera() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Initialize Camera");

    openCamera();

    if (camera != null && camera.getParameters() != null) {

      Parameters cameraParams = camera.getParameters();

      List<Size> sizes = cameraParams.getSupportedPreviewSizes();
      List<Size> supportedVideoSizes = cameraParams.getSupportedVideoSizes();
      int maxWidth = 0, maxHeight = 0, width, height;

      // Keeps a size only if both width and height exceed the current best, the width is at least
      // 600 and the height at least 480, and the size is also a video size. Example: 640x480,
      // 1920x1080, 1280x720 in that order gives 1920x1080; 1280x720 is smaller on both axes, so it
      // is not taken.
      for (int i = 0; i < sizes.size(); i++) {

        width = sizes.get(i).width;
        height = sizes.get(i).height;

        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Width " + width + " - Height " + height);

        if (supportedVideoSizes != null) {
          if (maxWidth < width && maxHeight < height && width >= 600 && height >= 480 && isSizeSupported(supportedVideoSizes, width, height)) {
            maxWidth = width;
            maxHeight = height;
          }
        } else {
          // With no separate video size list the preview list itself is searched, so the
          // membership check always passes.
          if (maxWidth < width && maxHeight < height && width >= 600 && height >= 480 && isSizeSupported(sizes, width, height)) {
            maxWidth = width;
            maxHeight = height;
          }
        }
      }

      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;

      LogManager.getInstance().logDebug(LOG_PREFIX, "Max Width " + maxWidth + " Max Height " +
          maxHeight);

      // With a single camera, the back-facing constant is passed as the camera id.
      if (Camera.getNumberOfCameras() > 1) {
        camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
      } else {
        camcorderProfile = CamcorderProfile.get(CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH);
      }

      // The profile's frame size is overwritten with the chosen preview size, so the preview, the
      // picture and the recorded video all share one size.
      camcorderProfile.videoFrameWidth = maxWidth;
      camcorderProfile.videoFrameHeight = maxHeight;

      cameraParams.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
      cameraParams.setPictureSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

      applyPreviewScale();

      int maxFps = 0;
      int maxIndex = 0;
      List<int[]> supportedPreviewFpsRanges = cameraParams.getSupportedPreviewFpsRange();

      // Picks the range with the highest lower bound; on ties the first one wins. Example:
      // [15,30], [30,30], [24,30] selects [30,30].
      for (int i = 0; i < supportedPreviewFpsRanges.size(); i++) {
        Crashlytics.log(Log.ERROR, "CAMAERAACTIVITY", supportedPreviewFpsRanges.get(i)[0] + " - " + supportedPreviewFpsRanges.get(i)[1]);
        if (maxFps < supportedPreviewFpsRanges.get(i)[0]) {
          maxFps = supportedPreviewFpsRanges.get(i)[0];
          maxIndex = i;
        }
      }

      cameraParams.setPreviewFpsRange(supportedPreviewFpsRanges.get(maxIndex)[0], supportedPreviewFpsRanges.get(maxIndex)[1]);

      List<String> FocusModes = cameraParams.getSupportedFocusModes();
      if (FocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        cameraParams.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }

      // Rotates the preview by 90 degrees for the portrait layout; applyPreviewScale swaps width
      // and height to match.
      camera.setDisplayOrientation(90);

      cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

      if (cameraParams.isAutoExposureLockSupported()) {
        cameraParams.setAutoExposureLock(false);
      }

      // None of the parameter changes above take effect until this call.
      camera.setParameters(cameraParams);

      try {
        camera.setPreviewTexture(surfaceView.getSurfaceTexture());
      } catch (IOException e) {
      }

      // Flash is hidden for the front camera and on devices without a flash feature.
      if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        flashButton.setVisibility(View.GONE);
      } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        flashButton.setVisibility(View.GONE);
      } else {
        flashButton.setVisibility(View.VISIBLE);
      }

      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        switchCameraButton.setVisibility(View.GONE);
      } else {
        // With segments already recorded, the switch button is not shown again from here.
        if (recordedSegments.size() == 0) {
          switchCameraButton.setVisibility(View.VISIBLE);
        }
      }
    } else if (!cameraRetrying) {
      // When no camera of the current facing opened, the facing is flipped and initialization is
      // retried once.
      cameraRetrying = true;
      // The flag also stops the nested initCamera inside switchCamera from retrying, and the
      // finally block clears it even if the retry throws.
      try {
        switchCamera();
        initCamera();
      } finally {
        cameraRetrying = false;
      }
    }
  }

  /**
   * Linear search for an exact width and height match; returns false for an empty list.
   */
  public boolean isSizeSupported(List<Size> sizes, int width, int height) {

    int w;
    int h;
    for (int i = 0; i < sizes.size(); i++) {
      w = sizes.get(i).width;
      h = sizes.get(i).height;

      if (width == w && height == h) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a TextureView transform that corrects the preview's aspect ratio. The camera size is
   * swapped because the preview is rotated 90 degrees, each axis gets a fill factor against the
   * screen, and the axis with the smaller factor is stretched by the ratio of the two, centred on
   * the screen. Example: a 1080x2160 screen and a 1280x720 preview give width 720, height 1280, Sx
   * 1.5 and Sy 1.6875, so sx becomes 1.125 and sy stays 1.
   */
  private void applyPreviewScale() {

    int width = maxHeight;
    int height = maxWidth;

    float desireSx = Screens.getScreenWidth(getApplicationContext());
    float desireSy = Screens.getScreenHeight(getApplicationContext());

    float Sx = desireSx / width;
    float Sy = desireSy / height;

    float sx = 1;
    float sy = 1;

    if (Sy > Sx) sx = Sy / Sx;
    else sy = Sx / Sy;

    int px = (int) (desireSx / 2);
    int py = (int) (desireSy / 2);

    Matrix matrix = new Matrix();
    matrix.setScale(sx, sy, px, py);

    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Scale: " + sx + "-" + sy + "-" + px + "-" + py + "-" + maxHeight + "-" + maxWidth);

    surfaceView.setTransform(matrix);
  }

  /**
   * Repeats the recording and camera cleanup of onPause; releaseCamera does nothing once the
   * camera is null. It also cancels a running hands-free countdown and logs the back-tapped
   * analytics event.
   */
  @Override
  protected void onDestroy() {

    super.onDestroy();

    if (handsfreeTimer != null) {
      cancelHandsfree();
    }

    LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);

    Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Destroy Called");

    stopRecording();
    releaseCamera();
    AnalyticsHelper.getInstance().logToDestination(this,
        AnalyticsHelper.LogDestination.FIREBASE,
        AnalyticsHelper.ANALYTIC_SNAP_MEDIA_CAPTURE_BACKED_TAPPED, null);
  }

  /**
   * Called when the TextureView surface is ready, and from onResume when it already is. Any
   * exception while initialising or starting the preview shows an error dialog whose button
   * finishes the activity.
   */
  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Surface Texture Available");
    try {
      initCamera();
      if (camera != null) {
        camera.startPreview();
      }
    } catch (Exception ex) {
      DialogManager.getInstance().showCallbackDialog(R.string.error_warning, this,
          new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              finish();
            }
          });
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  /**
   * Returning true lets the TextureView release its SurfaceTexture. With no camera the call throws
   * NullPointerException, which is a RuntimeException and is swallowed as well.
   */
  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    try {
      camera.setPreviewCallback(null);
    } catch (RuntimeException e) {
      // ignore: tried to stop a non-existent preview
    }
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * Receives the JPEG from camera.takePicture, mirrors and rotates it, saves it and opens the
   * photo preview. The HUD shown by the touch handler is dismissed on both success and error.
   */
  public class PictureTakenCallback implements Camera.PictureCallback {

    private final Context context;

    public PictureTakenCallback(Context context) {
      this.context = context;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      AnalyticsHelper.getInstance().logToDestination(SnapMediaCaptureActivity.this,
          AnalyticsHelper.LogDestination.FIREBASE,
          AnalyticsHelper.ANALYTIC_SNAP_MEDIA_CAPTURE_RECORD_BUTTON_TAPPED, null);

      // Dir to save the image
      File imageFileFolder = context.getFilesDir();
      // The app files directory normally exists already; if it is missing and cannot be created,
      // the photo is dropped with a toast.
      if (!imageFileFolder.exists()) {

        if (!imageFileFolder.mkdirs()) {
          Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
          return;
        }
      }

      // A null data array skips everything, including dismissing the HUD.
      if (data != null) {

        try {
          // convert byte array into bitmap
          Bitmap loadedImage = BitmapFactory.decodeByteArray(data, 0, data.length);

          // rotate
          int rotateAngle = 90;
          Matrix matrix = new Matrix();

          // preScale puts the horizontal mirror before the 90 degree rotation that postRotate
          // adds.
          if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.preScale(-1f, 1f);
          }

          matrix.postRotate(rotateAngle);

          Bitmap rotatedBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(),
              loadedImage.getHeight(), matrix, true);

          // The decoded bitmap is recycled once the rotated copy exists; the copy is a separate
          // bitmap because the matrix is not the identity.
          loadedImage.recycle();

          // save image
          String path = imageFileFolder.getPath() + File.separator + "bitmap.jpeg";
          Utils.saveBitmapAsPng(rotatedBitmap, path);

          // open the photo preview
          Intent intent = new Intent(SnapMediaCaptureActivity.this, MessagePhotoImagePreviewActivity.class);
          intent.putExtra("path", path);
          intent.putExtra("imageSource", MessageDetailActivity.SOURCE_CAMERA);

          // The result arrives in onActivityResult under MESSAGE_PREVIEW_ACTIVITY.
          SnapMediaCaptureActivity.this.startActivityForResult(intent, MESSAGE_PREVIEW_ACTIVITY);

          DialogManager.getInstance().dismissHud();

        } catch (Exception e) {

          Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
          DialogManager.getInstance().dismissHud();
        }
      }

    }
  }

  /**
   * Wires every button, and creates the session folder and the FFmpeg instance. The touch listener
   * on the capture button decides between taking a photo and recording video.
   */
  private void initViews() {

    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Initialize");

    retakeButton = (ImageView) findViewById(R.id.video_recorder_btn_retake);
    retakeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    switchCameraButton = (ImageView) findViewById(R.id.switchCameraIcon);
    switchCameraButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        switchCamera();
      }
    });

    flashButton = (ImageView) findViewById(R.id.flashIcon);
    flashButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Flash Clicked");

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          return;
        }

        Camera.Parameters parameters = camera.getParameters();

        if (flashOn) {
          flashOn = false;
          flashButton.setImageResource(R.drawable.video_flash_no);
          parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
        } else {
          flashOn = true;
          flashButton.setImageResource(R.drawable.video_flash);
          parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
        }

        camera.setParameters(parameters);
      }
    });

    // ACTION_DOWN schedules longPressRunnable for one second later. A move of more than 20 px from
    // the first move point cancels it, and ACTION_UP either takes a photo or ends the recording.
    captureButton = (ViewGroup) findViewById(R.id.btn_capture);
    captureButton.setOnTouchListener(new OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {
              case MotionEvent.ACTION_DOWN:
                float startX = event.getX();
                float startY = event.getY();
                pressStartTime = System.currentTimeMillis();
                handler.postDelayed(longPressRunnable, 1000);
                return true;

              case MotionEvent.ACTION_MOVE:
              case MotionEvent.ACTION_HOVER_MOVE:

                if (!touchTracking) {
                  touchTracking = true;
                  touchStartX = event.getX();
                  touchStartY = event.getY();
                } else {
                  float moveX = event.getX();
                  float moveY = event.getY();
                  float deltaX = moveX - touchStartX;
                  float deltaY = moveY - touchStartY;

                  // Euclidean distance: a move of 12 px across and 16 px down gives exactly 20 and
                  // does not cancel; anything further does.
                  double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));

                  if (distance > 20.0) {
                    handler.removeCallbacks(longPressRunnable);
                  }
                }
                return true;
              case MotionEvent.ACTION_UP:

                float upX = event.getX();
                float upY = event.getY();

                // A photo is taken only before any segment exists, when no recording started, and
                // when the release comes within one second. isWithinTapSlop is given 0 as the down
                // point, so this checks that the release x and y are each within 200 px of the
                // view's origin.
                if ((recordedSegments == null || recordedSegments.size() == 0) && !isLongPress && isWithinTapSlop(0, upX, 0, upY, 200) &&
                    (System.currentTimeMillis() - pressStartTime <= 1000)) {
                  DialogManager.getInstance().showHud(SnapMediaCaptureActivity.this);
                  try {
                    camera.takePicture(null, null, new PictureTakenCallback(SnapMediaCaptureActivity.this));
                  } catch (RuntimeException exception) {
                    DialogManager.getInstance().dismissHud();
                    Toast.makeText(SnapMediaCaptureActivity.this, R.string.error_warning, Toast.LENGTH_LONG).show();
                  }
                }

                // The pending long press is removed on every release, so a press shorter than a
                // second never starts recording.
                touchTracking = false;
                handler.removeCallbacks(longPressRunnable);
                if (isLongPress) {
                  long currentTime = System.currentTimeMillis();
                  // A recording shorter than minRecordLength is extended: the stop is delayed by
                  // the remainder, and the button is disabled meanwhile. Example: with 1600 ms and
                  // a release 700 ms after recording started, stopCapture runs 900 ms later.
                  if (currentTime - lastCaptureTime < minRecordLength) {
                    captureButton.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        isLongPress = false;
                        stopCapture();
                        captureButton.setEnabled(true);
                      }
                    }, minRecordLength - (currentTime - lastCaptureTime));
                  } else {
                    isLongPress = false;
                    stopCapture();
                  }
                }
                return true;

              default:
                return true;
            }
          }
        }
    );

    progressBar = (StopMotionProgressBar) findViewById(R.id.progressbar);

    deleteButton = (ImageView) findViewById(R.id.deleteButton);
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteLastSegment();
      }
    });

    mergeButton = (ImageView) findViewById(R.id.mergeButton);

    mergeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Merge Clicked");
        setMergeInProgress(true);
        mergeSegments();
      }
    });

    // Hidden until a segment is kept; stopRecording shows it.
    mergeButton.setVisibility(View.INVISIBLE);

    recordTime = 0;

    // Every recorder output, the concat list and the merge output live in this per-session folder;
    // their names are appended to it with a leading slash.
    outputDirectory = Utils.getInstance().createVideoFolder(this, sessionId);

    File videoFolder = new File(outputDirectory);
    if (!videoFolder.exists()) {
      videoFolder.mkdirs();
    }
    logFilePath = outputDirectory + "vk.log";
    logEnabled = false;

    // FFMPEG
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

    // Handsfree
    handsfreeLayout = (LinearLayout) findViewById(R.id.lyt_handfree);
    countdownSwitcher = (TextSwitcher) findViewById(R.id.txHandsfreeCountdown);
    countdownSwitcher.setInAnimation(this, android.R.anim.fade_in);
    countdownSwitcher.setOutAnimation(this, android.R.anim.fade_out);

    handsfreeButton = (ImageView) findViewById(R.id.handsfreeIcon);
    handsfreeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        AnalyticsHelper.getInstance().logToDestination(SnapMediaCaptureActivity.this,
            AnalyticsHelper.LogDestination.FIREBASE,
            AnalyticsHelper.ANALYTIC_RC_SNAP_HANDSFREE_OPEN, null);

        countdownSwitcher.setText("3");
        handsfreeLayout.setVisibility(View.VISIBLE);
        countdownSwitcher.setVisibility(View.VISIBLE);

        // Counts down four seconds in one-second ticks, showing the whole seconds left. When it
        // ends, recording starts and a tap on the overlay cancels hands-free.
        handsfreeTimer = new CountDownTimer(4000, 1000) {

          @Override
          public void onTick(long millisUntilFinished) {
            countdownSwitcher.setText(String.valueOf(millisUntilFinished / 1000));
          }

          @Override
          public void onFinish() {
            startHandsfreeRecording();
            // The overlay listener is attached only after recording starts, and cancelHandsfree
            // removes it.
            handsfreeLayout.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                cancelHandsfree();
              }
            });
          }
        }.start();
      }
    });
  }

  /**
   * Shows the capture tooltip only on the first launch: the preference defaults to true and is set
   * to false right after the tooltip is shown.
   */
  private void showTooltip() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if (prefs.getBoolean("snapcapturetooltip", true)) {
      TipView tipView = new TipView(this);
      tipView.setText(getString(R.string.snapcapture_tooltip));
      new ToolTipBuilder.ToolTip(this).withAnchor(captureButton, 1).withContentView(tipView).withAutoHide(true).withDuration(5000).withMargin(10).withRootView((ViewGroup) findViewById(R.id.rootView)).withStyle(new ToolTipBuilder.ToolTipStyle((int) getResources().getDimension(R.dimen.tooltip_size), (int) getResources().getDimension(R.dimen.tooltip_size), getResources().getColor(R.color.colorPrimary))).show();
      prefs.edit().putBoolean("snapcapturetooltip", false).apply();
    }
  }

  /**
   * True when both coordinate differences are at most tapSlop. Example: down (0,0), up (150,210)
   * and slop 200 give false, because 210 exceeds 200.
   */
  private boolean isWithinTapSlop(float downX, float upX, float downY, float upY, float tapSlop) {
    float deltaX = Math.abs(downX - upX);
    float deltaY = Math.abs(downY - upY);

    return !(deltaX > tapSlop) && !(deltaY > tapSlop);
  }


  /**
   * Starts recording and hides the countdown; the overlay stays visible but transparent, so it can
   * still catch the cancel tap.
   */
  private void startHandsfreeRecording() {
    startCapture();
    countdownSwitcher.setVisibility(View.GONE);
    handsfreeLayout.setBackgroundResource(R.color.transparent);
  }

  /**
   * Stops recording and restores the overlay for the next countdown. Setting handsfreeTimer to
   * null marks hands-free as off, which onBackPressed and onDestroy check.
   */
  private void cancelHandsfree() {
    stopCapture();
    handsfreeLayout.setVisibility(View.GONE);
    handsfreeLayout.setBackgroundResource(R.color.transparent_black);
    handsfreeTimer.cancel();
    handsfreeLayout.setOnClickListener(null);
    handsfreeTimer = null;
  }

  /**
   * Does nothing while recording. With several cameras it flips the facing, resets the flash
   * button and torch state for the back camera, and reopens the camera with a new preview. With
   * one camera the facing value still flips, but the camera is not reopened and a warning toast is
   * shown.
   */
  private void switchCamera() {
    if (isRecording) {
      return;
    }

    cameraFacing = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

    if (Camera.getNumberOfCameras() > 1) {
      if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        flashButton.setVisibility(View.GONE);
      } else {
        flashButton.setVisibility(View.VISIBLE);
        flashOn = false;
        flashButton.setImageResource(R.drawable.video_flash_no);
      }

      releaseCamera();
      initCamera();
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

  /**
   * Starts a recording only if none is running; an IOException is logged and otherwise ignored.
   */
  private void startCapture() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Capture Down");
    try {
      if (!isRecording) {
        startRecording();
      }
    } catch (IOException ex) {
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Capture Down IOException "
          + ex.getLocalizedMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Logs the record-button analytics event on every call, then stops only if a recording is
   * running.
   */
  private void stopCapture() {
    AnalyticsHelper.getInstance().logToDestination(SnapMediaCaptureActivity.this,
        AnalyticsHelper.LogDestination.FIREBASE,
        AnalyticsHelper.ANALYTIC_SNAP_MEDIA_CAPTURE_RECORD_BUTTON_TAPPED, null);
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "On Capture Up");
    if (isRecording) {
      stopRecording();
    }
  }

  /**
   * onResume finishes the activity when this camera feature is missing.
   */
  private boolean hasCamera(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }

  /**
   * Releases the held camera and clears the field, so the next openCamera opens a new one; it does
   * nothing when no camera is held.
   */
  private void releaseCamera() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Release camera called");
    if (camera != null) {
      camera.release();        // release the camera for other applications
      camera = null;
    }
  }

  /**
   * Muting saves and zeroes three stream volumes and mutes the system stream; unmuting clears the
   * system mute and writes the saved volumes back. Unmuting needs savedVolumes from an earlier
   * mute. If it is still null, the exception is caught and printed, like any other failure here.
   */
  private void setAudioMuted(boolean muted) {
    try {

      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

      int[] streamTypes = new int[]{
          AudioManager.STREAM_MUSIC,
          AudioManager.STREAM_SYSTEM,
          AudioManager.STREAM_NOTIFICATION
      };

      if (muted) {
        savedVolumes = new int[streamTypes.length];
        for (int i = 0; i < streamTypes.length; i++) {
          int streamType = streamTypes[i];
          savedVolumes[i] = audioManager.getStreamVolume(streamType);
          audioManager.setStreamVolume(streamType, 0, 0);
        }

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM,
            true);
      } else {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM,
            false);

        for (int i = 0; i < streamTypes.length; i++) {
          int streamType = streamTypes[i];
          audioManager.setStreamVolume(streamType, savedVolumes[i], 0);
        }
      }
    } catch (Exception ex) {

      ex.printStackTrace();
    }
  }

  /**
   * Prepares and starts the MediaRecorder, hides the controls, and starts a progress thread that
   * counts 10 ms ticks; returns true only when recording began. It is synchronized with
   * stopRecording and deleteLastSegment, which read the same counters and list.
   */
  private synchronized boolean startRecording() throws IOException {

    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Start Recording");

    if (!recordingStarted) {
      recordingStarted = true;
    }

    if (prepareRecorder()) {

      try {
        mediaRecorder.start();
      } catch (Exception ex) {
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Illegal State Exception " + ex.getLocalizedMessage());
        // A failed start releases the recorder, which also relocks the camera.
        releaseRecorder();
        return false;
      }

      handsfreeButton.setVisibility(View.GONE);
      switchCameraButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      mergeButton.setVisibility(View.GONE);
      captureButton.setBackgroundResource(R.drawable.ic_snap_media_capture_button);

      // max time exceeded 15 sec
      if (15 <= recordTime / 100) {
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Cannot record time is exceeded " + recordTime);
        captureButton.setVisibility(View.INVISIBLE);
        handsfreeButton.setVisibility(View.GONE);
        return false;
      }
      recordStartTime = recordTime;
      progressBarWidth = progressBar.getProgressBarWidth();
      // The bar fills in 1500 steps, one per tick; for example, a 1080 px bar gives 0.72 px per
      // tick.
      progressStep = (float) ((float) progressBarWidth / 1500f);
      // Captured so each bar update draws the current segment from where it began, even after
      // timelineStart moves on.
      final float startPoint = timelineStart;
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "Progress " + progressStep + " " + progressBarWidth);
      progressThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // SystemClock.sleep does not throw on interrupt but keeps the interrupt flag set, so the
          // loop ends at the next check after stopRecording interrupts the thread.
          while (!Thread.currentThread().isInterrupted()) {
            // max time exceeded 15 sec
            if (15 <= recordTime / 100) {
              Crashlytics.log(Log.ERROR, LOG_PREFIX, "Bigger than max duration");
              if (isRecording) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    captureButton.setVisibility(View.INVISIBLE);
                    handsfreeButton.setVisibility(View.GONE);
                  }
                });
                // Runs on this background thread; stopRecording interrupts this same thread,
                // ending the loop, and posts its view changes to the UI thread.
                stopRecording();
              }
            } else {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressBar.updateSegments(startPoint, timelineEnd, 1);
                  Log.d("SETPROGRESS", "startPoint " + startPoint);
                  Crashlytics.log(Log.ERROR, LOG_PREFIX, "Progress " + timelineStart + " " + timelineEnd);
                  // timelineEnd grows on the UI thread, by one step per posted update.
                  timelineEnd += progressStep;
                }
              });

              // Each tick is about 10 ms, so 100 ticks count as one second in the limit checks.
              SystemClock.sleep(10);
              recordTime++;
              Crashlytics.log(Log.ERROR, LOG_PREFIX, "Record Time count " + recordTime);
            }
          }
        }
      });
      progressThread.start();
      isRecording = true;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Ends the current segment. It stores the segment's bar range, tick length, file name and
   * rotation, and releases the recorder. It then discards the segment if it is too short or has no
   * video track, or else queues its conversion. It may run on the UI thread or the progress
   * thread, so view work is posted with runOnUiThread.
   */
  private synchronized void stopRecording() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Stop Recording");

    RecordedSegment segment = null;

    // stop the progress thread and store the recorded segment
    if (progressThread != null && progressThread.isAlive()) {
      // Only a running, not yet interrupted progress thread yields a segment, so repeated calls
      // add nothing.
      if (!progressThread.isInterrupted()) {
        progressThread.interrupt();

        segment = new RecordedSegment();
        segment.startTime = timelineStart;
        segment.endTime = timelineEnd;
        // Length in ticks: recordStartTime 300 and recordTime 550 give 250, about 2.5 s.
        segment.duration = (float) (recordTime - recordStartTime);

        segment.fileName = outputFileName;
        segment.rotation = orientationHint;
        recordedSegments.add(segment);

        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Start Time " + timelineStart + " - " + timelineEnd);
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "Record data time " + segment.duration);

        // The next segment starts 4 px after this one, leaving a gap on the bar.
        timelineStart = timelineEnd + 4;

        // Under 15 ticks (about 150 ms), the segment is removed again on the UI thread and a
        // warning toast is shown.
        if (segment.duration < 15) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {

              deleteLastSegment();

              // display error
              if (toast != null) {

                toast.cancel();
                toast = null;
              }

              toast = Toast.makeText(context, getString(R.string.video_record_long_warning),
                  Toast.LENGTH_LONG);
              toast.show();
            }
          });
        }
      }
    }

    // Runs on every call, including when no segment was stored.
    releaseRecorder();

    if (isRecording) {
      isRecording = false;

      // Only a segment kept above (at least 15 ticks) that was actually recording is checked and
      // sent for conversion.
      if (segment != null && segment.duration >= 15) {

        // isVideoValid reads the raw file of the last list entry, which is this segment because it
        // was just added.
        if (isVideoValid()) {

          assignSegmentFileName(segment);

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mergeButton.setVisibility(View.VISIBLE);
              deleteButton.setVisibility(View.VISIBLE);
              switchCameraButton.setVisibility(View.VISIBLE);

              // The hands-free button comes back only while less than 15 s of the total is used.
              if (15 > recordTime / 100) {
                handsfreeButton.setVisibility(View.VISIBLE);
              }
            }
          });
        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {

              deleteLastSegment();

              // display error
              if (toast != null) {

                toast.cancel();
                toast = null;
              }

              toast = Toast.makeText(context, getString(R.string.video_record_last_part_failure),
                  Toast.LENGTH_LONG);
              toast.show();
            }
          });
        }
      }
    }

    // Re-enables the buttons that were disabled when the long press began.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        deleteButton.setEnabled(true);
        mergeButton.setEnabled(true);
        captureButton.setBackgroundResource(R.drawable.ic_snap_media_capture_button);
      }
    });
  }

  /**
   * Opens the newest raw segment file output<N-1>.mp4 and asks MediaMetadataRetriever whether it
   * has a video track; any answer other than "yes" counts as invalid, and the file is uploaded and
   * reported. IO and runtime errors return false after reporting, and the finally block closes the
   * retriever and the stream when they were opened.
   */
  private boolean isVideoValid() {

    FileInputStream inputStream = null;
    MediaMetadataRetriever retriever = null;
    try {
      String path = outputDirectory + "/output"
          + (recordedSegments.size() - 1) + ".mp4";
      inputStream = new FileInputStream(path);
      retriever = new MediaMetadataRetriever();
      retriever.setDataSource(inputStream.getFD());

      String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
      boolean videoIsValid = "yes".equals(hasVideo);

      if (!videoIsValid) {

        reportFailedVideo(path, "CHECK_IF_VIDEO_VALID", "CHECK_IF_VIDEO_VALID_FAILED");

        SentryHelper.getInstance().report(SnapMediaCaptureActivity.this,
            SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_FAILED",
            null, "CHECK_IF_VIDEO_VALID", null);
      }

      return videoIsValid;
    } catch (IOException e) {
      e.printStackTrace();
      Crashlytics.logException(e);
      SentryHelper.getInstance().report(SnapMediaCaptureActivity.this,
          SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_IO_EXCEPTION",
          e, "CHECK_IF_VIDEO_VALID", null);
      return false;
    } catch (RuntimeException e2) {
      e2.printStackTrace();
      Crashlytics.logException(e2);
      SentryHelper.getInstance().report(SnapMediaCaptureActivity.this,
          SentryHelper.LogType.TYPE_WARNING, "CHECK_IF_VIDEO_VALID_RUNTIME_EXCEPTION",
          e2, "CHECK_IF_VIDEO_VALID", null);
      return false;
    } finally {
      if (retriever != null) {
        try {
          retriever.release();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Uses the same activity lock as the recording and merge methods, because CopyTask calls it from
   * its run method.
   */
  private synchronized void setMergeInProgress(boolean state) {
    mergeInProgress = state;
  }

  /**
   * Clears any stale trimmed file for this index, resets the name to the raw recorder file and
   * queues the conversion. Its indexes use size minus one, so it must run while the segment is
   * still the last in the list.
   */
  private void assignSegmentFileName(RecordedSegment segment) {

    String path = outputDirectory + "/output_trimmed"
        + (recordedSegments.size() - 1) + ".mp4";
    File trimmedFile = new File(path);
    if (trimmedFile.exists()) {
      trimmedFile.delete();
    }

    // The ConvertTask constructor inside convertSegment replaces this name again.
    segment.fileName = "/output" + (recordedSegments.size() - 1) + ".mp4";

    convertSegment(segment);
  }

  /**
   * Queues an ffmpeg rewrite of the newest raw segment at 25 fps with its rotation metadata
   * cleared. Front-camera segments (rotation 270) are also mirrored with hflip into
   * output_flipped<N>.mp4; others go to output_fix<N>.mp4. The ConvertTask constructor points
   * segment.fileName at the new file, so merging and deleting use the converted output.
   */
  public void convertSegment(RecordedSegment segment) {

    if (segment.rotation == 270) {
      String inputPath = outputDirectory + "/output"
          + (recordedSegments.size() - 1) + ".mp4";
      String outputPath = outputDirectory + "/output_flipped"
          + (recordedSegments.size() - 1) + ".mp4";
      File outputFile = new File(outputPath);
      // A leftover file at this index is removed before ffmpeg writes it.
      if (outputFile.exists()) {
        new File(outputPath).delete();
      }

      String flipCommand = "-i " + inputPath + " " +
          "-preset ultrafast -strict -2 -vf hflip -loglevel debug -metadata:s:v:0 rotate=0 -r 25 " + outputPath;

      ConvertTask flipTask = new ConvertTask("FLIP", flipCommand, segment, "/output_flipped",
          inputPath);
      QueueManager.getInstance("FFMPEG").execute(flipTask, "FFMPEG");
    } else {
      String inputPath = outputDirectory + "/output"
          + (recordedSegments.size() - 1) + ".mp4";
      String outputPath = outputDirectory + "/output_fix"
          + (recordedSegments.size() - 1) + ".mp4";

      File outputFile = new File(outputPath);
      if (outputFile.exists()) {
        new File(outputPath).delete();
      }

      String ccopyCommand = "-i " + inputPath + " " +
          "-preset ultrafast -strict -2 -metadata:s:v:0 rotate=0 -r 25 " + outputPath;

      ConvertTask copyTask = new ConvertTask("CCOPY", ccopyCommand, segment, "/output_fix",
          inputPath);
      QueueManager.getInstance("FFMPEG").execute(copyTask, "FFMPEG");
    }
  }

  /**
   * Removes the newest segment: it erases the segment's bar range, rewinds the timeline and tick
   * counter, cancels its conversion task, deletes its current file and drops it from the list.
   * With zero segments it only hides merge and delete; with one it also hides them, because the
   * list becomes empty.
   */
  private synchronized void deleteLastSegment() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Delete Video");
    int segmentCount = recordedSegments.size();

    if (segmentCount <= 0) {
      mergeButton.setVisibility(View.INVISIBLE);
      deleteButton.setVisibility(View.INVISIBLE);
      return;
    }

    if (segmentCount == 1) {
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
    isRecording = false;

    RecordedSegment segment = recordedSegments.get(segmentCount - 1);
    progressBar.updateSegments(segment.startTime, segment.endTime, 0);
    timelineStart = segment.startTime;
    timelineEnd = timelineStart;

    // One extra tick is subtracted as well: recordTime 800 and a 300-tick segment leave 499.
    recordTime = (int) (recordTime - (segment.duration + 1));

    QueueManager.getInstance("FFMPEG").cancel(recordedSegments.get(segmentCount - 1).task,
        "FFMPEG");
    // fileName is the converted name once conversion was queued, and the raw recorder name
    // otherwise.
    new File(outputDirectory + segment.fileName).delete();
    recordedSegments.remove(segmentCount - 1);
  }

  Thread progressThread;

  /**
   * Builds the final video once per visit. With several segments it opens the preview first,
   * writes an ffmpeg concat list of the segments' current files, then queues the client-provided
   * merge command into output.mp4 and a compress command into compressed.mp4. With one segment it
   * queues a copy into output.mp4 and then compression, and opens the preview. With no segments
   * nothing is queued, and mergeRequested stays set until onResume.
   */
  private synchronized void mergeSegments() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Merge Video");

    if (mergeRequested) {
      return;
    }

    mergeRequested = true;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mergeButton.setEnabled(false);
      }
    });

    String mergeFileName = "/output.mp4";
    String mergePath = outputDirectory + mergeFileName;

    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Merge Video " + mergePath);

    File outputFile = new File(mergePath);

    // A stale output.mp4 is removed before any task writes it.
    if (outputFile.exists()) {
      outputFile.delete();
    }

    // Multiple segment, requires merging
    if (recordedSegments.size() > 1) {
      openPreviewActivity();

      // create videos file
      String videoInputListFileName = "/videos.txt";
      String videoInputListFilePath = outputDirectory + videoInputListFileName;
      File videosFile = new File(videoInputListFilePath);
      if (videosFile.exists()) {
        videosFile.delete();
      }

      FileOutputStream fileOutputStream = null;
      try {
        fileOutputStream = new FileOutputStream(videosFile);
        for (int i = 0; i < recordedSegments.size(); i++) {
          RecordedSegment segment = recordedSegments.get(i);
          // One line per segment in recording order, in the concat list form file '<path>'.
          String line = "file '" + outputDirectory + segment.fileName + "'\n";
          fileOutputStream.write(line.getBytes());
        }
        fileOutputStream.close();
      } catch (FileNotFoundException ex) {
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "File not found ex " + ex.getLocalizedMessage());
        ex.printStackTrace();
      } catch (java.io.IOException ioe) {
        Crashlytics.log(Log.ERROR, LOG_PREFIX, "File IOException " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } finally {
        if (fileOutputStream != null) {
          try {
            fileOutputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      // generate merge command
      String videoOutputFile = outputDirectory + mergeFileName;
      String orientation = "0";
      // The template's placeholders are filled by plain text replacement, and every occurrence of
      // "ffmpeg" is removed, leaving only arguments for execute. The task later splits the command
      // on single spaces, so no filled path may contain a space.
      mergeCommand = Scorp.getInstance().getClientVariables(SnapMediaCaptureActivity.this).merge_command_error_count_zero;
      mergeCommand = mergeCommand.replace("ffmpeg", "");
      mergeCommand = mergeCommand.replace("__videoInputListFile__", videoInputListFilePath);
      mergeCommand = mergeCommand.replace("__orientation__", orientation);
      mergeCommand = mergeCommand.replace("__videoOutputFile__", videoOutputFile + "");
      mergeCommand = mergeCommand.trim();
      String[] command = mergeCommand.split(" ");

      Log.d("MERGE_FFMPEG", mergeCommand);

      mergeTask = new FfmpegCommandTask("MERGE", mergeCommand);
      QueueManager.getInstance("FFMPEG").execute(mergeTask, "FFMPEG");

      // Compression reads the merge output and is queued right after the merge task on the same
      // queue.
      String cmd = Scorp.getInstance().getClientVariables(this).compress_command;
      String videoCompressFile = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/compressed.mp4";
      File file = new File(videoCompressFile);
      if (file.exists()) {
        file.delete();
      }
      cmd = cmd.replace("__input__", videoOutputFile + "").replace("__output__", videoCompressFile).trim();
      Log.d("COMPRESS", "COMMAND :" + cmd);
      compressTask = new FfmpegCommandTask("COMPRESS", cmd);
      QueueManager.getInstance("FFMPEG").execute(compressTask, "FFMPEG");

    } else if (recordedSegments.size() == 1) { // One file
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "One file no merge necessary");
      // copy to "output.mp4"

      RecordedSegment segment = recordedSegments.get(0);
      // The single segment's current file is copied, not re-encoded, into output.mp4; the compress
      // task queued after it reads that file.
      copyTask = new CopyTask("COPY", segment, mergePath);
      QueueManager.getInstance("FFMPEG").execute(copyTask, "FFMPEG");

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mergeButton.setEnabled(true);
        }
      });

      String cmd = Scorp.getInstance().getClientVariables(this).compress_command;
      String videoCompressFile = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/compressed.mp4";
      File file = new File(videoCompressFile);
      if (file.exists()) {
        file.delete();
      }
      cmd = cmd.replace("__input__", mergePath + "").replace("__output__", videoCompressFile).trim();
      Log.d("COMPRESS", "COMMAND :" + cmd);
      singleCompressTask = new FfmpegCommandTask("COMPRESS", cmd);
      QueueManager.getInstance("FFMPEG").execute(singleCompressTask, "FFMPEG");

      openPreviewActivity();
    }
  }

  /**
   * Describes each segment for the preview screen as a RecordingModel and starts the preview with
   * request code 1001; its result comes back through the non-photo branch of onActivityResult.
   */
  private void openPreviewActivity() {

    List<RecordingModel> models = new ArrayList<>();

    RecordingModel model;
    for (RecordedSegment segment : recordedSegments) {

      // rotation type is 0 for a 90 degree segment, 1 otherwise;
      // duration is the segment duration * 10

      model = new RecordingModel();

      // The path points at the raw recorder file output<index>.mp4, not the converted one. indexOf
      // finds this segment's own position, because RecordedSegment keeps identity equality.
      model.filePath = Utils.getInstance().createVideoFolder(this, sessionId)
          + "/output" + recordedSegments.indexOf(segment) + ".mp4";
      // A 250-tick segment gives 2500, about its length in milliseconds.
      model.duration = ((int) segment.duration) * 10;

      model.orientation = segment.rotation == 90 ? 0 : 1;

      models.add(model);
    }

    Intent intent = new Intent(this, SnapMediaPreviewActivity.class);
    intent.putExtra("record_list", (Serializable) models);
    intent.putExtra("session_id", sessionId);
    if (conversationId != null) {
      intent.putExtra("conversationId", conversationId);
    }
    intent.putExtra("username", username);
    startActivityForResult(intent, 1001);
  }

  /**
   * Reacts to a failed task: it cancels the stored and per-segment tasks, clears the video
   * directory through Utils, shuts down the FFMPEG and FRAME executors, and stops frame work for
   * this session. A retry dialog is offered only while the activity is visible; its button
   * recreates the activity, which runs onCreate again with a new session id.
   */
  private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("receiver", "Got message: " + intent.getStringExtra("TAG"));

      requeueFfmpegTasks();

      if (recordedSegments != null) {

        for (RecordedSegment segment : recordedSegments) {
          QueueManager.getInstance("FFMPEG").cancel(segment.task, "FFMPEG");
        }
      }

      Utils.getInstance().clearVideoDirectory(SnapMediaCaptureActivity.this);
      QueueManager.getInstance("FFMPEG").shutdownExecutor("FFMPEG");
      FrameManager.getInstance(sessionId, SnapMediaCaptureActivity.this).cancelFrameRunnable(sessionId);
      QueueManager.getInstance("FRAME").shutdownExecutor("FRAME");

      if (!isFinishing() && !isDestroyed() && !paused) {
        // show retry dialog
        DialogManager
            .getInstance()
            .showVideoRecordFailedRetryDialog(SnapMediaCaptureActivity.this,
                new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    DialogManager.getInstance().setHasVideoRecordTryAgainDialogShown(false);

                    // restart activity
                    recreate();
                  }
                });
      }
    }
  };

  // list for recorded videos
  List<RecordedSegment> recordedSegments = new ArrayList<>();

  /**
   * One recorded piece. startTime and endTime are its progress bar pixels, duration is its length
   * in 10 ms ticks, and fileName is its current file relative to outputDirectory. task is the
   * conversion queued for it, and rotation is the recorder orientation hint.
   */
  class RecordedSegment {
    float startTime;
    float endTime;
    float duration;
    String fileName;
    AsyncRunnable task;
    int rotation;
  }

  String conversationId = null;
  String username;

  /**
   * Time the long-press recording started, in epoch milliseconds; the release handler measures
   * minRecordLength from it.
   */
  long lastCaptureTime = 0L;

  /**
   * Only logs the autofocus outcome.
   */
  private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      if (success) {
        LogManager.getInstance().logDebug("tap_to_focus", "success!");
      } else {
        LogManager.getInstance().logDebug("tap_to_focus", "fail!");
      }
    }
  };

  /**
   * Runs one ffmpeg conversion for a segment on the FFMPEG queue. The constructor immediately
   * renames segment.fileName to the output name with the newest index, so the task must be built
   * while that segment is last in the list.
   */
  public class ConvertTask extends AsyncRunnable {

    public FFmpeg ffmpeg;
    String command;
    RecordedSegment segment;
    private String inputPath;

    public ConvertTask(String TAG, String command, RecordedSegment segment, String fileName,
                       String inputPath) {
      super(TAG);
      this.command = command;
      this.segment = segment;
      this.segment.fileName = fileName + (recordedSegments.size() - 1) + ".mp4";
      this.inputPath = inputPath;
    }

    @Override
    public void run() {
      super.run();

      // Under the activity lock, the work is skipped if the segment was deleted meanwhile;
      // otherwise the task is linked to the segment so deleteLastSegment can cancel it.
      synchronized (SnapMediaCaptureActivity.this) {
        if (recordedSegments.indexOf(segment) == -1) {
          return;
        }

        segment.task = this;

        ffmpeg = FFmpeg.getInstance(SnapMediaCaptureActivity.this);

        // The list entry is this same object, so this reassigns the name already set in the
        // constructor.
        recordedSegments.get(recordedSegments.indexOf(segment)).fileName = segment.fileName;
      }

      try {
        ffmpeg.execute(command.trim().split(" "), new ExecuteBinaryResponseHandler() {
          @Override
          public void onSuccess(String message) {
            Log.d("FLIP", "SUCCESS");
          }

          @Override
          public void onProgress(String message) {

            if (segment != null) {
              Log.d("FLIP", "Progress " + segment.fileName + "||| " + message);
            }

            // Each progress line is kept with addErrorMessage; onFinish passes them on together
            // with the command through sendErrorMessagesIfNecessary.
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

            if (!isSuccessful) {
              // A failed run sends the error broadcast with this session's id.
              sendErrorBroadcastMessage(sessionId);
            }

            // finish is delayed by 100 ms after a failure and runs at once after success.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                finish();
              }
            }, isSuccessful ? 0 : 100);
          }
        });
        // await follows execute inside the try, so it is skipped when another command is already
        // running.
        await();
      } catch (FFmpegCommandAlreadyRunningException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs one prebuilt ffmpeg command line, merge or compress, split on single spaces. Progress
   * output is collected and handed on at finish, and a failure sends the error broadcast.
   */
  public class FfmpegCommandTask extends AsyncRunnable {

    // FFMPEG
    public FFmpeg ffmpeg;
    private final String command;

    public FfmpegCommandTask(String TAG, String cmd) {
      super(TAG);
      this.command = cmd;
    }

    @Override
    public void run() {
      super.run();
      ffmpeg = FFmpeg.getInstance(SnapMediaCaptureActivity.this);

      try {

        ffmpeg.execute(command.trim().split(" "), new ExecuteBinaryResponseHandler() {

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
            }, isSuccessful ? 0 : 100);
          }
        });
      } catch (FFmpegCommandAlreadyRunningException ex) {
        ex.printStackTrace();
      }

      // Unlike in ConvertTask, await is reached even when execute threw because a command was
      // already running.
      await();
    }
  }

  /**
   * Back first cancels a hands-free countdown or its recording; otherwise it shuts down the FFMPEG
   * and FRAME executors before leaving.
   */
  @Override
  public void onBackPressed() {

    if (handsfreeTimer != null) {
      cancelHandsfree();
    } else {
      QueueManager.getInstance("FFMPEG").shutdownExecutor("FFMPEG");
      QueueManager.getInstance("FRAME").shutdownExecutor("FRAME");
      super.onBackPressed();
    }
  }

  /**
   * Copies a single segment's current file to the merge output path. If the source does not exist,
   * nothing is copied and no error is reported, but finish still runs; an IOException is logged
   * and sent through the error messages.
   */
  public class CopyTask extends AsyncRunnable {

    RecordedSegment segment;
    String destinationPath;

    public CopyTask(String TAG, RecordedSegment segment, String destinationPath) {
      super(TAG);
      this.segment = segment;
      this.destinationPath = destinationPath;
    }

    @Override
    public void run() {
      super.run();

      Log.d("COPY", "COPY STARTED");
      String sourcePath = outputDirectory + segment.fileName;

      File source = new File(sourcePath);
      File destination = new File(destinationPath);

      // source exists --> copy it to destination(output.mp4)
      if (source.exists()) {
        try {

          Utils.copyFile(source, destination);
          setMergeInProgress(false);

          // The HUD stays up while frame work is still active on the FRAME queue.
          if (!QueueManager.getInstance("FRAME").isActive("FRAME")) {
            DialogManager.getInstance().dismissHud();
          }
        } catch (java.io.IOException ex) {
          Crashlytics.log(Log.ERROR, LOG_PREFIX, "Merge IOException " + ex.getLocalizedMessage());
          addErrorMessage(ex.getLocalizedMessage());
          sendErrorMessagesIfNecessary(ex);
          ex.printStackTrace();
        }
      }

      Log.d("COPY", "COPY FINISHED");

      finish();
    }
  }

  /**
   * Creates a MediaRecorder bound to the unlocked camera and prepares it to write the next
   * segment. It returns false and releases the recorder when there is no camera or prepare fails.
   * The camera stays unlocked, with its preview stopped, until releaseRecorder relocks it.
   */
  private boolean prepareRecorder() {
    Crashlytics.log(Log.ERROR, LOG_PREFIX, "Prepare media recorder");
    mediaRecorder = new MediaRecorder();

    if (camera == null) {
      releaseRecorder();
      return false;
    }

    // The camera must be unlocked before MediaRecorder.setCamera can use it.
    camera.stopPreview();
    camera.unlock();
    mediaRecorder.setCamera(camera);
    // Sources are set before setProfile, which MediaRecorder requires because the profile
    // configures their encoders.
    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

    // Only portrait sets a hint; in landscape, the previous orientationHint value is the one
    // stored in the segment.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        orientationHint = 270;
      } else {
        orientationHint = 90;
      }
      mediaRecorder.setOrientationHint(orientationHint);
    }

    mediaRecorder.setProfile(camcorderProfile);
    // The name uses the current list size, which is the index this segment gets when stopRecording
    // adds it; with two kept segments it is /output2.mp4.
    outputFileName = "/output" + recordedSegments.size() + ".mp4";
    outputFilePath = outputDirectory + outputFileName;
    mediaRecorder.setOutputFile(outputFilePath);
    // The recorder itself stops at 15000 ms or 50,000,000 bytes; 15000 ms equals the 1500-tick cap
    // of the progress thread.
    mediaRecorder.setMaxDuration(15000);
    mediaRecorder.setMaxFileSize(50000000L);

    try {
      mediaRecorder.prepare();
      return true;
    } catch (IllegalStateException ex) {
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "Illegal exception " + ex.getLocalizedMessage());
      releaseRecorder();
      return false;
    } catch (IOException ex) {
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "IOException prepare " + ex.getLocalizedMessage());
      releaseRecorder();
      return false;
    } catch (RuntimeException ex) {
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "RuntimeException prepare " + ex.getLocalizedMessage());
      releaseRecorder();
      return false;
    }
  }

  /**
   * Resets and releases the recorder, then relocks the camera taken by prepareRecorder; without a
   * recorder it does nothing, so extra calls have no effect.
   */
  private void releaseRecorder() {
    if (mediaRecorder != null) {
      Crashlytics.log(Log.ERROR, LOG_PREFIX, "Release media recorder");
      mediaRecorder.reset();
      mediaRecorder.release();
      mediaRecorder = null;
      if (camera != null) {
        camera.lock();
      }
    }
  }

  /**
   * Only RESULT_OK is handled; any other result leaves this screen open. An OK photo preview sends
   * the global sendSnapPictureCapture broadcast and finishes. Any other OK result, such as one
   * from the video preview started with 1001, is passed back to the caller unchanged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {

      if (requestCode == MESSAGE_PREVIEW_ACTIVITY) { // coming from the photo preview

        Intent intent = new Intent("sendSnapPictureCapture");
        intent.putExtra("imageSource", MessageDetailActivity.SOURCE_CAMERA);
        sendBroadcast(intent);

        // finish snap camera
        finish();
      } else {

        // set result
        setResult(resultCode, data);

        finish();
      }
    }
  }

  /**
   * Uploads the file that failed validation as a multipart POST, with the tag prefixed by
   * FFMPEG_ASYNCRUNNABLE_ and the error log text. No error listener is given, so a failed upload
   * is not handled here, and the response is only logged.
   */
  private void reportFailedVideo(String path, final String TAG, final String error_log) {

    com.android.volley.request.SimpleMultiPartRequest request = new com.android.volley.request.SimpleMultiPartRequest(Request.Method.POST,
        RequestManager.ServerBaseURL + "/v1/video/fail/upload/",
        new Response.Listener<String>() {

          @Override
          public void onResponse(String response) {
            Log.d("onResponse", "onResponse");
          }
        },
        null);

    request.addFile("video", path);
    request.setHeaders(RequestManager.getInstance(SnapMediaCaptureActivity.this).getHeaders(true,
        SnapMediaCaptureActivity.this));
    request.addStringParam("tag", "FFMPEG_ASYNCRUNNABLE_" + TAG);
    request.addStringParam("error_log", error_log);
    request.setFixedStreamingMode(true);

    // The queue is created lazily from the application context and kept in a static field, so it
    // outlives this activity.
    if (reportQueue == null) {
      reportQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
    }
    reportQueue.add(request);

    Log.d("uploadVideoFailedVideo", "started");
  }
}

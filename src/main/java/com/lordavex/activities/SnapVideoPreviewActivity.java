/*
 * Plays the recorded clips passed in the launching intent in an endless loop on a full-screen
 * preview, and hands the session to a background service when the user continues. onCreate reads
 * the session id and record list, builds the video view inside videoLayout, wires the two buttons
 * and loads the first record. The playback callbacks drive the loop: onPrepared sets mirroring and
 * starts playback, while onCompletion and onError advance currentIndex and load the next clip.
 * Pausing rewinds the clip, and resuming restarts it. Retake only finishes, while continue starts
 * the service, reports RESULT_OK and finishes.
 */
package com.lordavex.activities;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.lordavex.R;
import com.lordavex.RecordingModel;
import com.lordavex.services.SendSnapVideoService;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.views.BufferedVideoView;

import java.util.ArrayList;

/**
 * The four surface texture callbacks do nothing here; only the four playback listeners are
 * registered, in playRecord.
 */
public class SnapVideoPreviewActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, View.OnClickListener,
        com.devbrackets.android.exomedia.listener.OnBufferUpdateListener,
        com.devbrackets.android.exomedia.listener.OnCompletionListener,
        com.devbrackets.android.exomedia.listener.OnErrorListener,
        OnPreparedListener {
    public ArrayList<RecordingModel> records;
    private String sessionId;
    private BufferedVideoView videoView;
    private RelativeLayout rootLayout;
    private RelativeLayout videoLayout;
    private ImageView retakeButton;
    private TextView headlineText;
    private Button continueButton;
    private View bottomLayout;
    /**
     * Position in records of the loaded clip, set by playRecord and advanced by onCompletion and
     * onError.
     */
    private int currentIndex;
    /**
     * Last value passed to applyFacing; the shown code only writes it.
     */
    private int facing;

    /**
     * Lets onResume restart playback only after a real onPause, not on the first resume after
     * onCreate.
     */
    private boolean paused;

    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rootView);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        retakeButton = (ImageView) findViewById(R.id.video_recorder_btn_retake);
        headlineText = (TextView) findViewById(R.id.txHeadline);
        continueButton = (Button) findViewById(R.id.video_recorder_btn_continue);
        bottomLayout = findViewById(R.id.lytBottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SNAP_PREVIEW_SCREEN,
                null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_snap_video_preview);
        // getExtras() must be non-null; the intent must carry "session_id", "record_list" and
        // "username".
        sessionId = getIntent().getExtras().getString("session_id");
        records = getIntent().getExtras().getParcelableArrayList("record_list");
        bindViews();
        createVideoView();
        setListeners();
        showUsername();
        // Requires at least one record, since get(0) throws on an empty list.
        playRecord(records.get(0));
    }

    private void showUsername() {
        headlineText.setText(getIntent().getExtras().getString("username"));
    }

    @Override
    public void onClick(View v) {
    }

    private void setListeners() {
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSnapVideo();
            }
        });
    }

    private void playRecord(RecordingModel record) {
        // indexOf matches by equals and returns the first hit, so for records.get(0) this is 0.
        currentIndex = records.indexOf(record);
        // The listeners are set only here and are not removed, so later setVideoPath calls reuse
        // them.
        videoView.setOnPreparedListener(this);
        String videoPath = record.filePath;
        videoView.setVideoPath(videoPath);
        videoView.setOnCompletionListener(this);
        videoView.setOnBufferUpdateListener(this);
        videoView.setOnErrorListener(this);
        applyFacing(record.orientation);
    }

    /**
     * Compares against CAMERA_FACING_BACK; any other value, such as front, sets scaleX to -1 on
     * the container, which flips the child video view with it.
     */
    public void applyFacing(final int facing) {
        this.facing = facing;
        // Front camera recordings are mirrored horizontally
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            videoLayout.setScaleX(1f);
        } else {
            videoLayout.setScaleX(-1f);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void createVideoView() {
        videoView = new BufferedVideoView(this);
        // CENTER_CROP fills the layout and crops whatever overflows.
        videoView.setScaleType(com.devbrackets.android.exomedia.core.video.scale.ScaleType.CENTER_CROP);
        videoLayout.addView(videoView);
    }

    @Override
    public void onPrepared() {
        // onCompletion() and onError(Exception) advance currentIndex without applying facing, so the mirroring for
        // the newly loaded record is set here.
        applyFacing(records.get(currentIndex).orientation);
        resumePlayback();
    }

    public void resumePlayback() {
        // The isPlaying check keeps start from being called on a clip that is already running.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    public void stopPlayback() {
        if (videoView != null) {
            // Rewinds before pausing, so resumePlayback in onResume plays the clip from its start.
            videoView.seekTo(0L);
            videoView.pause();
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            resumePlayback();
            paused = false;
        }
    }

    @Override
    public void onBufferingUpdate(@IntRange(from = 0, to = 100) int percent) {

    }

    @Override
    public void onCompletion() {
        // Wraps after the last clip. With 3 records, index 2 goes to 0 and index 1 goes to 2, so
        // the clips repeat endlessly.
        if (records.size() - 1 == currentIndex) {
            currentIndex = 0;
        } else {
            currentIndex += 1;
        }
        videoView.setVideoPath(records.get(currentIndex).filePath);
        // restart() runs 100 ms after the path is set, not immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.restart();
            }
        },100);
    }

    @Override
    public boolean onError(Exception e) {
        // Skips a failing clip the same way onCompletion advances. With a single record, the index
        // stays 0 and the same path is reloaded.
        if (records.size() - 1 == currentIndex) {
            currentIndex = 0;
        } else {
            currentIndex += 1;
        }
        videoView.setVideoPath(records.get(currentIndex).filePath);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.restart();
            }
        },100);
        return false;
    }

    private void sendSnapVideo() {
        Intent snapServiceIntent = new Intent(this, SendSnapVideoService.class);
        snapServiceIntent.putExtra("session_id", sessionId);
        // notificationId takes precedence. postId and guid are sent only when it is absent, and
        // with neither extra only session_id reaches the service.
        if (getIntent().hasExtra("notificationId")) {
            snapServiceIntent.putExtra("notificationId", getIntent().getExtras().getLong("notificationId"));
        }
        else if (getIntent().hasExtra("postId")) {
            snapServiceIntent.putExtra("postId", getIntent().getExtras().getInt("postId"));
            snapServiceIntent.putExtra("guid", getIntent().getExtras().getString("guid"));
        }
        startService(snapServiceIntent);
        // When the activity is embedded in a parent, the result is set on the parent instead.
        if (getParent() == null) {
            setResult(RESULT_OK, new Intent());
        } else {
            getParent().setResult(RESULT_OK, new Intent());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logged on every destroy, including after continue has finished the activity.
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SNAP_PREVIEW_BACK,
                null);
    }
}

/*
 * Previews a user's recorded clips in an endless full-screen loop before sending. When each clip
 * ends or fails, the next one in the list plays, and after the last one it wraps back to the
 * first. Each clip is mirrored or not according to its orientation value. Retake simply finishes,
 * while continue starts SendSnapMediaService for the session, reports RESULT_OK and finishes.
 */
package com.lordavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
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

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.lordavex.R;
import com.lordavex.RecordingModel;
import com.lordavex.services.SendSnapMediaService;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.views.BufferedVideoView;

import java.util.ArrayList;

public class SnapMediaPreviewActivity extends AppCompatActivity implements View.OnClickListener, OnBufferUpdateListener, OnCompletionListener, OnErrorListener, TextureView.SurfaceTextureListener, OnPreparedListener {

    private RelativeLayout rootView;
    private RelativeLayout videoLayout;
    private ImageView retakeButton;
    private TextView headlineText;
    private Button continueButton;
    private View bottomBar;
    private BufferedVideoView videoView;
    /**
     * The list comes from the record_list extra and must hold at least one item, since onCreate
     * plays index 0 straight away.
     */
    public ArrayList<RecordingModel> recordings;
    /**
     * Index of the clip now loaded. It is advanced with wrap-around by onCompletion and onError,
     * and read by onPrepared.
     */
    private int currentIndex;
    private int mirrorMode;
    private String sessionId;
    /**
     * Set in onPause so that onResume restarts playback only after a real pause, not on the first
     * resume.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SNAP_PREVIEW_SCREEN, null);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_snap_video_preview);

        sessionId = getIntent().getExtras().getString("session_id");
        recordings = getIntent().getExtras().getParcelableArrayList("record_list");

        // The order matters: bindViews must fill videoLayout before setupVideoView adds the player
        // to it, and the player must exist before playRecording configures it.
        bindViews();
        setupVideoView();
        setupButtons();
        showUsername();

        playRecording(recordings.get(0));
    }

    private void bindViews() {
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        retakeButton = (ImageView) findViewById(R.id.video_recorder_btn_retake);
        headlineText = (TextView) findViewById(R.id.txHeadline);
        continueButton = (Button) findViewById(R.id.video_recorder_btn_continue);
        bottomBar = findViewById(R.id.lytBottom);
    }

    private void showUsername() {
        headlineText.setText(getIntent().getExtras().getString("username"));
    }

    private void setupButtons() {
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(SnapMediaPreviewActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SNAP_MEDIA_PREVIEW_SEND_SNAP_BUTTON_TAPPED, null);
                sendSnap();
            }
        });

    }

    /**
     * indexOf returns the first equal entry, so duplicate clips map to the earliest position.
     */
    private void playRecording(RecordingModel recordingModel) {
        currentIndex = recordings.indexOf(recordingModel);

        videoView.setOnPreparedListener(this);
        String path = recordingModel.filePath;
        videoView.setVideoPath(path);
        videoView.setOnCompletionListener(this);
        videoView.setOnBufferUpdateListener(this);
        videoView.setOnErrorListener(this);

        setMirrorMode(recordingModel.orientation);
    }

    /**
     * Mode 0 draws the clip normally, and any other value flips the video layout horizontally by
     * setting its scaleX to -1.
     */
    public void setMirrorMode(int mode) {
        mirrorMode = mode;
        if (mode == 0) {
            videoLayout.setScaleX(1);
        } else {
            videoLayout.setScaleX(-1);
        }
    }

    private void setupVideoView() {
        videoView = new BufferedVideoView(this);
        videoView.setScaleType(ScaleType.CENTER_CROP);
        videoLayout.addView(videoView);
    }

    /**
     * Runs once the player has loaded a clip. It applies the mirror setting for the clip at
     * currentIndex and then starts playback.
     */
    @Override
    public void onPrepared() {
        setMirrorMode(recordings.get(currentIndex).orientation);
        pauseIfPlaying();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBufferingUpdate(@IntRange(from = 0, to = 100) int percent) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Starts the player only if it exists and is not already playing, so repeated calls do not
     * restart a clip partway through.
     */
    public void pauseIfPlaying() {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    /**
     * Rewinds to the start and pauses, so after a pause the clip plays again from the beginning.
     */
    public void resetPlayback() {
        if (videoView != null) {
            videoView.seekTo(0L);
            videoView.pause();
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        resetPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            pauseIfPlaying();
            paused = false;
        }
    }

    /**
     * The index wraps around: with 3 clips, an index of 2 goes back to 0, and 0 moves on to 1. The
     * new path is loaded right away, and restart is posted 100 ms later on a Handler.
     */
    @Override
    public void onCompletion() {
        if (recordings.size() - 1 == currentIndex) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }
        videoView.setVideoPath(recordings.get(currentIndex).filePath);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.restart();
            }
        }, 100);

    }

    /**
     * Failure is handled the same way as completion: it skips to the next clip with the same
     * wrap-around and delayed restart, so one bad file does not stop the loop. It returns false.
     */
    @Override
    public boolean onError(Exception e) {
        if (recordings.size() - 1 == currentIndex) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }
        videoView.setVideoPath(recordings.get(currentIndex).filePath);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.restart();
            }
        }, 100);
        return false;
    }

    /**
     * The service gets the session id, plus the conversation id when the launching intent has one.
     * If this activity is nested in a parent, RESULT_OK is set on the parent rather than on
     * itself.
     */
    private void sendSnap() {
        Intent intent = new Intent(this, SendSnapMediaService.class);
        intent.putExtra("session_id", sessionId);
        if (getIntent().hasExtra("conversationId")) {
            intent.putExtra("conversationId", getIntent().getExtras().getString("conversationId"));
        }
        startService(intent);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, new Intent());
        } else {
            getParent().setResult(Activity.RESULT_OK, new Intent());
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_SNAP_PREVIEW_BACK, null);
    }
}

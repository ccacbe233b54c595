/*
 * Plays one snap video from the URL given at launch, full screen, and closes when the video ends.
 * When launched with a notification id, it reports the gift snap as opened through ScorpApi once
 * the video is prepared. Pressing back finishes at once for snaps inside a conversation; otherwise
 * it pauses and asks the user to confirm, and cancel resumes playback.
 */
package com.lordavex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.views.BufferedVideoView;

public class SnapVideoPlayerActivity extends BaseActivity {

    private BufferedVideoView videoView;
    private FrameLayout frameContainer;
    private String videoUrl;
    /**
     * When true, back and close skip the confirmation dialog.
     */
    private boolean snapInConversation;
    /**
     * -1 means no notification id was supplied, and in that case onPrepared makes no API call.
     */
    private long notificationId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = this.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_snapvideoplayer);
        // Without a videoUrl extra the activity finishes, and the return skips building the player
        // and logging the opened event. onDestroy still runs afterwards and logs the closed event.
        if (getIntent() != null && getIntent().hasExtra("videoUrl")) {
            videoUrl = getIntent().getExtras().getString("videoUrl");
            snapInConversation = getIntent().getExtras().getBoolean("snapInConversation");
            if (getIntent().hasExtra("notificationId")) {
                notificationId = getIntent().getExtras().getLong("notificationId");
            }
        } else {
            finish();
            return;
        }
        frameContainer = (FrameLayout) findViewById(R.id.videoTexture);
        setupVideoView();

        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SNAPVIDEO_OPENED, null);
    }

    private void setupVideoView() {
        videoView = new BufferedVideoView(this);
        videoView.setScaleType(ScaleType.CENTER_CROP);
        frameContainer.addView(videoView);

        prepareVideo(videoUrl);
    }

    /**
     * The prepared listener both starts playback and reports the gift open, so the report is sent
     * only after the video has loaded.
     */
    private void prepareVideo(String url) {
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                videoView.start();

                if (notificationId != -1) {
                    ScorpApi scorpApi = new ScorpApi();
                    scorpApi.openGiftSnapVideo(SnapVideoPlayerActivity.this, notificationId, null);
                }
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                finish();
            }
        });
        // Any seek that completes stops playback, so seeking cannot be used to keep watching.
        videoView.setOnSeekCompletionListener(new OnSeekCompletionListener() {
            @Override
            public void onSeekComplete() {
                videoView.stopPlayback();
            }
        });

    }

    @Override
    public void onBackPressed() {
        showCloseDialog(null);
    }

    /**
     * The view argument is not read. Outside a conversation the video is paused first, so it does
     * not keep playing while the dialog is open.
     */
    public void showCloseDialog(View view) {
        if (snapInConversation) {
            finish();
        } else {
            videoView.pause();

            new AlertDialog.Builder(SnapVideoPlayerActivity.this)
                    .setMessage(getResources().getString(R.string.snap_video_are_you_sure_exit))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsHelper.getInstance().logToDestination(SnapVideoPlayerActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SNAPVIDEO_PLAYER_POPUP_OK_TAPPED, null);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsHelper.getInstance().logToDestination(SnapVideoPlayerActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SNAPVIDEO_PLAYER_POPUP_CANCEL_TAPPED, null);

                            // Dismissing the dialog and then calling start resumes from the paused
                            // position rather than from the beginning.
                            dialog.dismiss();
                            videoView.start();
                        }
                    }).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SNAPVIDEO_CLOSED, null);
    }

    @Override
    public String getCrashlyticsName() {
        return "SnapVideoPlayerActivity";
    }
}

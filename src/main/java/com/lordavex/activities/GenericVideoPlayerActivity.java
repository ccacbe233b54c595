/*
 * Plays one video full screen from the "videoUrl" extra, in a buffered view that crops to fill its
 * container. A HUD that can be cancelled covers loading; preparing the video dismisses it and
 * starts playback, and reaching the end closes the screen. When the "videoType" extra is 12, the
 * start, end, close-button and back-button events are logged to Firebase through the analytics
 * helper. showCloseDialog pauses and asks before exiting, and resumes if the user cancels.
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
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.views.BufferedVideoView;

public class GenericVideoPlayerActivity extends BaseActivity {

    private String videoUrl;
    private FrameLayout videoContainer;
    private BufferedVideoView videoView;
    /**
     * Only the value 12 turns on analytics logging. getInt returns 0 when the intent lacks
     * "videoType", so such videos aren't logged.
     */
    private int videoType = -1;

    @Override
    public String getCrashlyticsName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend behind the system bars while staying stable; the window flag on
        // the next line hides the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_snapvideoplayer);
        // finish() doesn't return from onCreate, so return explicitly to skip the setup below.
        if (getIntent() != null && getIntent().hasExtra("videoUrl")) {
            videoUrl = getIntent().getExtras().getString("videoUrl");
            videoType = getIntent().getExtras().getInt("videoType");
        } else {
            finish();
            return;
        }
        // The container must be found before setupVideoView, which adds the video view to it.
        videoContainer = (FrameLayout) findViewById(R.id.videoTexture);
        setupVideoView();

        // Cancelling the HUD before the video is prepared closes the screen.
        DialogManager.getInstance().showCancelableHud(this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoType == 12)
                    AnalyticsHelper.getInstance().logToDestination(GenericVideoPlayerActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CLOSE_BUTTON_TAPPED_ON_INFORMATIVE_VIDEO, null);
                finish();
            }
        });
    }

    /**
     * Builds the video view in code, adds it to the container and starts preparing the URL saved
     * from the intent.
     */
    private void setupVideoView() {
        videoView = new BufferedVideoView(this);
        videoView.setScaleType(ScaleType.CENTER_CROP);
        videoContainer.addView(videoView);
        prepareVideo(videoUrl);
    }

    /**
     * The prepared listener is attached before setVideoURI, so it is in place when loading begins.
     */
    private void prepareVideo(String url) {
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                DialogManager.getInstance().dismissHud();
                videoView.start();
                if (videoType == 12)
                    AnalyticsHelper.getInstance().logToDestination(GenericVideoPlayerActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_INFORMATIVE_VIDEO_STARTED, null);
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                if (videoType == 12)
                    AnalyticsHelper.getInstance().logToDestination(GenericVideoPlayerActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_INFORMATIVE_VIDEO_ENDED, null);
                // Finishing on completion means the video never loops or stays on its last frame.
                finish();
            }
        });
        videoView.setOnSeekCompletionListener(new OnSeekCompletionListener() {
            @Override
            public void onSeekComplete() {
                // Playback starts again after every seek, even if the video was paused before it.
                videoView.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Logged before the normal back handling, which finishes the activity.
        if (videoType == 12)
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BACK_BUTTON_TAPPED_ON_INFORMATIVE_VIDEO, null);
        super.onBackPressed();
    }

    /**
     * Pauses, then asks for confirmation: OK finishes, and Cancel dismisses the dialog and resumes
     * playback. It needs videoView, which is set only when onCreate found a URL.
     */
    public void showCloseDialog(View view) {
        videoView.pause();
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.are_you_sure_exit))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        videoView.start();
                    }
                })
                .show();
    }
}

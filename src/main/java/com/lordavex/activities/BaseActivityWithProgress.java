/*
 * Adds a bottom upload progress bar to any activity that extends it and drives the bar from
 * broadcasts. The bar is inserted into the content layout once in onStart, and the receiver is
 * registered in onResume and unregistered in onPause, so only the foreground activity reacts.
 * Preparation shows a linear fake animation, and real upload fractions then fill whatever range
 * the animation left. Progress values are static, so they carry over between activities until
 * finalizeProgress resets them.
 */
package com.lordavex.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.lordavex.R;
import com.lordavex.network.responsemodels.ShareInf;
import com.lordavex.network.responsemodels.ShareInfo;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.views.ShareOptionsDialog;
import com.lordavex.views.UploadProgressView;

import java.io.File;

public class BaseActivityWithProgress extends BaseActivity {

    private ObjectAnimator progressAnimation;
    /**
     * Milliseconds for the fake animation to reach 10000 (four minutes); a resumed animation takes
     * the full duration again even when it starts partway.
     */
    private static final long FAKE_PROGRESS_DURATION = 240000;

    /**
     * Shared by all instances so a newly opened activity continues the same upload: the last real
     * fraction shown, the bar value where the real phase begins, and the animation's last value.
     */
    public static float previousProgress = 0;
    public static int finalProgress = 0;
    public static int fakeAnimationProgress = 0;

    private CallbackManager callbackManager;
    private ShareOptionsDialog shareView;
    /**
     * onStart runs every time the activity becomes visible, so this flag makes the bar get added
     * only once per instance.
     */
    private boolean progressAdded;

    private UploadProgressView uploadProgressView;
    private BroadcastReceiver uploadProgressReceiver;
    public boolean fromPermission;

    @Override
    protected void onStart() {
        super.onStart();

        if (!progressAdded) {
            callbackManager = CallbackManager.Factory.create();

            // The first child of the content frame is the root of the layout given to
            // setContentView; if there is none yet, nothing is added and progressAdded stays
            // false, so the next onStart tries again.
            ViewGroup parent = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            if (parent != null) {
                FrameLayout frameLayout = new FrameLayout(this);
                CoordinatorLayout.LayoutParams toolbarParams = new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                frameLayout.setLayoutParams(toolbarParams);
                parent.addView(frameLayout);

                uploadProgressView = new UploadProgressView(this);
                params.gravity = Gravity.BOTTOM;
                params.height = (int) getResources().getDimension(R.dimen.progress_height);
                uploadProgressView.setBackgroundColor(Color.RED);
                frameLayout.addView(uploadProgressView);
                uploadProgressView.setLayoutParams(params);
                uploadProgressView.setVisibility(View.GONE);

                progressAdded = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void registerUploadReceivers() {
        uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                float progress = intent.getExtras().getFloat("progress");
                int action = intent.getExtras().getInt("state");
                // States: 1 start preparing, 2 stop preparing, 3 upload progress, 4 finished, 5 aborted
                if (action == 1) {
                    startFakeProgress();
                } else if (action == 2) {
                    stopFakeProgress();
                } else if (action == 3) {
                    setPrgs(progress);
                } else if (action == 4) {
                    // The shared state is reset first, then the share dialog and the toast are
                    // shown, each skipped when its extra is missing.
                    finalizeProgress();

                    ShareInf shareInf = intent.getExtras().getParcelable("share_info");
                    showShare(shareInf);

                    String message = intent.getExtras().getString("success_message");
                    showPostSuccessMessage(message);
                } else if (action == 5) {
                    stopFakeProgress();
                    finalizeProgress();
                }
            }
        };

        // Only broadcasts from senders holding Scorp.BROADCAST_PERMISSION are delivered; a new
        // receiver object is built on every onResume, the previous one having been unregistered in
        // onPause.
        registerReceiver(uploadProgressReceiver, new IntentFilter("scorp_video_upload"), Scorp.BROADCAST_PERMISSION, null);
    }

    /**
     * Requires onStart to have added the progress view; the margin is written into its existing
     * layout params.
     */
    public void setProgressBottomMargin(int margin){
        ((FrameLayout.LayoutParams) uploadProgressView.getLayoutParams()).bottomMargin = margin ;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no upload or save running, leftover shared progress from an earlier screen is
        // cleared and the bar is hidden.
        if (!Scorp.getInstance().isUploading && !Scorp.getInstance().isSavingVideo) {
            finalizeProgress();
        }

        registerUploadReceivers();
    }

    protected void startFakeProgress() {
        uploadProgressView.setVisibility(View.VISIBLE);
        uploadProgressView.description.setText(getString(R.string.progress_video_preparing));

        // An animation that is already running is left alone, so a repeated preparation broadcast
        // does not restart it.
        if (progressAnimation == null) {
            // Starts from fakeAnimationProgress, so an animation stopped in another activity at,
            // say, 2500 resumes from 2500.
            progressAnimation = ObjectAnimator.ofInt(uploadProgressView.progressBar, "progress", fakeAnimationProgress, 10000);
            progressAnimation.setDuration(FAKE_PROGRESS_DURATION);
            progressAnimation.setInterpolator(new LinearInterpolator());

            progressAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fakeAnimationProgress = (int) animation.getAnimatedValue();
                    LogManager.getInstance().logDebug("ANIMATION", fakeAnimationProgress + "");
                }
            });
            progressAnimation.start();
        }
    }

    /**
     * Cancelling leaves the bar at its current value; clearing the field lets the next
     * startFakeProgress build a fresh animator.
     */
    private void stopFakeProgress() {
        if (progressAnimation != null) {
            progressAnimation.cancel();
            progressAnimation = null;
        }
    }

    protected void invisibleFakeProgress() {
        try {
            stopFakeProgress();
            uploadProgressView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPrgs(float progress) {
        uploadProgressView.setVisibility(View.VISIBLE);

        // Captured once per upload: the bar value the fake animation reached becomes the base of
        // the real phase.
        if (finalProgress == 0) {
            finalProgress = uploadProgressView.progressBar.getProgress();
        }

        // Spread the real upload progress over the range left after the preparation progress
        float currentProgress = progress * 10000 * (10000 - finalProgress) / 10000;
        // Example: the animation stopped at 2000, so finalProgress is 2000; a fraction of 0.5
        // gives 0.5 * 10000 * 8000 / 10000 = 4000 and the bar shows 6000, while 1.0 fills it to
        // 10000. Fractions not above the last one are ignored, so the bar never moves back.
        if (progress > previousProgress) {
            previousProgress = progress;
            uploadProgressView.progressBar.setProgress(finalProgress + (int) currentProgress);
            LogManager.getInstance().logDebug("PRGS", currentProgress + " " + uploadProgressView.progressBar.getProgress() + " " + progress);
        }
    }

    private void finalizeProgress() {
        try {
            // The shared values and isUploading are reset before the view is touched, so they are
            // cleared even when the view was never added and the exception is swallowed.
            finalProgress = 0;
            fakeAnimationProgress = 0;
            previousProgress = 0; // else a later upload's progress never passes this one's
            Scorp.getInstance().isUploading = false;
            uploadProgressView.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    public void unregisterUploadReceivers() {
        if (uploadProgressReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example on a second call; that case is ignored.
                unregisterReceiver(uploadProgressReceiver);
            } catch (IllegalArgumentException e) {}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterUploadReceivers();
    }

    private void showShare(ShareInf shareInf){
        if (shareInf != null) {

            ShareInfo shareInfo = new ShareInfo(shareInf.whatsapp, shareInf.twitter, shareInf.facebook, shareInf.instagram, shareInf.other);
            shareInfo.setShareURI(Uri.fromFile(new File(shareInf.videoPath)));
            showShareInfo(shareInfo, Scorp.getInstance().getProfile(this).user.username, false);
        }
    }

    private void showPostSuccessMessage(String message) {
        if (message != null) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void showShareInfo(ShareInfo info, String userName, boolean isFromScorp) {
        // A new dialog is built on each call, using the CallbackManager created in onStart.
        shareView = new ShareOptionsDialog(this, info, userName, callbackManager);
        shareView.show();
    }

    @Override
    public String getCrashlyticsName() {
        return null;
    }
}

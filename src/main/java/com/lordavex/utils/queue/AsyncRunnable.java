/*
 * Base class for jobs run on QueueManager's pools. A subclass does its work in run() after calling
 * super.run(), then calls finish() or destroy() to release the one-count latch that other code
 * blocks on through await(). Failures are collected with addErrorMessage and isSuccessful = false,
 * then sent to SentryHelper by sendErrorMessagesIfNecessary. QueueManager and FrameManager set
 * isCancelled directly, since they share this package.
 */
package com.lordavex.utils.queue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.camera.VideoPreviewActivityWithCameraSwitch;
import com.lordavex.camera.VideoShareActivityWithCameraSwitch;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.SentryHelper;

import java.util.concurrent.CountDownLatch;

public class AsyncRunnable implements Runnable {

    /**
     * With a count of one, the first finish() or destroy() wakes every waiter and later calls
     * change nothing; the latch cannot be reset, so each instance serves a single run.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    boolean isCancelled = false;
    /**
     * Starts true, so sendErrorMessagesIfNecessary reports only after a subclass sets it false.
     */
    public boolean isSuccessful = true;
    protected String errorText = "";
    public static String ERROR_EVENT_NAME = "error_event_name";

    protected final String TAG;

    public AsyncRunnable(String TAG) {
        this.TAG = TAG;
    }


    /**
     * Does nothing unless both the application and its current activity exist; the broadcast
     * carries TAG and the given session id.
     */
    protected void sendErrorBroadcastMessage(String sessionId) {

        final ScorpApplication app = ScorpApplication.getInstance();

        Activity currentActivity = null;
        if (app!= null)
            currentActivity = app.getCurrentActivity();

        if (ScorpApplication.getInstance() != null && currentActivity != null ) {

            LogManager.getInstance().logDebug("sender", "Broadcasting message");
            final Intent intent = new Intent(ERROR_EVENT_NAME);

            intent.putExtra("TAG",TAG);
            intent.putExtra("sessionID", sessionId);

            LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent);

            final Activity finalCurrentActivity = currentActivity;
            // Preview and share screens get a dialog posted to the UI thread; any other screen
            // gets a Snackbar whose retry action opens the stop-motion camera screen.
            if (!(finalCurrentActivity instanceof VideoPreviewActivityWithCameraSwitch) && !(finalCurrentActivity instanceof VideoShareActivityWithCameraSwitch)) {


                Snackbar snackbar = Snackbar.make(finalCurrentActivity.getWindow().getDecorView().getRootView(),
                        app.getString(R.string.video_record_process_failure), Snackbar.LENGTH_LONG);
                snackbar.setAction(app.getString(R.string.try_again_uppercase), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        Intent photoIntent = new Intent(finalCurrentActivity, StopMotionActivityWithCameraSwitch.class);
                        finalCurrentActivity.startActivity(photoIntent);
                       snackbar.dismiss();
                    }
                });


                snackbar.show();



            } else {
                finalCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.getInstance().showVideoRecordFailedDialog(finalCurrentActivity);
                    }
                });
            }

        }
    }


    protected void addErrorMessage(String paramErrorWithParam) {
        // The newline goes only between entries: adding "a" then "b" to empty text gives "a", then
        // "a" newline "b".
        errorText = errorText + (!errorText.isEmpty() ? "\n" : "") + paramErrorWithParam;
    }


    protected void sendErrorMessagesIfNecessary(Object object) {


        if (!isSuccessful && !this.errorText.isEmpty() && ScorpApplication.getInstance() != null) {

            // An Exception argument becomes the report's exception and a String its last argument;
            // any other object gives null and an empty string.
            SentryHelper.getInstance().report(ScorpApplication.getInstance(), SentryHelper.LogType.TYPE_FFMPEG, this.errorText,
                    object instanceof Exception ? ((Exception) object) : null,
                    "FFMPEG_ASYNCRUNNABLE_" + this.TAG, object instanceof String ? ((String) object) : "");
        }
    }

    @Override
    public void run() {
        // This return leaves only this method, so a subclass that calls super.run() must check
        // isCancelled() itself to stop early.
        if (isCancelled) {
            return;
        }
    }

    protected void await() {
        try {
            // On interrupt the trace is printed and the method returns while the latch is still
            // closed.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isCancelled(){
        return isCancelled;
    }

    public void finish(){
        latch.countDown();
    }

    public void destroy() {
        latch.countDown();
    }
}

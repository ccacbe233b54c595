/*
 * Uploads a recorded post video, optionally after re-encoding it with a color filter, and then
 * submits the post details, broadcasting each stage on the "scorp_video_upload" action with a
 * numeric state. onHandleIntent copies the intent extras into fields and hands a job to the
 * "FFMPEG" queue. That job either aborts, filters the file with Mp4Composer, or goes straight to
 * uploadVideo. A successful multipart upload returns a filename that submitPost adds to the
 * SendPostRequest before calling ScorpApi.sendPost, whose listener callbacks finish the flow. The
 * Scorp singleton supplies the filter id and file name and holds the isUploading flag, and
 * sessionReceiver records session ids sent on the AsyncRunnable error event.
 */
package com.lordavex.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.daasuu.mp4compose.filter.GlFilter;
import com.google.gson.GsonBuilder;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.network.RequestManager;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.SendPostRequest;
import com.lordavex.network.responsemodels.ErrorModel;
import com.lordavex.network.responsemodels.SendPostResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.ColorFilterHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.AsyncRunnable;
import com.lordavex.utils.queue.QueueManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class SendPostServiceWithCameraSwitch extends IntentService implements ScorpApi.SendPostListener {


    /**
     * Names the per-session folder passed to createVideoFolder. It is compared with
     * receivedSessionId so that a session which reported an error is not uploaded.
     */
    private String sessionId;
    /**
     * Set by sessionReceiver from the "sessionID" extra. It stays null until an error event
     * arrives, and a null value never aborts the job.
     */
    private String receivedSessionId;

    /**
     * Read from the intent and sent as video_info. For example, 720 and 1280 give "720x1280/90".
     */
    private int width;
    private int height;


    /**
     * True only when the intent has a fromCreatePostFilter extra set to true. submitPost reads it
     * once the upload returns and sends it as from_filter 1 or 0.
     */
    private boolean fromCreatePostFilter;

    public SendPostServiceWithCameraSwitch() {
        super("SendPostService");

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any intent is handled, so an error event for the session is recorded
        // even while the job waits in the queue. The abort, failure and success paths unregister
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                sessionReceiver, new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));
    }


    /**
     * The file that is actually uploaded. onSendPostSuccess rebuilds it from the same folder and
     * filePostPath if it is still null.
     */
    private File videoFile;
    private String uploadResponse;
    private SendPostRequest postRequest;
    /**
     * Static, so it outlives a single service instance. It is created lazily on the first upload
     * and reused for retries.
     */
    private static RequestQueue uploadQueue;

    @Override
    protected void onHandleIntent(Intent intent) {

        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Start", null);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // getExtras() must be non-null here. A missing width or height reads as 0.
        width = intent.getExtras().getInt("width");
        height = intent.getExtras().getInt("height");
        sessionId = intent.getExtras().getString("session_id");
        // This SendPostRequest is changed later: color_filter, filename, video_info and
        // from_filter are filled in before it is serialised.
        postRequest = intent.getExtras().getParcelable("json");
        Scorp.getInstance().isUploading = true;
        // State 1 is broadcast as soon as the extras are read, before the queued job runs. Later
        // steps send states 2 to 5.
        Intent mIntent = new Intent("scorp_video_upload");
        mIntent.putExtra("state", 1);
        sendBroadcast(mIntent);
        Scorp.getInstance().isUploading = true;

        QueueManager.getInstance("FFMPEG").execute(new Runnable() {
            @Override
            public void run() {
                // If sessionReceiver has already recorded this session's id, the job broadcasts
                // failure (state 5), unregisters the receiver and shows a toast on the current
                // activity's UI thread instead of uploading.
                if (receivedSessionId != null && sessionId.equals(receivedSessionId)) {
                    onSendPostFailed(null);
                    LocalBroadcastManager.getInstance(SendPostServiceWithCameraSwitch.this)
                            .unregisterReceiver(sessionReceiver);
                    final ScorpApplication app = ScorpApplication.getInstance();
                    final Activity activity = app == null ? null : app.getCurrentActivity();
                    if (ScorpApplication.getInstance() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, app.getString(R.string.video_record_process_failure), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                // With filter id 0 the file at the current filePostPath is uploaded without
                // re-encoding.
                if (Scorp.getInstance().filterToBeAppliedToPost == 0) {
                    uploadVideo();
                } else {
                    String inputFile = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId)
                            + Scorp.getInstance().filePostPath;
                    // The filter id is sent with the post even when createFilter returns null and
                    // the video goes up unfiltered.
                    postRequest.color_filter = Scorp.getInstance().filterToBeAppliedToPost;
                    GlFilter GSFilter = (GlFilter) ColorFilterHelper
                            .createFilter(Scorp.getInstance().filterToBeAppliedToPost, ColorFilterHelper.TARGET_CAMERA_VIDEO);
                    if (GSFilter != null) {
                        // filePostPath is switched before encoding so that uploadVideo and
                        // onSendPostSuccess pick up the filtered output. onFailed switches it back
                        // to /compressed.mp4.
                        Scorp.getInstance().filePostPath = "/filtered_compressed.mp4";
                        String outputFile = Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId)
                                + Scorp.getInstance().filePostPath;
                        new Mp4Composer(inputFile, outputFile)
                                .filter(GSFilter)
                                .listener(new Mp4Composer.Listener() {
                                    @Override
                                    public void onProgress(double progress) {
                                        Log.d("Mp4Composer", "onProgress = " + progress);
                                    }

                                    @Override
                                    public void onCompleted() {
                                        // In the filter branch the upload starts only from this
                                        // callback, after the filtered file has been written.
                                        uploadVideo();
                                        Log.d("Mp4Composer", "onCompleted()");
                                    }

                                    @Override
                                    public void onFailed(Exception exception) {
                                        // A failed filter does not fail the post. After the toast,
                                        // the unfiltered /compressed.mp4 is uploaded instead.
                                        Crashlytics.logException(exception);
                                        // Any exception from showing the toast is swallowed so
                                        // that the fallback upload still runs.
                                        try {
                                            ScorpApplication app = ScorpApplication.getInstance();
                                            final Activity activity = app == null ? null : app.getCurrentActivity();
                                            if (ScorpApplication.getInstance() != null && activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity, app.getString(R.string.video_filter_failed), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                        }
                                        Scorp.getInstance().filePostPath = "/compressed.mp4";
                                        uploadVideo();
                                        Log.e("Mp4Composer", "onFailed()", exception);
                                    }
                                })
                                .start();
                    } else {
                        uploadVideo();
                    }
                }
            }
        }, "FFMPEG");
        fromCreatePostFilter = intent.getExtras() != null && intent.getExtras().containsKey("fromCreatePostFilter")
                && intent.getExtras().getBoolean("fromCreatePostFilter");

    }


    /**
     * Sends the session's video and thumbnail.jpg as a multipart POST to /v1/post/upload/. The
     * reply string goes to submitPost. On a network error, state 5 is broadcast and a
     * no-connection dialog offers a retry that calls this method again.
     */
    private void uploadVideo() {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Started", null);
        notifyUploadStarted();


        // Built from filePostPath at send time, so it follows the filter branch's choice of output
        // file.
        videoFile = new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + Scorp.getInstance().filePostPath);

        File thumbnailFile = new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId)
                + "/thumbnail.jpg");

        // method 1 is a POST request
        SimpleMultiPartRequest multipartRequest = new SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + "/v1/post/upload/", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleUploadResponse((String) response);
            }

            // The reply must be JSON with a filename field, because submitPost reads it.
            public void handleUploadResponse(String response) {
                AnalyticsHelper.getInstance().logToDestination(SendPostServiceWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Success", null);
                LogManager.getInstance().logDebug("UPLOAD", "Success " + response);
                submitPost(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                LogManager.getInstance().logDebug("UPLOAD", "failed");
                Scorp.getInstance().isUploading = false;
                AnalyticsHelper.getInstance().logToDestination(SendPostServiceWithCameraSwitch.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Failed", null);
                e.printStackTrace();
                // Passing null broadcasts state 5 and unregisters the receiver but skips the
                // generic alert. The retry dialog below is shown instead.
                onSendPostFailed(null);
                ScorpApplication app = ScorpApplication.getInstance();
                if (app != null && app.getCurrentActivity() != null) {
                    Activity activity = app.getCurrentActivity();
                    DialogManager.getInstance().showNoConnectionDialog(activity, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog p_dialog, @NonNull DialogAction p_which) {
                            // A retry reuses the current fields and filePostPath and broadcasts
                            // state 2 again.
                            uploadVideo(); // Retry
                        }
                    });
                }
            }
        });

        multipartRequest.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener() {
            @Override
            public void onProgress(long transferredBytes, long totalSize) {
                LogManager.getInstance().logDebug("UPLOAD", "" + totalSize);
                Intent mIntent = new Intent("scorp_video_upload");
                // Progress is a float fraction; for example, 512 of 2048 bytes gives 0.25. A
                // totalSize of 0 gives NaN or infinity rather than an exception.
                mIntent.putExtra("progress", (float) transferredBytes / totalSize);
                mIntent.putExtra("state", 3);
                sendBroadcast(mIntent);
            }
        });


        multipartRequest.addFile("thumbnail", thumbnailFile.getAbsolutePath());
        multipartRequest.addFile("video", videoFile.getAbsolutePath());

        multipartRequest.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));// Set headers
        multipartRequest.setFixedStreamingMode(true);

        // One request queue is shared by every attempt, retries included.
        if (uploadQueue == null) {
            uploadQueue = Volley.newRequestQueue(getApplicationContext());
        }
        uploadQueue.add(multipartRequest);
    }


    /**
     * Completes the post request with the uploaded filename and video info, serialises it with
     * Gson and sends it through ScorpApi. The result arrives at onSendPostSuccess or
     * onSendPostFailed. Any exception here, such as a reply without a filename, ends in
     * onSendPostFailed(null).
     */
    private void submitPost(final String response) {
        try {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Request_Sent", null);
            uploadResponse = response;
            String uploadedFileName = new JSONObject(uploadResponse).getString("filename");
            postRequest.filename = uploadedFileName;
            // For width 720 and height 1280 this gives "720x1280/90".
            postRequest.video_info = width + "x" + height + "/" + 90;
            postRequest.from_filter = fromCreatePostFilter ? 1 : 0;
            // build the json body
            JSONObject postJson = new JSONObject(new GsonBuilder().create().toJson(postRequest));
            // A topic_id of -1 is left out of the body entirely rather than sent as -1.
            if (postRequest.topic_id == -1) {
                postJson.remove("topic_id");
            }
            ScorpApi api = new ScorpApi();
            api.sendPost(this, postJson, this);
        } catch (Exception ex) {
            Scorp.getInstance().isUploading = false;
            onSendPostFailed(null);
        }
    }


    /**
     * isUploading is cleared before the state 4 broadcast, which carries the share object and the
     * success message.
     */
    private void notifyUploadSucceeded(SendPostResponse sendPostRequest) {
        Scorp.getInstance().isUploading = false;
        Intent mIntent = new Intent("scorp_video_upload");
        mIntent.putExtra("state", 4);
        mIntent.putExtra("share_info", sendPostRequest.share);
        mIntent.putExtra("success_message", sendPostRequest.success_message);
        sendBroadcast(mIntent);
    }

    private void notifyUploadStarted() {
        Intent mIntent = new Intent("scorp_video_upload");
        mIntent.putExtra("state", 2);
        sendBroadcast(mIntent);
        Scorp.getInstance().isUploading = true;
    }

    private void notifyUploadFailed() {
        Intent mIntent = new Intent("scorp_video_upload");
        mIntent.putExtra("state", 5);
        sendBroadcast(mIntent);
        Scorp.getInstance().isUploading = false;
    }


    @Override
    public void onSendPostSuccess(SendPostResponse sendPostRequest) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Request_Success", null);
        // videoFile is assigned only in uploadVideo, so here the path is rebuilt from sessionId
        // and filePostPath.
        if (videoFile == null) {
            videoFile = new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + Scorp.getInstance().filePostPath);
        }
        File shareFile = createShareCopy(videoFile);
        if (shareFile != null && sendPostRequest != null) {
            if (sendPostRequest.share != null) {
                sendPostRequest.share.videoPath = shareFile.getAbsolutePath();
            }
            notifyUploadSucceeded(sendPostRequest);
        }
        try {
            // Deletion comes after createShareCopy because the copy is read from this folder.
            Utils.deleteRecursively(new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(SendPostServiceWithCameraSwitch.this)
                .unregisterReceiver(sessionReceiver);
    }

    /**
     * Replaces share.mp4 in the videos directory with a copy of the given file and returns it, or
     * returns null on an IOException. Only one share copy exists at a time.
     */
    private File createShareCopy(File compressedVideo) {
        try {
            String inputVideoPath = compressedVideo.getAbsolutePath();
            String outputVideoPath = Utils.getInstance().getVideosDirectory(getApplicationContext()) + "/share.mp4";
            File mediaFile = new File(outputVideoPath);
            if (mediaFile.exists())
                mediaFile.delete();
            Utils.copyFile(new File(inputVideoPath), mediaFile);
            return mediaFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSendPostFailed(ErrorModel error) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Request_Failed", null);
        Scorp.getInstance().isUploading = false;
        notifyUploadFailed();
        LocalBroadcastManager.getInstance(SendPostServiceWithCameraSwitch.this)
                .unregisterReceiver(sessionReceiver);
        if (error != null) {
            ScorpApplication app = ScorpApplication.getInstance();
            if (app != null && app.getCurrentActivity() != null) {
                Activity activity = app.getCurrentActivity();
                DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, activity);
            }
        }
    }

    /**
     * Only the last sessionID received is kept, so a later event overwrites an earlier one. The
     * queued job compares against that single value.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got tag: " + intent.getStringExtra("TAG"));
            receivedSessionId = intent.getStringExtra("sessionID");
        }
    };


}

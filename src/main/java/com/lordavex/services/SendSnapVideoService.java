/*
 * Uploads a session's compressed video as a multipart POST and reports its progress through global
 * broadcasts with action "scorp_video_upload". onHandleIntent reads the session and target ids,
 * broadcasts state 1 and hands a task to the QueueManager "FFMPEG" queue. That task either ends
 * the upload early, when the receiver registered in onCreate has seen a failure for the same
 * session, or calls uploadVideo. uploadVideo broadcasts state 2, then state 3 for each progress
 * update. Its callbacks end in finishUpload or handleUploadError, and both of these unregister the
 * receiver, clear Scorp's isUploading flag and broadcast state 5.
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
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.network.RequestManager;
import com.lordavex.network.responsemodels.ErrorDetailedModel;
import com.lordavex.network.responsemodels.GenericBooleanResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.queue.AsyncRunnable;
import com.lordavex.utils.queue.QueueManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSnapVideoService extends IntentService {
    /**
     * Points to compressed.mp4 in the session's video folder and is rebuilt on every uploadVideo
     * call, including retries.
     */
    private File compressedFile;
    /**
     * When set, the upload goes to the gift notification endpoint and postId and guid are ignored;
     * when null, postId and guid build the post endpoint.
     */
    private Long notificationId = null;
    private Integer postId = null;
    private String guid;
    private String sessionId;
    /**
     * Written only by sessionReceiver and read in the queued task, where it is compared with
     * sessionId, so a failure reported for another session does not stop this upload.
     */
    private String receivedSessionId;
    /**
     * One Volley queue shared by every instance of the service, created on first use from the
     * application context rather than from the service itself.
     */
    private static RequestQueue sharedRequestQueue;

    /**
     * synchronized so two threads calling at once cannot each create a separate queue.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedRequestQueue;
    }

    public SendSnapVideoService() {
        super("SendSnapVideoService");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for AsyncRunnable.ERROR_EVENT_NAME. It is unregistered on the early-failure
        // path, in finishUpload and in handleUploadError.
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));
    }

    // Remembers the session id reported by a failed queue task
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got tag: "
                    + intent.getStringExtra("TAG"));
            receivedSessionId = intent.getStringExtra("sessionID");
        }
    };


    /**
     * Runs on the IntentService worker thread, one intent at a time. The abort-or-upload decision
     * runs later, on the "FFMPEG" queue, not on this thread.
     */
    @Override
    protected void onHandleIntent(final Intent intentA) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Start", null);
        try {
            // Blocks the worker thread for one second before the extras are read; an interrupt is
            // only printed and the method carries on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An intent with no extras makes getExtras() return null and throw here. session_id picks
        // the video folder and is the value matched against failure broadcasts.
        sessionId = intentA.getExtras().getString("session_id");
        // postId and guid outlive a single intent. If a later intent lacks the extra, the value
        // from an earlier intent is still used. notificationId is cleared when absent.
        if (intentA.hasExtra("notificationId")) {
            this.notificationId = intentA.getExtras().getLong("notificationId");
        } else {
            this.notificationId = null;
        }
        if (intentA.hasExtra("postId")) {
            this.postId = intentA.getExtras().getInt("postId");
            this.guid = intentA.getExtras().getString("guid");
        }
        Scorp.getInstance().isUploading = true;

        // Sent with sendBroadcast, not LocalBroadcastManager, so listeners must register with a
        // Context to receive the states.
        final Intent intent = new Intent("scorp_video_upload");
        intent.putExtra("state", 1);
        sendBroadcast(intent);
        Scorp.getInstance().isUploading = true;
        QueueManager.getInstance("FFMPEG").execute(new Runnable() {
            @Override
            public void run() {
                // A non-null receivedSessionId means a failure broadcast arrived before this task
                // ran; only an exact match with this intent's session aborts.
                if (receivedSessionId != null) {
                    if (sessionId.equals(receivedSessionId)) {
                        // Called with a null error, so it only logs, clears the flag, unregisters
                        // the receiver and broadcasts state 5, with no dialog.
                        handleUploadError(null);

                        LocalBroadcastManager.getInstance(SendSnapVideoService.this).unregisterReceiver(sessionReceiver);
                        // One-element array so the anonymous Runnable can read an activity that is
                        // assigned after the declaration.
                        final Activity[] activity = new Activity[1];
                        ScorpApplication app = ScorpApplication.getInstance();
                        if (app != null) {
                            activity[0] = app.getCurrentActivity();
                        }
                        if (ScorpApplication.getInstance() != null && activity[0] != null) {
                            // Posted through runOnUiThread so the toast is created on the
                            // activity's UI thread. The toast is skipped when there is no current
                            // activity.
                            activity[0].runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity[0], app.getString(R.string.video_record_process_failure), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                uploadVideo();

            }
        }, "FFMPEG");

    }


    /**
     * Builds and enqueues the request, then returns at once; the outcome arrives later in the
     * listeners. The retry dialog in handleUploadError calls it again with the stored sessionId,
     * notificationId, postId and guid.
     */
    private void uploadVideo() {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Started", null);
        // Sends state 2 and sets isUploading before the request is built.
        resetUploadState();
        // The compressed file must already exist at this path; nothing here creates it.
        compressedFile = new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/compressed.mp4");

        String videoUrlPath;
        // Example: notificationId 42 gives /v110/gift_notification/42/send_snap_video/. With no
        // notificationId, postId 7 and guid abc give /v110/post/7/send_gift_snap_video/?guid=abc.
        if (notificationId != null)
            videoUrlPath = String.format(Locale.getDefault(), "/v110/gift_notification/%d/send_snap_video/", notificationId);
        else
            videoUrlPath = String.format(Locale.getDefault(), "/v110/post/%d/send_gift_snap_video/?guid=%s", postId, guid);

        SimpleMultiPartRequest volleyMultipartRequest = new SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + videoUrlPath,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // The response is cast to String because the listener is raw-typed.
                        handleUploadResponse((String) response);
                    }

                    public void handleUploadResponse(String response) {
                        // Only the success flag and the errors list of the parsed body are read.
                        GenericBooleanResponse responseData = new Gson().fromJson(response, GenericBooleanResponse.class);
                        // When success is false, only the first message of errors is shown, if
                        // any, and handleUploadError then sends state 5.
                        if (responseData.success) {
                            AnalyticsHelper.getInstance().logToDestination(SendSnapVideoService.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Success", null);
                            LogManager.getInstance().logDebug("UPLOAD", "Success " + response);
                            finishUpload();
                        } else {
                            ScorpApplication application = ScorpApplication.getInstance();
                            // The warning dialog needs a foreground activity; without one, the
                            // rejection reaches listeners only as state 5.
                            if (application != null && application.getCurrentActivity() != null && responseData.errors != null && !responseData.errors.isEmpty()) {
                                Activity activity = application.getCurrentActivity();
                                DialogManager.getInstance().showMessageDialog(R.string.warning, responseData.errors.get(0).error_message, activity);
                            }
                            handleUploadError(null);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogManager.getInstance().logDebug("UPLOAD", "failed");
                // Cleared here before handleUploadError clears it again, so the flag is already
                // false while the failure is being reported.
                Scorp.getInstance().isUploading = false;
                AnalyticsHelper.getInstance().logToDestination(SendSnapVideoService.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Failed", null);

                error.printStackTrace();
                handleUploadError(error);
            }
        });


        volleyMultipartRequest.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener() {
            @Override
            public void onProgress(long transferredBytes, long totalSize) {
                // factorPercent is a fraction, not a percent: 512 of 2048 bytes gives 0.25. A
                // totalSize of 0 gives NaN or infinity from the float division.
                LogManager.getInstance().logDebug("UPLOAD", "" + totalSize);
                float factorPercent = (float) transferredBytes / (float) totalSize;
                Intent intent1 = new Intent("scorp_video_upload");
                intent1.putExtra("progress", factorPercent);
                intent1.putExtra("state", 3);
                // One state 3 broadcast per progress callback, with the fraction in the "progress"
                // extra.
                sendBroadcast(intent1);
            }

        });

        // The server reads the file from the multipart field named "video".
        volleyMultipartRequest.addFile("video", compressedFile.getAbsolutePath());
        volleyMultipartRequest.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));


        // Every setting is applied before add(), because the queue may start the request as soon
        // as it is added.
        volleyMultipartRequest.setFixedStreamingMode(true);
        RequestQueue requestQueue = getRequestQueue(this);
        requestQueue.add(volleyMultipartRequest);
    }

    /**
     * Success path. It deletes the whole session video folder, including compressed.mp4. A failed
     * delete is only printed, so the flag reset and state 5 still happen.
     */
    private void finishUpload() {
        try {
            Utils.deleteRecursively(new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
        Scorp.getInstance().isUploading = false;
        Intent intent2 = new Intent("scorp_video_upload");
        intent2.putExtra("state", 5);
        sendBroadcast(intent2);
    }

    /**
     * State 2 marks the start of the network upload; it follows the state 1 that onHandleIntent
     * sends.
     */
    private void resetUploadState() {
        Intent intent1 = new Intent("scorp_video_upload");
        intent1.putExtra("state", 2);
        sendBroadcast(intent1);
        Scorp.getInstance().isUploading = true;
    }

    /**
     * Handles the session failure and a rejected response (error null) and network errors. With a null error or an
     * empty body, only the flag reset and the state 5 broadcast happen.
     */
    private void handleUploadError(VolleyError error) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Request_Failed", null);
        Scorp.getInstance().isUploading = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
        String result;
        if (error != null) {
            // Only an HTTP response with a body can carry the server's message. Volley failures
            // with no response, such as no connection, skip straight to state 5.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                // Decoded with the platform default charset.
                result = new String(error.networkResponse.data);
                if (!result.isEmpty()) {
                    try {
                        final Gson gson = new GsonBuilder().create();
                        JSONObject mJsonObject = new JSONObject(result);
                        // Expects a top-level "errors" array. A missing key or a body that is not
                        // JSON throws JSONException and leads to the generic warning dialog.
                        JSONArray mJsonArray = mJsonObject.getJSONArray("errors");
                        Type type = new TypeToken<ArrayList<ErrorDetailedModel>>() {
                        }.getType();
                        ArrayList<ErrorDetailedModel> errors = gson.fromJson(mJsonArray.toString(), type);
                        ScorpApplication application = ScorpApplication.getInstance();
                        if (application != null && application.getCurrentActivity() != null) {
                            Activity activity = application.getCurrentActivity();

                            // Only the first error's message is shown.
                            DialogManager.getInstance().showTextCallbackDialog(errors.get(0).error_message, activity, new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Dismissing the error dialog opens the no-connection dialog,
                                    // and its button calls uploadVideo again. That call sends
                                    // states 2 and 3 again, even though the receiver was already
                                    // unregistered above.
                                    DialogManager.getInstance().showNoConnectionDialog(ScorpApplication.getInstance().getCurrentActivity(), new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            uploadVideo();


                                        }
                                    });

                                }
                            });
                        }

                    } catch (NullPointerException | JSONException e) {
                        // A body that does not match the expected shape falls back to a generic
                        // warning, provided an activity is in the foreground.
                        e.printStackTrace();
                        ScorpApplication application = ScorpApplication.getInstance();
                        if (application != null && application.getCurrentActivity() != null) {
                            Activity activity = application.getCurrentActivity();

                            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, activity);
                        }
                    }
                }


            }
        }
        // Sent even while a dialog is still open. Success and failure both end with state 5, so
        // the state alone does not tell listeners which one happened.
        Intent intent2 = new Intent("scorp_video_upload");
        intent2.putExtra("state", 5);
        sendBroadcast(intent2);
        Scorp.getInstance().isUploading = false;
    }

}

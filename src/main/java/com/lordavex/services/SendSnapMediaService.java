/*
 * Uploads a session's compressed snap video to a conversation and reports each stage by
 * broadcasting the "sendSnapMediaService" action with a numeric state from 1 to 5. onHandleIntent
 * reads the session and conversation ids and hands a job to the "FFMPEG" queue. That job aborts if
 * sessionReceiver has recorded this session's id, and otherwise calls uploadVideo. The server
 * reply is decoded as a GenericBooleanResponse. On success, a Packet goes out in the state 4
 * broadcast and the session folder is deleted. A false success or a network error goes through
 * handleUploadError to state 5. The Scorp singleton's isUploading flag is set at the start and
 * cleared on every end path.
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.network.RequestManager;
import com.lordavex.network.responsemodels.ErrorDetailedModel;
import com.lordavex.network.responsemodels.GenericBooleanResponse;
import com.lordavex.network.responsemodels.conversation.Packet;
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

/**
 * Uploads a recorded snap video to a conversation and broadcasts the upload state.
 */
public class SendSnapMediaService extends IntentService {


    /**
     * Selects the session folder that holds compressed.mp4. It is compared with receivedSessionId
     * to abort the job.
     */
    private String sessionId;
    private String receivedSessionId;
    /**
     * Assigned only when the intent has the extra, so a later intent without it keeps the earlier
     * value. While it is null, String.format writes "null" into the URL.
     */
    private String conversationId = null;
    /**
     * Used as the action of every state broadcast this service sends.
     */
    private String broadcastAction = "sendSnapMediaService";
    /**
     * Always the session folder's /compressed.mp4, because this service has no filter step.
     */
    private File compressedVideo;
    /**
     * Static and created lazily, so later uploads and retries share one Volley queue.
     */
    private static RequestQueue requestQueue;


    public SendSnapMediaService() {
        super("SendSnapVideoService");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any intent is handled, so an error event is recorded even while the
        // job waits in the queue.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                sessionReceiver, new IntentFilter(AsyncRunnable.ERROR_EVENT_NAME));
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Start", null);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // getExtras() must be non-null here.
        sessionId = intent.getExtras().getString("session_id");

        if (intent.hasExtra("conversationId")) {
            conversationId = intent.getExtras().getString("conversationId");

        }
        // The ids are captured as finals and written back inside the job. The job therefore
        // uploads for the session it was queued with, even if a later intent overwrote the fields
        // first.
        final String jobSessionId = sessionId;
        final String jobConversationId = conversationId;
        Scorp.getInstance().isUploading = true;
        Intent mIntent = new Intent(broadcastAction);
        mIntent.putExtra("state", 1);
        sendBroadcast(mIntent);

        QueueManager.getInstance("FFMPEG").execute(new Runnable() {
            @Override
            public void run() {
                sessionId = jobSessionId;
                conversationId = jobConversationId;
                // A session id already reported on the error event ends the job with state 5 and a
                // toast, and nothing is uploaded.
                if (receivedSessionId != null && sessionId.equals(receivedSessionId)) {
                    handleUploadError(null);
                    LocalBroadcastManager.getInstance(SendSnapMediaService.this)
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
                uploadVideo();
            }
        }, "FFMPEG");
    }


    private void uploadVideo() {
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Started", null);
        notifyUploadStarted();
        compressedVideo = new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId) + "/compressed.mp4");
        // method 1 is a POST request
        SimpleMultiPartRequest multipartRequest = new SimpleMultiPartRequest(Request.Method.POST, RequestManager.ServerBaseURL + String.format(Locale.getDefault(), "/v110/conversation/%s/send_snap_video/", conversationId), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleUploadResponse((String) response);
            }

            public void handleUploadResponse(String response) {
                // The body is decoded twice: once into GenericBooleanResponse to read success and
                // errors, and again as a JSONObject to pull out the packet.
                GenericBooleanResponse apiResponse = new Gson().fromJson(response, GenericBooleanResponse.class);
                // A reply with success false carries the reason in errors. Only the first message
                // is shown, when that list is not empty.
                if (apiResponse.success) {
                    AnalyticsHelper.getInstance().logToDestination(SendSnapMediaService.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Success", null);

                    try {
                        // A success reply without a packet object still counts as success and
                        // broadcasts state 4 without the packet extra.
                        JSONObject result = new JSONObject(response);
                        Packet packet = new Gson().fromJson(result.getJSONObject("packet").toString(), Packet.class);
                        notifyUploadSucceeded(packet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyUploadSucceeded(null);
                    }
                    LogManager.getInstance().logDebug("UPLOAD", "Success " + response);

                } else {

                    ScorpApplication app = ScorpApplication.getInstance();
                    if (app != null && app.getCurrentActivity() != null && apiResponse.errors != null && !apiResponse.errors.isEmpty()) {
                        Activity activity = app.getCurrentActivity();
                        DialogManager.getInstance().showMessageDialog(R.string.warning, apiResponse.errors.get(0).error_message, activity
                        );
                    }
                    // Passing null skips the server-error parsing in handleUploadError, so only
                    // the dialog above, if shown, comes before state 5.
                    handleUploadError(null);

                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogManager.getInstance().logDebug("UPLOAD", "failed");
                Scorp.getInstance().isUploading = false;

                AnalyticsHelper.getInstance().logToDestination(SendSnapMediaService.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Upload_Failed", null);
                error.printStackTrace();
                // Unlike a false-success reply, a network error passes the VolleyError on so that
                // its response body can be shown.
                handleUploadError(error);


            }
        });

        multipartRequest.setOnProgressListener(new com.android.volley.request.MultiPartRequest.ProgressListener() {
            @Override
            public void onProgress(long mTransferredBytes, long mTotalSize) {
                LogManager.getInstance().logDebug("UPLOAD", "" + mTotalSize);
                Intent mIntent = new Intent(broadcastAction);
                // Float division; for example, 300 of 1200 bytes gives 0.25. A total of 0 gives
                // NaN or infinity rather than an exception.
                mIntent.putExtra("progress", (float) mTransferredBytes / mTotalSize);
                mIntent.putExtra("state", 3);
                sendBroadcast(mIntent);
            }
        });


        // Only the video part is sent in this request.
        multipartRequest.addFile("video", compressedVideo.getAbsolutePath());
        multipartRequest.setHeaders(RequestManager.getInstance(this).getHeaders(true, this));// Set headers
        multipartRequest.setFixedStreamingMode(true);


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(multipartRequest);
    }


    /**
     * Deletes the session folder and unregisters the receiver before the state 4 broadcast. The
     * packet extra is added only when parsing produced one.
     */
    private void notifyUploadSucceeded(Packet packet) {
        try {
            Utils.deleteRecursively(new File(Utils.getInstance().createVideoFolder(getApplicationContext(), sessionId)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(SendSnapMediaService.this)
                .unregisterReceiver(sessionReceiver);
        Scorp.getInstance().isUploading = false;
        Intent mIntent = new Intent(broadcastAction);
        mIntent.putExtra("state", 4);
        if (packet != null) {
            mIntent.putExtra("packet", packet);
        }
        sendBroadcast(mIntent);
    }

    private void notifyUploadStarted() {
        Intent mIntent = new Intent(broadcastAction);
        mIntent.putExtra("state", 2);
        sendBroadcast(mIntent);
        Scorp.getInstance().isUploading = true;
    }

    /**
     * Always ends by broadcasting state 5 and clearing isUploading. When the VolleyError has a
     * non-empty response body, the body is read as an object with an "errors" array and the first
     * error_message is shown. A body that is not JSON or has no errors array leads to the generic
     * warning dialog instead.
     */
    private void handleUploadError(VolleyError error) {
        AnalyticsHelper.getInstance().logToDestination(SendSnapMediaService.this, AnalyticsHelper.LogDestination.FIREBASE, "NRC_UService_Request_Failed", null);
        Scorp.getInstance().isUploading = false;
        LocalBroadcastManager.getInstance(SendSnapMediaService.this)
                .unregisterReceiver(sessionReceiver);
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {

            // Decodes the bytes with the platform default charset.
            String s = new String(error.networkResponse.data);
            if (!s.isEmpty()) {

                try {
                    Gson gson = new GsonBuilder().create();
                    JSONObject response = new JSONObject(s);
                    JSONArray errorsArray = response.getJSONArray("errors");
                    // The anonymous TypeToken subclass keeps the ArrayList<ErrorDetailedModel>
                    // type argument that erasure would drop, so Gson builds typed elements.
                    Type listType = new TypeToken<ArrayList<ErrorDetailedModel>>() {
                    }.getType();
                    ArrayList<ErrorDetailedModel> errorDetailedModels = gson.fromJson(errorsArray.toString(), listType);

                    ScorpApplication app = ScorpApplication.getInstance();
                    if (app != null && app.getCurrentActivity() != null) {
                        Activity activity = app.getCurrentActivity();
                        DialogManager.getInstance().showTextCallbackDialog(errorDetailedModels.get(0).error_message, activity, new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // A retry is offered only after the server's message is
                                        // dismissed, through a second dialog whose button calls
                                        // uploadVideo again with the current fields.
                                        DialogManager.getInstance().showNoConnectionDialog(ScorpApplication.getInstance().getCurrentActivity(), new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog p_dialog, @NonNull DialogAction p_which) {
                                                uploadVideo(); // Retry
                                            }
                                        });
                                    }
                                }

                        );
                    }

                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                    ScorpApplication app = ScorpApplication.getInstance();
                    if (app != null && app.getCurrentActivity() != null) {
                        Activity activity = app.getCurrentActivity();
                        DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, activity
                        );
                    }

                }
            }


        }

        Intent mIntent = new Intent(broadcastAction);
        mIntent.putExtra("state", 5);
        sendBroadcast(mIntent);
        Scorp.getInstance().isUploading = false;
    }

    /**
     * Keeps only the latest sessionID from the error event. The queued job reads it once, before
     * uploading.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got tag: " + intent.getStringExtra("TAG"));
            receivedSessionId = intent.getStringExtra("sessionID");
        }
    };

}

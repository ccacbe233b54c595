/*
 * Shows a topic loaded from the server and starts the camera from it. loadTopic parses the reply's
 * "topic" object with Gson, builds a TopicDetailFragment on the tab given by landing_tab_enum, and
 * puts it in the fragment container. The fragment calls back into startStopMotionWithTopic, which
 * stores the topic and media index in fields before checking permissions. That way
 * onRequestPermissionsResult can retry with the same values after a grant. Results from request
 * code 300 are re-sent as a broadcast.
 */
package com.lordavex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.lordavex.R;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.fragments.TopicDetailFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.PermissionHandler;
import com.lordavex.utils.Scorp;

import java.util.List;

import org.json.JSONObject;

/**
 * Topic page outside MainActivity. It loads the topic of the "topic_id" extra and shows it in a
 * TopicDetailFragment, on the tab the server names in landing_tab_enum. "topicEnumeration" and
 * the optional "f" are the topic filter and feed code of that request.
 */
public class TopicDetailActivity extends BaseActivityWithProgress {

    /**
     * Used for every getTopic request. Bundle.getInt gives 0 when the extra is absent.
     */
    private int topicId;
    private PermissionHandler permissionHandler;
    private AlertDialog warningDialog;

    /**
     * Kept so a permission grant can reopen the camera with the same topic and index.
     */
    private Topic selectedTopic;
    /**
     * -1 means no media index. It is reset to -1 once forwarded to the camera, so a later launch
     * without an index doesn't reuse it.
     */
    private int pendingTopicIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);

        topicId = getIntent().getExtras().getInt("topic_id");
        permissionHandler = new PermissionHandler(this);
        // The defaults are TOPIC_ENUM_NONE for the filter and -1 for the feed code.
        loadTopic(getIntent().getExtras().getInt("topicEnumeration", Topic.TOPIC_ENUM_NONE),
                getIntent().getExtras().getInt("f", -1));
    }

    private void loadTopic(int topicFilter, int feedCode) {
        // Both outcomes that fail end in finish(), so this screen never stays open without a feed.
        new ScorpApi().getTopic(this, topicId, topicFilter, feedCode, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The "topic" object is turned back into a string for Gson. Any JSON or Gson
                    // error, including a missing landing_tab_enum, goes to the catch below.
                    Topic topic = new GsonBuilder().create().fromJson(jsonObject.getJSONObject("topic").toString(), Topic.class);
                    TopicDetailFragment fragment = TopicDetailFragment.newInstance(topic, TopicDetailActivity.this);
                    fragment.selectTab(jsonObject.getInt("landing_tab_enum"));
                    FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);

                    Navigator.getInstance().replaceFragment(TopicDetailActivity.this, fragment, fragmentContainer,
                            Navigator.FragmentAnimation.FADE_OUT, false);
                } catch (Exception e) {
                    Toast.makeText(TopicDetailActivity.this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void GenericResponseFailed() {
                Toast.makeText(TopicDetailActivity.this, R.string.error_warning, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Same gate as MainActivity's: missing permissions are requested, an upload in progress shows
     * a warning, and otherwise the camera starts with the topic and, once, the index under "f".
     */
    public void startStopMotionWithTopic(Topic topic, int mediaIndex) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "START_STOP_MOTION_ACTIVITY WITH TOPIC", this);
        // Stored before the checks, because a permission request ends this call and the retry
        // reads these fields.
        pendingTopicIndex = mediaIndex;
        selectedTopic = topic;

        List<String> missingPermissions = permissionHandler.getMissingPermissions();

        // Permissions are checked before the upload flag. The upload warning shows only once every
        // permission is held.
        if (missingPermissions.size() > 0) {
            requestCameraPermission(missingPermissions);
        } else if (Scorp.getInstance().isUploading) {
            showWarningDialog(getString(R.string.video_wait_upload_warning));
        } else {
            Intent recorder = new Intent(this, StopMotionActivityWithCameraSwitch.class);

            if (topic != null) {
                recorder.putExtra("topic_json", topic);
                // Still set after a permission round trip, because the index is reset only on the
                // path that starts the camera.
                if (pendingTopicIndex != -1) {
                    recorder.putExtra("f", pendingTopicIndex);
                    pendingTopicIndex = -1;
                }
            }

            startActivity(recorder);
        }
    }

    private void requestCameraPermission(final List<String> permissions) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "REQUEST_CAMERA_PERMISSION", this);
        DialogInterface.OnClickListener request = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 0 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(TopicDetailActivity.this,
                        permissions.toArray(new String[permissions.size()]), 0);
            }
        };
        // The camera rationale takes priority over the microphone one. Either dialog's confirm
        // button makes the same request for every missing permission. With no rationale due, the
        // request is made at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            permissionHandler.createWarningDialog(getString(R.string.permission_camera_warning))
                    .setPositiveButton(getString(R.string.confirm), request).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            permissionHandler.createWarningDialog(getString(R.string.permission_microphone_warning))
                    .setPositiveButton(getString(R.string.confirm), request).show();
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON_REQUEST_CAMERA_PERMISSION_RESULT", this);
        if (requestCode == 0) {
            // A grant re-enters startStopMotionWithTopic, which checks permissions and the upload
            // flag again before starting the camera.
            if (ExternalSoundFeedActivity.allGranted(grantResults)) {
                startStopMotionWithTopic(selectedTopic, pendingTopicIndex);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                permissionHandler.createWarningDialogWithCancel(getString(R.string.permission_camera_not_show_warning))
                        .setPositiveButton(getString(R.string.permission_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }).show();
            }
        }
    }

    public void showWarningDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The button only closes the dialog. Because the dialog can't be cancelled, this button is
        // the way to dismiss it.
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(message).setTitle(getString(R.string.warning));

        // Only one warning is shown at a time; a call made while one is visible is dropped.
        if (warningDialog == null || !warningDialog.isShowing()) {
            warningDialog = builder.create();
            warningDialog.setCancelable(false);
            warningDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 300 of the post screen is forwarded as a "video_activity_return" broadcast, which
        // the feed pages use to catch up with the posts watched there.
        if (requestCode == 300) {
            // If data or its extras are missing, the exception is caught and no broadcast is sent.
            try {
                Intent returnIntent = new Intent("video_activity_return");
                returnIntent.putExtras(data.getExtras());
                sendBroadcast(returnIntent);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String getCrashlyticsName() {
        return "TOPIC_DETAIL_ACTIVITY";
    }
}

package com.lordavex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} that fetches the GCM token and registers it with the server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // This name is used for the service's worker thread.
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any failure, including building the JSON, marks the token as not sent. This method never
        // sets the flag to true.
        try {
            String TAG = "RegIntentService";
            // The lock is the interned literal "RegIntentService", so it is shared with any code
            // synchronizing on that same string.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "Token received");
                sendTokenToServer(token);
            }
        } catch (Exception e) {
            LogManager.getInstance().logException("RegIntentService", "Failed to complete token refresh", e);
            // Mark the token as not sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent whether registration succeeded or failed, so listeners must not treat it as
        // success.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the device token together with the region info to the server.
     */
    private void sendTokenToServer(String token) throws JSONException {
        // Region info is sent as a nested JSON object under "lc". If it cannot be parsed,
        // JSONException reaches the caller, which marks the token unsent.
        JSONObject jsonParams = new JSONObject();

        jsonParams.put("device_token", token);
        jsonParams.put("lc", new JSONObject(Utils.getRegionInfo(false)));

        // Send the device token to the server
        new ScorpApi().registerDevice(this, null, jsonParams);
    }
}

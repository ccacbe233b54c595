package com.lordavex.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts a new token registration whenever the InstanceID token is refreshed.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Delegates to RegistrationIntentService, which fetches and uploads the new token on its
     * worker thread.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated Instance ID token and send it to the server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}

// Stand-in for Google Instance ID: com.google.android.gms.iid.InstanceID (not served). There is no
// push service: getToken hands out a token made on the device, kept in the app's preferences like
// an installation's instance id, so that the code's registration with the app server can run.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = "local-" + UUID.randomUUID();
            preferences.edit().putString("token", token).apply();
        }
        Log.d("InstanceID", "getToken " + scope + ": local token, no push service in this build");
        return token;
    }
}

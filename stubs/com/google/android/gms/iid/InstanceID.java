// Stand-in for Google Instance ID: com.google.android.gms.iid.InstanceID (not served). There is no
// push service, so getToken always fails with an IOException.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class InstanceID {
    private static InstanceID instance;

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        Log.d("InstanceID", "getToken " + scope + ": no push service in this build");
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}

// Stand-in for Appsee: com.appsee.Appsee (not served). Records nothing; calls are only logged.
package com.appsee;

import android.util.Log;

public class Appsee {
    public static void start(String apiKey) {
        Log.d("Appsee", "start: no session recording in this build");
    }

    public static void setUserId(String userId) {
        Log.d("Appsee", "setUserId " + userId);
    }
}

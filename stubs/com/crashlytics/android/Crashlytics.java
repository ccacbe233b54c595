// Stand-in for Crashlytics: com.crashlytics.android.Crashlytics (not served). Reports nothing;
// each call goes to the Android log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "setUserName " + name);
    }
}

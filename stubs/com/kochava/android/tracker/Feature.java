// Stand-in for the Kochava tracker SDK: com.kochava.android.tracker.Feature (not served). Sends
// nothing; events and identity links are only logged.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Feature {
    private static final String TAG = "Kochava";

    public static class INPUTITEMS {
        public static final String KOCHAVA_APP_ID = "kochava_app_id";
    }

    public Feature(Context context, Map<String, Object> startParams) {
        Log.d(TAG, "tracker for " + startParams.get(INPUTITEMS.KOCHAVA_APP_ID));
    }

    public void event(String eventName, String eventData) {
        Log.d(TAG, "event " + eventName + " " + eventData);
    }

    public void linkIdentity(Map<String, String> identityLink) {
        Log.d(TAG, "linkIdentity " + identityLink);
    }
}

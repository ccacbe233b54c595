// Stand-in for Crashlytics Answers: com.crashlytics.android.answers.Answers (not served). Sends
// nothing; each event is only logged.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, "logPurchase " + event);
    }

    public void logSearch(SearchEvent event) {
        Log.d(TAG, "logSearch " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, "logSignUp " + event);
    }
}

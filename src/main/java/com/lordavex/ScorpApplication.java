package com.lordavex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.lordavex.utils.AnalyticsHelper;

/**
 * The application. getInstance is null until onCreate has run. getCurrentActivity is the activity
 * in the foreground: set when an activity resumes and cleared when it pauses, so it is null while
 * no screen of the app is shown.
 */
public class ScorpApplication extends Application {

    private static ScorpApplication instance;
    private Activity currentActivity;

    public static ScorpApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Another activity may already have resumed; only the paused one is cleared.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        FacebookSdk.sdkInitialize(getApplicationContext());
        AnalyticsHelper.getInstance().startAppsee(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }
}

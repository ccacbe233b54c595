/*
 * Base for the app's activities: each lifecycle callback writes a log entry tagged with the
 * subclass's getCrashlyticsName(), the action bar is hidden on creation, and recreation from saved
 * state restarts the application instead of restoring it.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON CREATE", this);

        // getSupportActionBar() returns null when there is no support action bar, so the resulting
        // exception falls back to the framework action bar; failures there are ignored.
        try {
            getSupportActionBar().hide();
        } catch (Exception e){
            try {
                getActionBar().hide();
            } catch (Exception ex){}
        }

        // A non-null bundle means the system is recreating this activity, which is handled by
        // restarting the app.
        if (savedInstanceState != null) {
            LogManager.getInstance().logCrash(getCrashlyticsName(), "savedInstanceState STATE NOT NULL", this);
            Navigator.getInstance().restartApplication(this);
        }
    }

    public abstract String getCrashlyticsName();

    @Override
    protected void onResume() {
        super.onResume();

        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON RESUME", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON DESTROY", this);
        boolean sessionExpired = Scorp.getInstance().signUpLoggingActive;
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogManager.getInstance().logCrash(getCrashlyticsName(), "ON PAUSE", this);
    }
}

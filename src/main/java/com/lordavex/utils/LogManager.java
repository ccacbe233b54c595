/*
 * Singleton that sends log messages to Android logcat and to the Crashlytics log, catching any
 * exception thrown while logging so callers never see one. Logcat output from logDebug and
 * logException is gated by TestConfigurations.isLoggingEnabled(), while Crashlytics entries are
 * written regardless of that flag.
 */
package com.lordavex.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class LogManager {

    private static LogManager ourInstance = new LogManager();

    public static LogManager getInstance() {
        return ourInstance;
    }

    private LogManager() {
    }

    public void logDebug(String tag, String msg)
    {
        try
        {
            if (TestConfigurations.isLoggingEnabled())
                Log.d(tag, msg);

            // Written even when logcat output is off, as the tag and message joined by one space.
            Crashlytics.log(tag + " " + msg);
        }
        catch (Exception e)
        {

        }
    }

    public void logCrash(String tag, String msg, Context context)
    {
        try
        {
            Log.d("CRASH_LOG", tag + " " + msg);
            Crashlytics.log(1, tag, msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void logException(String tag, String msg, Exception exception)
    {
        try
        {
            if (TestConfigurations.isLoggingEnabled())
                Log.d(tag, msg, exception);
        }
        catch (Exception e)
        {

        }
    }

}

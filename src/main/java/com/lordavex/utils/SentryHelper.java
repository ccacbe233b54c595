/*
 * Sends events to Sentry tagged with the device model, user id, sign-up state, scope and a session
 * id. The single instance is created eagerly, and its constructor generates the session id once,
 * so every report from one process shares it. report then maps the LogType to a Sentry level and a
 * Type tag before capturing the event.
 */
package com.lordavex.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.joshdholtz.sentry.Sentry;

public class SentryHelper {
    private static SentryHelper ourInstance = new SentryHelper();
    public String sessionId;


    public static SentryHelper getInstance() {
        return ourInstance;
    }

    private SentryHelper() {
        if (sessionId == null) {
            sessionId = Utils.randomLetters(10);
        }

    }




    /**
     * Message, exception and command are optional. The user_name tag is added only when a profile
     * is loaded. Any exception thrown while building or capturing the event is caught and printed,
     * so reporting never passes an error to the caller.
     */
    public void report(Context context, LogType type, @Nullable String message, @Nullable Exception exception, String taggedScope, @Nullable String command) {
        try {
            Sentry.SentryEventBuilder sentry_event = new Sentry.SentryEventBuilder()
                    .addTag("Device Model", Utils.getDeviceName())
                    .addTag("user_id", "" + Scorp.getInstance().getSavedUserId(context))
                    .addTag("from_sign_up", Scorp.getInstance().signUpLoggingActive ? "1" : "0")
                    .addTag("Scope", taggedScope)
                    .addTag("session_id",sessionId)

                    .setTimestamp(System.currentTimeMillis());


        // getProfile is called twice here; the second call must also return a profile with a user
        // for the tag.
        if (Scorp.getInstance().getProfile(context) != null)
            sentry_event.addTag("user_name",Scorp.getInstance().getProfile(context).user.username);

        if (message != null)
            sentry_event.setMessage(message);
        if (exception != null)
            sentry_event.setException(exception);

        switch (type) {
            case TYPE_FFMPEG:
                sentry_event.setLevel(Sentry.SentryEventLevel.WARNING);
                sentry_event.addTag("Type", "FFMPEG");
                sentry_event.addExtra("ffmpeg_command", command);
                break;
            // TYPE_FFMPEG_TEST sets no level and no Type tag, so the event keeps the builder's
            // defaults.
            case TYPE_FFMPEG_TEST:
                break;
            case TYPE_WARNING:
                sentry_event.setLevel(Sentry.SentryEventLevel.WARNING);
                sentry_event.addTag("Type", "WARNING");
                break;
            case TYPE_INFO:
                sentry_event.setLevel(Sentry.SentryEventLevel.INFO);
                sentry_event.addTag("Type", "INFO");
                break;
            case TYPE_EXCEPTION:
                sentry_event.setLevel(Sentry.SentryEventLevel.ERROR);
                sentry_event.addTag("Type", "EXCEPTION");
                break;
            case TYPE_FRAME:
                sentry_event.setLevel(Sentry.SentryEventLevel.WARNING);
                sentry_event.addTag("Type", "TYPE_FRAME");
                break;
        }

        // Level, tags and extras must all be set before this point, since the finished builder is
        // handed to the Sentry client here.
        Sentry.captureEvent(sentry_event);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public enum LogType {
        TYPE_FFMPEG,
        TYPE_EXCEPTION,
        TYPE_INFO,
        TYPE_WARNING,
        TYPE_FFMPEG_TEST,
        TYPE_FRAME
    }


}

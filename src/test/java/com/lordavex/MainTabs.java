package com.lordavex;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the discover, topic, search and notification tests: other users' posts made on
 * the server, the main screen opened from the launcher, and taps on what a user sees.
 */
class MainTabs {

    /** Another user's phone posts a video on a topic; returns the post id. */
    static int post(AppDriver app, String token, String topic) throws Exception {
        String body = "--b0undary\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n0000ftypmp42 video\r\n--b0undary--\r\n";
        JsonObject create = new JsonObject();
        create.addProperty("filename", app.call("POST", "/v1/post/upload/", token, body).get("filename").getAsString());
        create.addProperty("topic_title", topic);
        return app.call("POST", "/v1/post/create/", token, create.toString()).getAsJsonObject("post").get("id").getAsInt();
    }

    /** A logged-in user who skipped the topic categories; returns the token. */
    static String user(AppDriver app, String name) throws Exception {
        String token = app.logIn(name).get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        return token;
    }

    /**
     * Opens the app from the launcher and stays on the main screen: the post that the home feed
     * plays by itself is left unopened.
     */
    static ActivityController<MainActivity> launch(AppDriver app) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app.current = controller.get();
        app.settle();
        started(app);
        return controller;
    }

    /** Enters the screen of this intent and stays on it (what it starts in turn is not entered). */
    @SuppressWarnings("unchecked")
    static android.app.Activity enter(AppDriver app, Intent intent) throws Exception {
        Class<? extends android.app.Activity> type =
                (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        app.current = Robolectric.buildActivity(type, intent).setup().get();
        app.settle();
        started(app);
        return app.current;
    }

    /** The activities started since the last call, in order (they are not entered). */
    static List<Intent> started(AppDriver app) {
        List<Intent> out = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.add(next);
        }
        return out;
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets the clock run past a typing pause (the search waits for one). */
    static void pause(AppDriver app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle();
    }

    /** The shown view with this text on the current screen, or null. */
    static View find(AppDriver app, String text) {
        return find(app.current.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text; a tab or a list row takes the tap when the text itself does not. */
    static void tap(AppDriver app, String text) {
        View view = find(app, text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on screen: " + app.texts());
        }
        while (!view.isClickable() && !(view.getParent() instanceof ListView)
                && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        app.settle();
    }

    /** The texts shown inside one view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

package com.lordavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordavex.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps that the messaging tests share: accounts that talk to each other, taps on texts, time. */
public final class Chats {

    private Chats() {
    }

    /** A logged-in user who has already answered the welcome's category and anonymous questions. */
    public static JsonObject settledUser(AppDriver app, String name) throws Exception {
        JsonObject user = app.logIn(name);
        String token = user.get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        app.call("POST", "/v110/user/privacy/chat/anonymous_message/?f=1", token, "{\"privacy\":\"open\"}");
        return user;
    }

    public static String token(JsonObject user) {
        return user.get("token").getAsString();
    }

    public static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /** Another user's phone opens a conversation with userId and writes text into it; returns its id. */
    public static String write(AppDriver app, JsonObject from, int userId, boolean anonymous, String text) throws Exception {
        String cid = app.call("POST", "/v110/user/" + userId + "/conversation/" + (anonymous ? "?through=1" : ""),
                token(from), "{}").getAsJsonObject("conversation").get("id").getAsString();
        if (text != null) {
            app.call("POST", "/v110/conversation/" + cid + "/send_message/", token(from), "{\"text\":\"" + text + "\"}");
        }
        return cid;
    }

    /** Another user's phone uploads a file into a conversation (kind: send_picture, send_snap_picture, send_snap_video). */
    public static JsonObject upload(AppDriver app, JsonObject from, String cid, String kind, String field, byte[] bytes)
            throws Exception {
        String boundary = "chatsboundary";
        HttpURLConnection connection = (HttpURLConnection) new URL(app.server.baseUrl() + "/v110/conversation/" + cid
                + "/" + kind + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Token " + token(from));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + field
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** The conversation's packets as the given user's phone reads them. */
    public static String packets(AppDriver app, JsonObject user, String cid) throws Exception {
        return app.call("GET", "/v110/conversation/" + cid + "/packets/", token(user), null).get("packets").toString();
    }

    /** Starts the app from the launcher and taps the bottom tab. */
    public static MainActivity openTab(AppDriver app, int tab) {
        MainActivity main = (MainActivity) app.launch();
        main.bottomNavigation.getViewAtPosition(tab).performClick();
        app.settle();
        return main;
    }

    /** Lets time pass on the main looper (delayed posts, polling), then settles the network. */
    public static void pass(AppDriver app, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        app.settle();
    }

    /** Lets time pass until background work (a service, ffmpeg) has brought the condition about. */
    public static void waitFor(AppDriver app, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            pass(app, 100);
        }
        assertTrue(condition.call());
    }

    /** Taps the shown view that reads text (or its nearest clickable parent) on the current screen. */
    public static void tap(AppDriver app, String text) {
        View view = find(app.current.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + app.current + ": " + app.texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        app.settle();
    }

    /** The texts shown inside one view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The shown view that reads text, the topmost (last drawn) one when several do. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
    }

    /** Opens the screen that parent started for a result, as Android would. */
    public static Activity openForResult(AppDriver app, Activity parent) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).getNextStartedActivity(); // the same start, as the plain list holds it
        Activity child = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
        requests.put(child, started);
        app.current = child;
        app.settle();
        return child;
    }

    /** Hands the result of a finished child screen back to its parent, which shows again. */
    public static void returnResult(AppDriver app, Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(requests.remove(child).intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        app.current = parent;
        app.settle();
    }

    private static final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Confirms the alert dialog on screen with its positive button. */
    public static void confirm(AppDriver app) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }
}

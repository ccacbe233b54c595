package com.lordavex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.activities.MainActivity;
import com.lordavex.network.RequestManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordavex.utils.Scorp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, a rule of each test (@Rule public final AppDriver app = new AppDriver()): runs the app
 * as Android would against the API server stand-in. Before each test it starts the server and points
 * RequestManager.ServerBaseURL at it, and stops it after; it launches activities, lets the main looper
 * and the network settle, and follows the activities that the app starts.
 */
public class AppDriver extends ExternalResource {

    public ApiServer server;
    public Activity current;

    @Override
    protected void before() throws Exception {
        server = ApiServer.start(0);
        RequestManager.ServerBaseURL = server.baseUrl();
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        server.stop();
    }

    /** Makes an account on the server, as another user of the app would; returns its token and user_id. */
    public JsonObject signUp(String username) throws Exception {
        String grant = call("POST", "/v104/access_grant/", null, "{}").get("access_grant").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("email", username + "@example.com");
        body.addProperty("password", "secret1");
        body.addProperty("first_name", username);
        body.addProperty("access_grant", grant);
        return call("POST", "/v104/signup/", null, body.toString());
    }

    /** Makes an account and stores it in the app as the logged-in user. */
    public JsonObject logIn(String username) throws Exception {
        JsonObject user = signUp(username);
        Scorp.getInstance().setToken(RuntimeEnvironment.getApplication(), user.get("token").getAsString());
        Scorp.getInstance().setSavedUserId(RuntimeEnvironment.getApplication(), user.get("user_id").getAsInt());
        return user;
    }

    /** A request to the server from outside the app (another user's phone, or a check of its state). */
    public JsonObject call(String method, String path, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The launcher intent, as the home screen sends it. */
    public Activity launch() {
        return start(launcher());
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public Activity start(Intent intent) {
        open(intent, true);
        return current;
    }

    /**
     * Opens the screen of this intent and keeps its controller; what the screen starts in turn (the topic
     * categories, the post that the home feed plays by itself...) is entered only if enter is true.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> open(Intent intent, boolean enter) {
        ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(activityClass(intent), intent).setup();
        current = controller.get();
        opened.add(controller);
        settle();
        if (enter) {
            follow();
        } else {
            started();
        }
        return controller;
    }

    /** Starts, one after another, the activities that the current one started. */
    public Activity follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (current != null && (next = shadowOf(current).getNextStartedActivity()) != null)) {
            if (next.getComponent() == null) {
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next), next).setup();
            opened.add(controller);
            current = controller.get();
            settle();
        }
        return current;
    }

    /** Idles the main looper until the network has been quiet for a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (busy || server.busy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts that a user sees on the current screen. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), out);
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

    /** Writes what the current screen shows as a PNG (needs @GraphicsMode(NATIVE)). */
    public void screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another user's phone buys 1000 coins (a validated and consumed store purchase) and sends a gift on a post. */
    public JsonObject sendGift(String token, int postId, int giftId) throws Exception {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("token", "{\"purchaseToken\":\"t" + System.nanoTime() + "\",\"productId\":\"coins_1000\"}");
        purchase.addProperty("product_id", 3);
        purchase.addProperty("developer_payload", "payload");
        call("POST", "/v110/inapp_purchase/android/validate/", token, purchase.toString());
        call("POST", "/v110/inapp_purchase/android/consume/", token, purchase.toString());
        return call("POST", "/v110/post/" + postId + "/send_gift/", token, "{\"gift_id\": " + giftId + "}");
    }

    /** Starts, one after another, the app's services that were started (as Android would), then settles. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(next.getComponent().getClassName()), next)
                        .create().startCommand(0, 1);
                settle();
            }
        }
    }

    /** Goes back from the current screen, which has finished, to the one that started it for a result, handing it the result. */
    public void finishTo(Activity caller) {
        Activity done = current;
        if (!done.isFinishing()) {
            throw new AssertionError(done + " is still open");
        }
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        current = caller;
        settle();
    }

    /** Posts a video (with a thumbnail) on a topic as the owner of the token would: upload, then create; returns the post. */
    public JsonObject post(String token, String topicTitle, Integer audioId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("filename", upload("/v1/post/upload/", token,
                "video", "v.mp4", "video/mp4", ("video of " + topicTitle).getBytes(StandardCharsets.UTF_8),
                "thumbnail", "t.jpg", "image/jpeg", new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2}).get("filename").getAsString());
        body.addProperty("topic_title", topicTitle);
        if (audioId != null) {
            body.addProperty("external_audio_id", audioId);
        }
        return call("POST", "/v1/post/create/", token, body.toString()).getAsJsonObject("post");
    }

    /** Sends files as multipart/form-data, as the app's uploads do: for each file its field, file name, type and bytes. */
    public JsonObject upload(String path, String token, Object... files) throws Exception {
        String boundary = "driver" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Token " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < files.length; i += 4) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + files[i] + "\"; filename=\""
                        + files[i + 1] + "\"\r\nContent-Type: " + files[i + 2] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write((byte[]) files[i + 3]);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The shown view whose text is the given one (a button, a menu item, a list row...), the topmost when
     * several are; the list on the screen is scrolled down to it if need be.
     */
    public View viewWithText(String text) {
        View root = current.getWindow().getDecorView();
        View found = find(root, text);
        RecyclerView list = found == null ? shown(root, RecyclerView.class) : null;
        for (int position = 0; found == null && list != null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            settle();
            found = find(root, text);
        }
        if (found == null) {
            throw new AssertionError("No view shows \"" + text + "\" in " + texts());
        }
        return found;
    }

    /** Lets time pass on the main looper (delayed work: image loads, animations), then settles. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * Facebook's own sign-in cannot be had here. Answers the SDK's sign-in screen, which the current
     * screen has started, as the SDK does when the person signs in: its result carries an access
     * token for the Facebook account named by fbToken.
     */
    public void facebookSignIn(String fbToken) throws Exception {
        Intent signIn;
        do {
            signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (signIn != null && !"com.facebook.FacebookActivity".equals(signIn.getComponent().getClassName()));
        if (signIn == null) {
            throw new AssertionError("the Facebook sign-in was not started");
        }
        Object request = signIn.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        com.facebook.AccessToken token = new com.facebook.AccessToken(fbToken, com.facebook.FacebookSdk.getApplicationId(),
                "fb" + fbToken, java.util.Arrays.asList("public_profile", "email", "user_friends"), null, null, null, null, null);
        java.lang.reflect.Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), com.facebook.AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(current).receiveResult(signIn, Activity.RESULT_OK, data);
        settle();
        follow();
    }

    /** The texts a user sees inside one part of the screen (a list, a page...). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Presses Back on the current screen; if it closes, the screen under it comes back. */
    public Activity back() {
        current.onBackPressed();
        settle();
        return resumeUnder();
    }

    /** Closes the screens that finished on top and resumes the one under them (it runs onResume again). */
    public Activity resumeUnder() {
        boolean closed = false;
        while (opened.size() > 1 && opened.get(opened.size() - 1).get().isFinishing()) {
            opened.remove(opened.size() - 1).pause().stop().destroy();
            closed = true;
        }
        if (closed) {
            current = opened.get(opened.size() - 1).pause().resume().get();
            settle();
        }
        return current;
    }

    /** Clicks what shows the text (or the tab, list row... around it that takes the click), then settles. */
    public void tap(String text) {
        click(viewWithText(text));
    }

    /** Clicks what shows the text inside root (a dialog, a menu), or what around it takes the click. */
    public void tapIn(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("No view shows \"" + text + "\" in " + texts(root));
        }
        click(found);
    }

    private void click(View view) {
        while (!view.isClickable() && !(view.getParent() instanceof ListView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        settle();
    }

    /** The shown view under root whose text is the given one, the topmost (last drawn) one when several are; or null. */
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

    /** The first shown view under root that matches (the hidden pages of other tabs are left out), or null. */
    public static View shown(View view, Predicate<View> match) {
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view of the class under root, or null. */
    public static <T extends View> T shown(View root, Class<T> type) {
        return type.cast(shown(root, type::isInstance));
    }

    /** Taps a view the user can see, then settles. */
    public void tap(View view) {
        if (view == null || !view.isShown()) {
            throw new AssertionError(view + " is not shown on " + current);
        }
        view.performClick();
        settle();
    }

    /** Taps the first shown view with this id on the current screen. */
    public void tap(int id) {
        tap(shown(current.getWindow().getDecorView(), view -> view.getId() == id));
    }

    /** Types into the field with this id as a keyboard does, one character at a time at its cursor, then settles. */
    public void type(int id, String text) {
        EditText field = current.findViewById(id);
        field.requestFocus();
        for (char c : text.toCharArray()) {
            int at = field.getSelectionStart() < 0 ? field.getText().length() : field.getSelectionStart();
            field.getText().insert(at, String.valueOf(c));
        }
        settle();
    }

    /** Makes an account, stores it in the app as the logged-in user, and skips the topic categories the first start asks for. */
    public JsonObject settledUser(String username) throws Exception {
        JsonObject user = logIn(username);
        call("POST", "/v110/topic_categories/skip/", user.get("token").getAsString(), "{}");
        return user;
    }

    /** Opens the app from the launcher on its main screen; see open for enter. */
    public ActivityController<MainActivity> launchMain(boolean enter) {
        return open(launcher(), enter);
    }

    /** A link opened on the phone, as Android hands it to the main screen. */
    public Activity openLink(String url) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The activities started since the last call, in order (they are not entered). */
    public List<Intent> started() {
        List<Intent> out = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.add(next);
        }
        return out;
    }

    /** Lets the app run on (its clock too, 100 ms a round) until the condition holds, for at most 30 s. */
    public void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there");
            }
            pass(100);
        }
    }

    /** What the server stand-in keeps, some of which no endpoint shows. */
    public static Object kept(Object from, String... path) throws Exception {
        for (String name : path) {
            Field field = from.getClass().getDeclaredField(name);
            field.setAccessible(true);
            from = field.get(from);
        }
        return from;
    }

    /** The user allows the camera, the microphone and the storage. */
    public static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The message of the dialog on screen, or null when none shows. */
    public String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? ((MaterialDialog) dialog).getContentView().getText().toString() : null;
    }

    /** Presses a button of the alert dialog on screen, then settles. */
    public void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }
}

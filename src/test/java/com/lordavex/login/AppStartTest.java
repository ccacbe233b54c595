package com.lordavex.login;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordavex.R;
import com.lordavex.activities.LoginActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.utils.Scorp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1 the start and its app links, A13 the restart after process death. */
public class AppStartTest extends LoginTestBase {

    private static final List<String> TABS = Arrays.asList("Home", "Messages", "Discover", "Notifications", "Profile");

    @Test
    public void launcherOpensTheClassicLoginWhenTheClientVariablesSaySo() {
        storeFlowAClientVariables();
        app.launch();
        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivity);
        assertTrue(app.texts().toString(), shows("Log in or sign up with email"));
    }

    @Test
    public void storedUserColdStartLoadsWelcomeAndShowsTheTabsWithTheHomeFeed() throws Exception {
        JsonObject user = app.logIn("alice");
        app.call("POST", "/v110/topic_categories/skip/", user.get("token").getAsString(), "{}");
        launchMain();
        assertTrue(screen().getClass().getName(), screen() instanceof MainActivity);
        // the feed's sections are those of the welcome's feed settings
        assertTrue(app.texts().toString(), app.texts().containsAll(TABS));
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Following", "Public", "Featured")));
        assertEquals(user.get("user_id").getAsInt(), Scorp.getInstance().getWelcomeResponse(screen()).user_id);
        assertEquals(1, Scorp.getInstance().getClientVariables(screen()).signup_mode);
    }

    @Test
    public void storedUserWhoseSessionEndedIsSentToLogin() throws Exception {
        JsonObject user = app.logIn("bert");
        app.call("POST", "/v1/logout/", user.get("token").getAsString(), "{}");
        app.launch();
        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivityType1);
        assertNull(Scorp.getInstance().getCurrentUser(screen()));
    }

    @Test
    public void appLinksOpenTheirScreens() throws Exception {
        JsonObject owner = app.signUp("hank");
        JsonObject post = post(owner.get("token").getAsString(), "Dogs");
        int postId = post.get("id").getAsInt(), topicId = post.getAsJsonObject("topic").get("id").getAsInt();
        app.logIn("ivy");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = launchMain();
        click(R.id.topicCategorySkip);
        app.finishTo(main.get());

        open(main, "feed/following");
        TabLayout feedTabs = (TabLayout) main.get().findViewById(R.id.tabs);
        assertEquals("Following", feedTabs.getTabAt(feedTabs.getSelectedTabPosition()).getText());
        open(main, "feed/featured");
        assertEquals("Featured", feedTabs.getTabAt(feedTabs.getSelectedTabPosition()).getText());

        assertEquals("DiscoverFragment", open(main, "discover/headlines").get(0));
        assertEquals("MessageThreadsFragment", open(main, "conversation/inbox").get(0));
        assertEquals("NotificationsFragment", open(main, "me/notifications").get(0));
        assertEquals("TopicDetailFragment", open(main, "headline/" + topicId + "/recent").get(0));
        assertTrue(app.texts().toString(), shows("Dogs"));
        assertEquals("ExternalSoundFeedFragment", open(main, "audio/1/popular").get(0));
        assertTrue(app.texts().toString(), shows("Morning Walk"));

        assertTrue(open(main, "s/" + postId).contains("PostActivity"));
        assertEquals(postId, Scorp.getInstance().videoPosts.posts.get(0).id);
        assertTrue(open(main, "s/" + postId + "/x").contains("ReactionsActivity"));
        assertTrue(open(main, "record").contains("StopMotionActivityWithCameraSwitch"));
        assertTrue(open(main, "record?tid=" + topicId).contains("StopMotionActivityWithCameraSwitch"));
        assertEquals(topicId, main.get().selectedTopic.id);
    }

    @Test
    public void screenRecreatedAfterProcessDeathRestartsTheAppAtTheTabs() throws Exception {
        app.logIn("jill");
        ActivityController<MainActivity> main = launchMain();
        assertTrue(screen() instanceof TopicCategorySelectionActivity);
        click(R.id.topicCategorySkip);
        app.finishTo(main.get());
        main.get().bottomNavigation.setCurrentItem(4);
        app.settle();
        click(R.id.btnSettings);
        assertTrue(screen() instanceof SettingsActivity);

        Bundle state = new Bundle();
        Robolectric.buildActivity(SettingsActivity.class).setup().saveInstanceState(state);
        ActivityController<SettingsActivity> recreated = Robolectric.buildActivity(SettingsActivity.class).setup(state);
        app.current = recreated.get();
        app.settle();
        app.follow();
        assertTrue(recreated.get().isFinishing());
        assertTrue(screen().getClass().getName(), screen() instanceof MainActivity);
        assertFalse(recreated.get() == screen());
        assertTrue(app.texts().toString(), app.texts().containsAll(TABS));
    }

    /** Hands MainActivity a link as Android does while it runs; returns what shows and what started. */
    private List<String> open(ActivityController<MainActivity> main, String link) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/" + link)));
        app.settle();
        List<String> out = new ArrayList<>();
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                out.add(fragment.getClass().getSimpleName());
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.add(started.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return out;
    }

    /** Another user posts a video: the upload, then the post. */
    private JsonObject post(String token, String topic) throws Exception {
        String boundary = "b" + System.nanoTime();
        HttpURLConnection upload = (HttpURLConnection) new URL(app.server.baseUrl() + "/v1/post/upload/").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Authorization", "Token " + token);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\n\r\n"
                    + "video\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        String filename = JsonParser.parseString(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("filename").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("filename", filename);
        body.addProperty("topic_title", topic);
        return app.call("POST", "/v1/post/create/", token, body.toString()).getAsJsonObject("post");
    }
}

/*
 * These Robolectric tests drive the app through AppDriver to check how it starts and how it
 * handles links. They cover where a cold launch lands for a stored, expired or absent session, and
 * how view links sent to a running MainActivity select feed tabs, show fragments and start
 * activities. They also check how a SettingsActivity rebuilt from saved state hands the user back
 * to the tabs. Each test first creates users or posts on the server through the driver, then
 * launches and inspects app.current and app.texts(). The open helper feeds a new intent, calls
 * app.settle(), and reports visible fragments followed by started activities.
 */
package com.lordavex.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.R;
import com.lordavex.activities.LoginActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.utils.Scorp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A1 the start and its app links, A13 the restart after process death. */
public class AppStartTest extends LoginTestBase {

    /**
     * Labels expected on the main screen. They are only checked with containsAll, so their order
     * is never asserted, though index 4 (Profile) matches the setCurrentItem(4) calls.
     */
    private static final List<String> TABS = Arrays.asList("Home", "Messages", "Discover", "Notifications", "Profile");

    @Test
    public void launcherOpensTheClassicLoginWhenTheClientVariablesSaySo() {
        // This must run before launch so that the saved signup_mode of 0 is already there when the
        // start reads it; without it the app lands on LoginActivityType1, as in the session-ended
        // test.
        storeFlowAClientVariables();
        app.launch();
        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivity);
        assertTrue(app.texts().toString(), shows("Log in or sign up with email"));
    }

    @Test
    public void storedUserColdStartLoadsWelcomeAndShowsTheTabsWithTheHomeFeed() throws Exception {
        // The returned JSON carries the server's user_id, which is compared below with the welcome
        // response the app saved.
        JsonObject user = app.settledUser("alice");
        app.launchMain(true);
        assertTrue(screen().getClass().getName(), screen() instanceof MainActivity);
        // the feed's sections are those of the welcome's feed settings
        assertTrue(app.texts().toString(), app.texts().containsAll(TABS));
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Following", "Public", "Featured")));
        assertEquals(user.get("user_id").getAsInt(), Scorp.getInstance().getWelcomeResponse(screen()).user_id);
        // This test stores no client variables, so the signup_mode of 1 seen here is the value
        // saved during this start.
        assertEquals(1, Scorp.getInstance().getClientVariables(screen()).signup_mode);
    }

    @Test
    public void storedUserWhoseSessionEndedIsSentToLogin() throws Exception {
        JsonObject user = app.logIn("bert");
        // The server session is ended while the app still holds the stored user, so the launch has
        // to find it invalid and clear the current user.
        app.call("POST", "/v1/logout/", user.get("token").getAsString(), "{}");
        app.launch();
        assertTrue(screen().getClass().getName(), screen() instanceof LoginActivityType1);
        assertNull(Scorp.getInstance().getCurrentUser(screen()));
    }

    @Test
    public void appLinksOpenTheirScreens() throws Exception {
        JsonObject owner = app.signUp("hank");
        JsonObject post = app.post(owner.get("token").getAsString(), "Dogs", null);
        // Both ids come from the server's answer; topicId is reused in the headline link, the
        // record link and the selectedTopic check.
        int postId = post.get("id").getAsInt(), topicId = post.getAsJsonObject("topic").get("id").getAsInt();
        app.logIn("ivy");
        // The camera permission is granted before launch so that the record links at the end can
        // start the recording screen.
        AppDriver.grantCamera();
        ActivityController<MainActivity> main = app.launchMain(true);
        // A freshly logged-in user first meets the topic category screen, so it is skipped and
        // finishTo returns to the running MainActivity before any link is sent.
        click(R.id.topicCategorySkip);
        app.finishTo(main.get());
        app.follow();

        // Feed links do not change screen; they move the selection of the feed's TabLayout, so the
        // selected tab's text is what is checked.
        open(main, "feed/following");
        TabLayout feedTabs = (TabLayout) main.get().findViewById(R.id.tabs);
        assertEquals("Following", feedTabs.getTabAt(feedTabs.getSelectedTabPosition()).getText());
        open(main, "feed/featured");
        assertEquals("Featured", feedTabs.getTabAt(feedTabs.getSelectedTabPosition()).getText());

        // open lists visible fragments before started activities, so get(0) is the fragment shown
        // for the linked section.
        assertEquals("DiscoverFragment", open(main, "discover/headlines").get(0));
        assertEquals("MessageThreadsFragment", open(main, "conversation/inbox").get(0));
        assertEquals("NotificationsFragment", open(main, "me/notifications").get(0));
        assertEquals("TopicDetailFragment", open(main, "headline/" + topicId + "/recent").get(0));
        assertTrue(app.texts().toString(), shows("Dogs"));
        assertEquals("ExternalSoundFeedFragment", open(main, "audio/1/popular").get(0));
        assertTrue(app.texts().toString(), shows("Morning Walk"));

        // Links to activities add their simple class names after the visible fragments, so
        // contains is used rather than get(0).
        assertTrue(open(main, "s/" + postId).contains("PostActivity"));
        assertEquals(postId, Scorp.getInstance().videoPosts.posts.get(0).id);
        assertTrue(open(main, "s/" + postId + "/x").contains("ReactionsActivity"));
        assertTrue(open(main, "record").contains("StopMotionActivityWithCameraSwitch"));
        // The tid query carries the topic id, which MainActivity keeps as selectedTopic.
        assertTrue(open(main, "record?tid=" + topicId).contains("StopMotionActivityWithCameraSwitch"));
        assertEquals(topicId, main.get().selectedTopic.id);
    }

    @Test
    public void linkToAFeedTabThatTheSettingsLackOpensTheFeed() throws Exception {
        ((JsonObject) AppDriver.kept(app.server, "store", "data")).getAsJsonObject("welcome_settings").getAsJsonObject("feed_settings")
                .getAsJsonArray("feeds").remove(2); // no Featured tab
        // The user is settled only after the feeds array is edited, so the welcome the app loads
        // already lacks the third feed.
        app.settledUser("kim");
        app.openLink("https://videoapp.example/feed/featured");
        assertTrue(screen().getClass().getName(), screen() instanceof MainActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(TABS) && shows("Following") && !shows("Featured"));
    }

    @Test
    public void screenRecreatedAfterProcessDeathRestartsTheAppAtTheTabs() throws Exception {
        app.logIn("jill");
        ActivityController<MainActivity> main = app.launchMain(true);
        // Right after log-in, MainActivity's launch first leads to topic category selection.
        assertTrue(screen() instanceof TopicCategorySelectionActivity);
        click(R.id.topicCategorySkip);
        app.finishTo(main.get());
        app.follow();
        // Item 4 is the fifth tab, Profile, which holds the settings button.
        main.get().bottomNavigation.setCurrentItem(4);
        app.settle();
        click(R.id.btnSettings);
        assertTrue(screen() instanceof SettingsActivity);

        // The first controller only fills the Bundle; a second SettingsActivity is then set up
        // from it, as happens after the process is killed, and app.current is set by hand because
        // the driver did not start it.
        Bundle state = new Bundle();
        Robolectric.buildActivity(SettingsActivity.class).setup().saveInstanceState(state);
        ActivityController<SettingsActivity> recreated = Robolectric.buildActivity(SettingsActivity.class).setup(state);
        app.current = recreated.get();
        app.settle();
        app.follow();
        // The rebuilt settings screen finishes itself, and a different MainActivity instance
        // becomes current.
        assertTrue(recreated.get().isFinishing());
        assertTrue(screen().getClass().getName(), screen() instanceof MainActivity);
        assertFalse(recreated.get() == screen());
        assertTrue(app.texts().toString(), app.texts().containsAll(TABS));
    }

    /** Hands MainActivity a link as Android does while it runs; returns what shows and what started. */
    private List<String> open(ActivityController<MainActivity> main, String link) {
        // The path is appended to the same host the app links use, and newIntent delivers it to
        // the running activity rather than creating a new one.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/" + link)));
        app.settle();
        List<String> out = new ArrayList<>();
        // Only visible fragments are reported, so fragments of tabs that are not shown are left
        // out.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                out.add(fragment.getClass().getSimpleName());
            }
        }
        for (Intent started : app.started()) {
            // The greedy pattern removes everything up to the last dot, e.g.
            // "com.lordavex.activities.PostActivity" becomes "PostActivity".
            out.add(started.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return out;
    }
}

package com.lordavex;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.lordavex.activities.GenericFragmentActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.Scorp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Rule
    public final AppDriver app = new AppDriver();

    private RecyclerView list(MainActivity main) {
        return Screen.page((ViewPager) main.findViewById(R.id.fragmentContainer)).findViewById(R.id.recyclerView);
    }

    /** The topics of the posts a feed list holds, read row by row as the list is scrolled through. */
    private List<String> topics(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.settle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            View header = row == null ? null : row.itemView.findViewById(R.id.txHeader);
            if (header != null) out.add(((TextView) header).getText().toString());
        }
        return out;
    }

    /** B1: the tabs of the welcome settings; follow from the suggested strip, pull to refresh, page on. */
    @Test
    public void homeFeedTabsRefreshAndPaging() throws Exception {
        JsonObject bob = app.signUp("bob");
        String bobToken = bob.get("token").getAsString();
        List<String> expected = new ArrayList<>();
        int oldest = app.post(bobToken, "topic0", null).get("id").getAsInt();
        expected.add("topic0");
        for (int i = 1; i < 12; i++) {
            app.post(bobToken, "topic" + i, null);
            expected.add(0, "topic" + i);
        }
        String token = app.settledUser("alice").get("token").getAsString();
        MainActivity main = (MainActivity) app.launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Following", tabs.getTabAt(0).getText());
        assertEquals("Public", tabs.getTabAt(1).getText());
        assertEquals("Featured", tabs.getTabAt(2).getText());

        // following no one, the following tab offers bob; following him there, then pulling, brings his posts
        assertTrue(app.texts().toString(), app.texts().contains("You are not following anyone yet. Here are some people to follow."));
        assertTrue(app.texts().contains("@bob"));
        app.tap("Follow");
        assertTrue(app.call("GET", "/v110/user/" + bob.get("user_id") + "/", token, null).get("followed").getAsBoolean());
        assertFalse(app.texts().contains("@bob"));
        RecyclerView list = list(main);
        assertTrue(topics(list).isEmpty());
        Screen.pull(app, (SwipeRefreshLayout) list.getParent());
        list = list(main);
        assertEquals(expected, topics(list)); // the first page of ten, then the rest as the list nears its end

        // the public tab pages on through the same newest-first feed, while a like puts the oldest post first in others
        app.call("POST", "/v1/post/" + oldest + "/like/", token, "{}");
        app.tap("Public");
        assertEquals(expected, topics(list(main)));
    }

    /** B1: with native ads on, the feed keeps a slot for one after five rows; the ad stand-in loads none, so it stays empty. */
    @Test
    public void nativeAdSlotStaysEmpty() throws Exception {
        String bob = app.signUp("bob").get("token").getAsString();
        for (int i = 0; i < 7; i++) app.post(bob, "topic" + i, null);
        String token = app.settledUser("alice").get("token").getAsString();
        MainActivity main = (MainActivity) app.launch();
        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(main);
        welcome.settings.extra_options.ads.native_ads_feed_open = 1;
        Scorp.getInstance().saveWelcomeResponse(welcome, main);
        app.tap("Public");
        RecyclerView list = list(main);
        assertEquals(7, topics(list).size());
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(5);
        app.settle();
        View slot = list.findViewHolderForAdapterPosition(5).itemView;
        assertEquals(View.GONE, slot.findViewById(R.id.fb_native_ad_container).getVisibility());
    }

    /** B1: the card menu of an own post, shown on the own profile's posts, deletes it. */
    @Test
    public void ownPostIsDeletedFromItsCardMenu() throws Exception {
        JsonObject alice = app.settledUser("alice");
        String token = alice.get("token").getAsString();
        app.post(token, "cats", null);
        app.launchMain(false);
        app.tap("Profile");
        assertTrue(app.texts().toString(), app.texts().contains("cats"));
        app.tap(R.id.btnMoreOptions);
        app.tap("Delete");
        assertFalse(app.texts().toString(), app.texts().contains("cats"));
        assertEquals(0, app.call("GET", "/v110/user/" + alice.get("user_id") + "/posts/", token, null).getAsJsonArray("posts").size());
    }

    /** B16: the v2 feed screen, started with its extras, warns first and lists the /v2/feed/ posts. */
    @Test
    public void v2FeedScreenWarnsAndShowsItsFeed() throws Exception {
        String bob = app.signUp("bob").get("token").getAsString();
        int old = app.post(bob, "topic0", null).get("id").getAsInt();
        app.post(bob, "topic1", null);
        String token = app.logIn("alice").get("token").getAsString();
        app.call("POST", "/v1/post/" + old + "/like/", token, "{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericFragmentActivity.class)
                .putExtra("FeedFragment", true).putExtra("warning", "Mind the new feed");
        app.start(intent);
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Mind the new feed", warning.getContentView().getText().toString());
        RecyclerView list = app.current.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("topic0", "topic1"), topics(list));
        assertTrue(shadowOf(app.current).peekNextStartedActivity() == null);

        // its button lets the first post play full screen
        warning.getActionButton(DialogAction.NEGATIVE).performClick();
        app.settle();
        assertTrue(app.follow() instanceof PostActivity);
        assertTrue(app.texts().toString(), app.texts().contains("topic0"));
    }
}

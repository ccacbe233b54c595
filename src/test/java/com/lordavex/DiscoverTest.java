/*
 * Drives the Discover tab and the topic page against the test server behind AppDriver: bob and
 * carol post through the API, alice opens the app, and the tests read rows, item counts and icon
 * drawables off the lists. Paging is checked by the adapter count, which is one header row plus
 * the topics loaded so far, ten to a page: 21, then 26 for 25 topics. The topic page's Hot,
 * Trending and New tabs are checked by the owner of their first post, and its record button by the
 * intent it starts. A server address that refuses connections, set on RequestManager.ServerBaseURL
 * and then restored, simulates a dropped connection.
 */
package com.lordavex;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavex.activities.MainActivity;
import com.lordavex.activities.TopicDetailActivity;
import com.lordavex.adapters.likers.TopicViewHolder;
import com.lordavex.cache.TopicsDatabaseHelper;
import com.lordavex.network.RequestManager;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.network.responsemodels.Topic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B5 Discover and B6 the topic page. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Returns the resource id of the drawable the row's topic background was created from, read
     * through Robolectric's drawable shadow; the row must be laid out, since
     * findViewHolderForAdapterPosition gives null for a position that is not bound.
     */
    private static int icon(RecyclerView list, int position) {
        TopicViewHolder row = (TopicViewHolder) list.findViewHolderForAdapterPosition(position);
        return shadowOf(row.topicLayout.getBackground()).getCreatedFromResId();
    }

    @Test
    public void discoverPagesPopularTopicsAndRemembersTheOnesOpened() throws Exception {
        app.settledUser("alice");
        String bob = app.signUp("bob").get("token").getAsString();
        for (int i = 1; i <= 25; i++) {
            app.post(bob, "Topic " + i, null);
        }
        // A second post on Topic 7 gives it two posts against one for every other topic, so it
        // sorts first and its page says 2 posts.
        app.post(bob, "Topic 7", null);
        ActivityController<MainActivity> main = app.launchMain(false);
        app.tap("Discover");

        RecyclerView list = app.current.findViewById(R.id.lstDiscover);
        List<String> texts = app.texts();
        assertEquals(texts.toString(), "Topic 7", texts.get(texts.indexOf("#") + 1)); // the busiest topic first
        assertEquals(21, list.getAdapter().getItemCount()); // two pages of 10 under the header: the end showed
        // Position 0 is the header, so position 1 is the first topic, Topic 7; its icon is active
        // before any visit.
        assertEquals(R.drawable.bg_discover_icon_active, icon(list, 1));
        list.scrollToPosition(20);
        app.settle();
        // 26 is the header plus all 25 topics.
        assertEquals(26, list.getAdapter().getItemCount()); // the last page when scrolled to the end

        list.scrollToPosition(0);
        app.settle();
        app.tap("Topic 7");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Topic 7", "2 posts", "Hot", "Trending", "New")));
        // Opening a topic stores it in the local topics database: the one with id 7 is there,
        // while id 1, never opened, is not.
        assertNotNull(new TopicsDatabaseHelper(app.current).loadTopic(7));
        assertNull(new TopicsDatabaseHelper(app.current).loadTopic(1));

        app.current.onBackPressed();
        app.settle();
        assertEquals(R.drawable.bg_discover_icon_passive, icon(list, 1)); // seen: nothing new
        assertEquals(R.drawable.bg_discover_icon_active, icon(list, 2));

        Thread.sleep(1100); // a later second than the one the app keeps
        app.post(bob, "Topic 7", null);
        main.pause().resume(); // the user comes back to the app
        app.settle();
        list = app.current.findViewById(R.id.lstDiscover);
        // After the resume the list is looked up again, and Topic 7 still leads at position 1.
        assertEquals("Topic 7", ((TopicViewHolder) list.findViewHolderForAdapterPosition(1)).topicName.getText().toString());
        assertEquals(R.drawable.bg_discover_icon_active, icon(list, 1)); // a new post since the visit
    }

    @Test
    public void aPageOfTopicsThatFailedToLoadIsAskedForAgain() throws Exception {
        app.settledUser("alice");
        String bob = app.signUp("bob").get("token").getAsString();
        for (int i = 1; i <= 25; i++) {
            app.post(bob, "Topic " + i, null);
        }
        app.launchMain(false);
        app.tap("Discover");
        RecyclerView list = app.current.findViewById(R.id.lstDiscover);
        assertEquals(21, list.getAdapter().getItemCount());
        // Port 1 on the loopback address refuses connections, so the request for the third page
        // fails and the count stays at 21.
        RequestManager.ServerBaseURL = "http://127.0.0.1:1/api"; // the connection drops
        list.scrollToPosition(20);
        app.settle();
        assertEquals(21, list.getAdapter().getItemCount());
        RequestManager.ServerBaseURL = app.server.baseUrl(); // and comes back
        // Scrolling back to the top and down again makes the list ask for the failed page once
        // more; with the real address back it loads, giving 26.
        list.scrollToPosition(0);
        app.settle();
        list.scrollToPosition(20);
        app.settle();
        assertEquals(26, list.getAdapter().getItemCount());
    }

    @Test
    public void topicPageShowsHotTrendingAndNewAndRecordsWithTheTopic() throws Exception {
        app.settledUser("alice");
        String bob = app.signUp("bob").get("token").getAsString();
        String carol = app.signUp("carol").get("token").getAsString();
        // bob posts on Sunset first and carol second, then carol likes bob's post: Hot and
        // Trending are expected to lead with bob's liked post, and New with carol's newer one.
        int liked = app.post(bob, "Sunset", null).get("id").getAsInt();
        app.post(carol, "Sunset", null);
        app.call("POST", "/v1/post/" + liked + "/like/", carol, "{}");
        app.launchMain(false);
        app.tap("Discover");
        app.tap("Sunset");
        app.started(); // the first post plays by itself; the page stays behind it

        assertEquals("bob", firstOwner("Hot"));
        assertEquals("carol", firstOwner("New"));
        assertEquals("bob", firstOwner("Trending"));

        // Camera permission is granted before tapping record; the started intent must name the
        // recorder activity and carry the topic as a Parcelable under topic_json.
        AppDriver.grantCamera();
        app.tap("Record a video on this topic");
        List<Intent> started = app.started();
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), started.get(0).getComponent().getClassName());
        Topic topic = started.get(0).getParcelableExtra("topic_json");
        assertEquals("Sunset", topic.title);
    }

    /** Selects a tab of the topic page; the owner of the first post on its page. */
    private String firstOwner(String tab) {
        app.tap(tab);
        app.started();
        // The topic page's pager is the shown ViewPager whose adapter holds three pages, one per
        // tab; Screen.page gives the page it currently shows.
        ViewPager pager = (ViewPager) AppDriver.shown(app.current.getWindow().getDecorView(), view -> view instanceof ViewPager
                && ((ViewPager) view).getAdapter() != null && ((ViewPager) view).getAdapter().getCount() == 3);
        RecyclerView feed = Screen.page(pager).findViewById(R.id.recyclerView);
        View row = feed.findViewHolderForAdapterPosition(2).itemView; // under the header and the (empty) suggestions
        // Returns the first text in the row that equals one of the two owner names, or null when
        // the row shows neither.
        for (String text : AppDriver.texts(row)) {
            if (text.equals("bob") || text.equals("carol")) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void topicPageOnItsOwnScreenRecordsWithTheTopicAndClosesOnAnUnknownTopic() throws Exception {
        app.settledUser("alice");
        String bob = app.signUp("bob").get("token").getAsString();
        // The topic id is read back from the server's record of the post, through its nested topic
        // object.
        int topicId = app.call("GET", "/v110/post/?p=" + app.post(bob, "Rain", null).get("id"), bob, null)
                .getAsJsonObject("post").getAsJsonObject("topic").get("id").getAsInt();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("topicEnumeration", 2);
        app.open(intent, false);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Rain", "1 posts", "bob")));
        AppDriver.grantCamera();
        app.tap("Record a video on this topic");
        Intent recorder = app.started().get(0);
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), recorder.getComponent().getClassName());
        assertEquals(topicId, ((Topic) recorder.getParcelableExtra("topic_json")).id);

        // The same intent is reused with an id 100 past the one topic created here, which the
        // server does not know: the screen finishes and shows a non-empty toast.
        intent.putExtra("topic_id", topicId + 100);
        app.open(intent, false);
        assertTrue(app.current.isFinishing());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }
}

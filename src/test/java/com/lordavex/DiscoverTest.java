package com.lordavex;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.activities.MainActivity;
import com.lordavex.activities.TopicDetailActivity;
import com.lordavex.adapters.likers.TopicViewHolder;
import com.lordavex.cache.TopicsDatabaseHelper;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.network.responsemodels.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.lordavex.MainTabs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B5 Discover and B6 the topic page. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static int icon(RecyclerView list, int position) {
        TopicViewHolder row = (TopicViewHolder) list.findViewHolderForAdapterPosition(position);
        return shadowOf(row.topicLayout.getBackground()).getCreatedFromResId();
    }

    @Test
    public void discoverPagesPopularTopicsAndRemembersTheOnesOpened() throws Exception {
        MainTabs.user(app, "alice");
        String bob = app.signUp("bob").get("token").getAsString();
        for (int i = 1; i <= 25; i++) {
            MainTabs.post(app, bob, "Topic " + i);
        }
        MainTabs.post(app, bob, "Topic 7");
        ActivityController<MainActivity> main = MainTabs.launch(app);
        tap(app, "Discover");

        RecyclerView list = app.current.findViewById(R.id.lstDiscover);
        List<String> texts = app.texts();
        assertEquals(texts.toString(), "Topic 7", texts.get(texts.indexOf("#") + 1)); // the busiest topic first
        assertEquals(21, list.getAdapter().getItemCount()); // two pages of 10 under the header: the end showed
        assertEquals(R.drawable.bg_discover_icon_active, icon(list, 1));
        list.scrollToPosition(20);
        app.settle();
        assertEquals(26, list.getAdapter().getItemCount()); // the last page when scrolled to the end

        list.scrollToPosition(0);
        app.settle();
        tap(app, "Topic 7");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Topic 7", "2 posts", "Hot", "Trending", "New")));
        assertNotNull(new TopicsDatabaseHelper(app.current).loadTopic(7));
        assertNull(new TopicsDatabaseHelper(app.current).loadTopic(1));

        app.current.onBackPressed();
        app.settle();
        assertEquals(R.drawable.bg_discover_icon_passive, icon(list, 1)); // seen: nothing new
        assertEquals(R.drawable.bg_discover_icon_active, icon(list, 2));

        Thread.sleep(1100); // a later second than the one the app keeps
        MainTabs.post(app, bob, "Topic 7");
        main.pause().resume(); // the user comes back to the app
        app.settle();
        list = app.current.findViewById(R.id.lstDiscover);
        assertEquals("Topic 7", ((TopicViewHolder) list.findViewHolderForAdapterPosition(1)).topicName.getText().toString());
        assertEquals(R.drawable.bg_discover_icon_active, icon(list, 1)); // a new post since the visit
    }

    @Test
    public void topicPageShowsHotTrendingAndNewAndRecordsWithTheTopic() throws Exception {
        MainTabs.user(app, "alice");
        String bob = app.signUp("bob").get("token").getAsString();
        String carol = app.signUp("carol").get("token").getAsString();
        int liked = MainTabs.post(app, bob, "Sunset");
        MainTabs.post(app, carol, "Sunset");
        app.call("POST", "/v1/post/" + liked + "/like/", carol, "{}");
        MainTabs.launch(app);
        tap(app, "Discover");
        tap(app, "Sunset");
        MainTabs.started(app); // the first post plays by itself; the page stays behind it

        assertEquals("bob", firstOwner("Hot"));
        assertEquals("carol", firstOwner("New"));
        assertEquals("bob", firstOwner("Trending"));

        MainTabs.grantCamera();
        tap(app, "Record a video on this topic");
        List<Intent> started = MainTabs.started(app);
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), started.get(0).getComponent().getClassName());
        Topic topic = started.get(0).getParcelableExtra("topic_json");
        assertEquals("Sunset", topic.title);
    }

    /** Selects a tab of the topic page; the owner of the first post on its page. */
    private String firstOwner(String tab) {
        tap(app, tab);
        MainTabs.started(app);
        ViewPager pager = findPager(app.current.getWindow().getDecorView());
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        View page = adapter.getItem(pager.getCurrentItem()).getView();
        RecyclerView feed = page.findViewById(R.id.recyclerView);
        View row = feed.findViewHolderForAdapterPosition(2).itemView; // under the header and the (empty) suggestions
        for (String text : MainTabs.texts(row)) {
            if (text.equals("bob") || text.equals("carol")) {
                return text;
            }
        }
        return null;
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager && view.isShown()
                && ((ViewPager) view).getAdapter() != null
                && ((ViewPager) view).getAdapter().getCount() == 3) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void topicPageOnItsOwnScreenRecordsWithTheTopicAndClosesOnAnUnknownTopic() throws Exception {
        MainTabs.user(app, "alice");
        String bob = app.signUp("bob").get("token").getAsString();
        int topicId = app.call("GET", "/v110/post/?p=" + MainTabs.post(app, bob, "Rain"), bob, null)
                .getAsJsonObject("post").getAsJsonObject("topic").get("id").getAsInt();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("topicEnumeration", 2);
        MainTabs.enter(app, intent);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Rain", "1 posts", "bob")));
        MainTabs.grantCamera();
        tap(app, "Record a video on this topic");
        Intent recorder = MainTabs.started(app).get(0);
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), recorder.getComponent().getClassName());
        assertEquals(topicId, ((Topic) recorder.getParcelableExtra("topic_json")).id);

        intent.putExtra("topic_id", topicId + 100);
        MainTabs.enter(app, intent);
        assertTrue(app.current.isFinishing());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }
}

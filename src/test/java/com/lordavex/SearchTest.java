package com.lordavex;

import android.content.Intent;
import android.widget.EditText;

import com.lordavex.activities.ProfileActivity;
import com.lordavex.activities.TopicDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.lordavex.MainTabs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B7 search people and topics, from the Discover toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private EditText openSearch() {
        MainTabs.launch(app);
        tap(app, "Discover");
        tap(app, "Search");
        return app.current.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    @Test
    public void searchFindsPeopleAndTopicsOnTheServerAndOpensThem() throws Exception {
        MainTabs.user(app, "alice");
        String bob = app.signUp("bobby").get("token").getAsString();
        int bobId = app.call("GET", "/v1/user/search/?q=bobby", bob, null).getAsJsonArray("users")
                .get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt();
        MainTabs.post(app, bob, "Sunset beach");
        EditText query = openSearch();

        query.setText("bobby");
        MainTabs.pause(app);
        tap(app, "@bobby\nbobby ");
        List<Intent> started = MainTabs.started(app);
        assertEquals(ProfileActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(bobId, started.get(0).getIntExtra("user_id", 0));

        tap(app, "Topics");
        query.setText("sunset");
        MainTabs.pause(app);
        assertTrue(app.texts().toString(), app.texts().contains("1 posts"));
        tap(app, "Sunset beach");
        Intent topic = MainTabs.started(app).get(0);
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        MainTabs.enter(app, topic);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Sunset beach", "Hot", "Trending", "New", "bobby")));
    }

    @Test
    public void aShortQueryShowsTheIntroAndSendsNothingAndNoMatchSaysSo() throws Exception {
        MainTabs.user(app, "alice");
        app.signUp("bob");
        EditText query = openSearch();

        query.setText("bo"); // the server would find @bob
        MainTabs.pause(app);
        assertTrue(app.texts().toString(), app.texts().contains("Search for people by name or username."));
        assertFalse(app.texts().toString(), app.texts().contains("@bob\nbob "));

        query.setText("nobody here");
        MainTabs.pause(app);
        assertTrue(app.texts().toString(), app.texts().contains("No results found."));

        query.setText("");
        MainTabs.pause(app);
        assertTrue(app.texts().toString(), app.texts().contains("Search for people by name or username."));
        assertFalse(app.texts().contains("No results found."));
    }
}

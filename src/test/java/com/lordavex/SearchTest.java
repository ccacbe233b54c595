/*
 * Drives search from the Discover tab against the test server. The first test seeds a second
 * account and a post by it, then checks that a people query opens that user's profile with the id
 * the server reports, and that a topic query shows the post count and opens the topic screen. The
 * second test checks that a two-letter query only shows the intro text, that an unmatched query
 * shows the empty message, and that clearing the field brings the intro back. After each edit, 600
 * ms of clock pass so the search has run before the screen is read.
 */
package com.lordavex;

import android.content.Intent;
import android.widget.EditText;

import com.lordavex.activities.ProfileActivity;
import com.lordavex.activities.TopicDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B7 search people and topics, from the Discover toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Returns the text field inside the toolbar's SearchView, found by the support library's id
     * for it, so tests can type straight into it.
     */
    private EditText openSearch() {
        app.launchMain(false);
        app.tap("Discover");
        app.tap("Search");
        return app.current.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    @Test
    public void searchFindsPeopleAndTopicsOnTheServerAndOpensThem() throws Exception {
        app.settledUser("alice");
        String bob = app.signUp("bobby").get("token").getAsString();
        // The id is taken from the server's own search, as the first hit for the new username, so
        // the profile intent can be checked against a real id.
        int bobId = app.call("GET", "/v1/user/search/?q=bobby", bob, null).getAsJsonArray("users")
                .get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt();
        app.post(bob, "Sunset beach", null);
        EditText query = openSearch();

        query.setText("bobby");
        app.pass(600);
        // Rows are tapped by their full text, here the handle line and the name line of the user's
        // result row.
        app.tap("@bobby\nbobby ");
        List<Intent> started = app.started();
        assertEquals(ProfileActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(bobId, started.get(0).getIntExtra("user_id", 0));

        // Switching to the Topics tab reuses the same query field.
        app.tap("Topics");
        query.setText("sunset");
        app.pass(600);
        // The count comes from the single post made before the search opened.
        assertTrue(app.texts().toString(), app.texts().contains("1 posts"));
        app.tap("Sunset beach");
        Intent topic = app.started().get(0);
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        app.open(topic, false);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Sunset beach", "Hot", "Trending", "New", "bobby")));
    }

    @Test
    public void aShortQueryShowsTheIntroAndSendsNothingAndNoMatchSaysSo() throws Exception {
        app.settledUser("alice");
        app.signUp("bob");
        EditText query = openSearch();

        query.setText("bo"); // the server would find @bob
        app.pass(600);
        assertTrue(app.texts().toString(), app.texts().contains("Search for people by name or username."));
        // Although the server would match the two-letter query, no user row may appear.
        assertFalse(app.texts().toString(), app.texts().contains("@bob\nbob "));

        query.setText("nobody here");
        app.pass(600);
        assertTrue(app.texts().toString(), app.texts().contains("No results found."));

        // An empty query must also drop the no-results message left by the previous search.
        query.setText("");
        app.pass(600);
        assertTrue(app.texts().toString(), app.texts().contains("Search for people by name or username."));
        assertFalse(app.texts().contains("No results found."));
    }
}

/*
 * Drives a profile's followers and followings screens against the AppDriver server. Accounts and
 * follow links are made through API calls before launch, so each list has known contents. After
 * each tap, the test reads the server's followed flag back. rowOf climbs from a name's text to its
 * list row so that the row's follow icon can be clicked. The second test checks that scrolling a
 * twelve-entry followers list to its end loads the rest.
 */
package com.lordavex;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lordavex.activities.FollowerActivity;
import com.lordavex.activities.FollowingsActivity;
import com.lordavex.activities.ProfileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B10: the followers and followings lists of a profile, and following from them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FollowListTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** The list row that shows the user name. */
    private View rowOf(String username) {
        // Precondition: the name must sit inside a RecyclerView row. The climb stops only at the
        // view whose parent is the list, which is the item view holding imgFollow.
        View view = app.viewWithText(username);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Asks the server, as the token's user, whether that user follows userId. The profile endpoint
     * reports this in its followed field.
     */
    private boolean follows(String token, int userId) throws Exception {
        return app.call("GET", "/v110/user/" + userId + "/", token, null).get("followed").getAsBoolean();
    }

    @Test
    public void followersAndFollowingsListsFollowUnfollowAndOpenProfiles() throws Exception {
        JsonObject bob = app.signUp("bob");
        JsonObject carol = app.signUp("carol");
        int bobId = bob.get("user_id").getAsInt(), carolId = carol.get("user_id").getAsInt();
        JsonObject alice = app.settledUser("alice");
        String token = alice.get("token").getAsString();
        int aliceId = alice.get("user_id").getAsInt();
        // bob and carol follow alice, and alice follows carol. So alice's followers are bob and
        // carol, and her followings start as carol alone.
        app.call("POST", "/v1/user/" + aliceId + "/follow/", bob.get("token").getAsString(), "{}");
        app.call("POST", "/v1/user/" + aliceId + "/follow/", carol.get("token").getAsString(), "{}");
        app.call("POST", "/v1/user/" + carolId + "/follow/", token, "{}");
        app.launch();
        app.tap("Profile");

        app.tap("Followers");
        app.follow();
        assertTrue(app.current instanceof FollowerActivity);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Followers") && texts.contains("bob") && texts.contains("carol"));
        // The icon toggles. bob was not followed, so this click follows him; carol was followed,
        // so the next click unfollows her.
        rowOf("bob").findViewById(R.id.imgFollow).performClick();
        app.settle();
        rowOf("carol").findViewById(R.id.imgFollow).performClick();
        app.settle();
        assertTrue(follows(token, bobId));
        assertFalse(follows(token, carolId));

        app.back();
        app.tap("Following");
        app.follow();
        assertTrue(app.current instanceof FollowingsActivity);
        texts = app.texts();
        // After the two toggles, the followings hold bob and no longer carol.
        assertTrue(texts.toString(), texts.contains("bob") && !texts.contains("carol"));
        rowOf("bob").findViewById(R.id.imgFollow).performClick();
        app.settle();
        assertFalse(follows(token, bobId));

        // bob's row stays listed after the unfollow, and tapping his name opens his profile.
        app.tap("bob");
        app.follow();
        assertTrue(app.current instanceof ProfileActivity);
        assertTrue(app.texts().contains("@bob"));
    }

    @Test
    public void aLongFollowersListLoadsItsNextPageWhenScrolled() throws Exception {
        int aliceId = app.settledUser("alice").get("user_id").getAsInt();
        for (int i = 1; i <= 12; i++) {
            // Twelve fans follow alice, fan1 first and fan12 last; fan12 is expected on screen
            // before any scroll.
            app.call("POST", "/v1/user/" + aliceId + "/follow/", app.signUp("fan" + i).get("token").getAsString(), "{}");
        }
        app.launch();
        app.tap("Profile");
        app.tap("Followers");
        app.follow();

        RecyclerView list = (RecyclerView) app.current.findViewById(R.id.recyclerView);
        assertTrue(app.texts().contains("fan12"));
        // The scroll to the last item is expected to load the next page. settle lets that load and
        // the rebinding finish before fan1 is looked for.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.settle();
        List<String> texts = app.texts();
        assertEquals(13, list.getAdapter().getItemCount()); // the header and both pages
        assertTrue(texts.toString(), texts.contains("fan1"));
    }
}

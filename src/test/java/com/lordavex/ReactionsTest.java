/*
 * Checks the reactions screen that a feed card opens. Each test seeds bob's post and other users
 * through the API, logs alice in and launches the main feed. It taps the card's comments or like
 * count and then acts on ReactionsActivity. It covers writing a comment with a mention picked from
 * the people search, deleting and reporting comments, following a liker, and a comment field
 * closed by the owner's privacy setting. The results are checked on the server through comments as
 * well as on screen.
 */
package com.lordavex;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordavex.activities.ReactionsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReactionsTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Returns the comments as the viewer with that token sees them, so the server's state can be
     * read per user.
     */
    private JsonArray comments(String token, int post) throws Exception {
        return app.call("GET", "/v110/post/" + post + "/comments/", token, null).getAsJsonArray("comments");
    }

    /** B4 from a feed card: read the comments, write one mentioning a user from the list, delete it, report another. */
    @Test
    public void commentsAreReadWrittenWithMentionDeletedAndReported() throws Exception {
        JsonObject bob = app.signUp("bob");
        int song = app.post(bob.get("token").getAsString(), "songs", null).get("id").getAsInt();
        JsonObject carol = app.signUp("carol");
        // Carol's comment is seeded so the list already holds someone else's comment before alice
        // writes hers.
        app.call("POST", "/v1/post/" + song + "/comment/create/", carol.get("token").getAsString(), "{\"content\":\"lovely tune\"}");
        String token = app.settledUser("alice").get("token").getAsString();
        app.call("POST", "/v1/user/" + bob.get("user_id") + "/follow/", token, "{}");
        app.launchMain(false);
        app.tap("See the comments");
        assertTrue(app.follow() instanceof ReactionsActivity);
        assertTrue(app.texts().toString(), app.texts().contains("carol lovely tune"));

        // one letter cannot be sent; a name typed after @ is picked from the people found
        EditText input = app.current.findViewById(R.id.etComment);
        Button send = app.current.findViewById(R.id.btnSend);
        app.type(R.id.etComment, " n ");
        assertFalse(send.isEnabled());
        // Clears the field so the next typing does not append to the one-letter text.
        input.setText("");
        app.type(R.id.etComment, "nice one @ca");
        // Advances the main looper's clock by 600 ms so that a search posted with a delay after
        // typing can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle();
        ListView people = app.current.findViewById(R.id.lstUserSearch);
        assertTrue(people.isShown());
        // Carol is the only seeded user whose name starts with ca, so the first row is hers.
        people.performItemClick(people.getChildAt(0), 0, 0);
        // Picking her replaces the typed @ca with the full name and a trailing space.
        assertEquals("nice one @carol ", input.getText().toString());
        assertTrue(send.isEnabled());
        app.tap(send);
        // The first comment returned is alice's own, the newest.
        JsonObject mine = comments(token, song).get(0).getAsJsonObject();
        assertEquals("nice one @carol ", mine.get("content").getAsString());
        JsonObject mention = mine.getAsJsonArray("mentions").get(0).getAsJsonObject();
        assertEquals(carol.get("user_id").getAsInt(), mention.getAsJsonObject("object").getAsJsonObject("user").get("id").getAsInt());
        // The mention starts at index 9, the @ after the nine characters of "nice one ".
        assertEquals(9, mention.get("offset").getAsInt());
        assertTrue(app.texts().toString(), app.texts().contains("alice nice one @carol"));

        // the own comment is deleted, carol's reported, each from its menu
        RecyclerView list = app.current.findViewById(R.id.recyclerView);
        // Alice's comment is at adapter position 2 and carol's at 1, so each menu is opened on its
        // own row.
        app.tap(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnMoreOptions));
        app.tap("Delete");
        assertFalse(app.texts().toString(), app.texts().contains("alice nice one @carol"));
        app.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnMoreOptions));
        app.tap("Report as spam");
        // Alice sees none: hers is deleted and carol's, once reported as spam, is hidden from her,
        // while bob still sees carol's one comment.
        assertEquals(0, comments(token, song).size());
        assertEquals(1, comments(bob.get("token").getAsString(), song).size());
    }

    /** B4: the likers page lists who liked the post, with a follow button each. */
    @Test
    public void likersAreListedAndFollowed() throws Exception {
        JsonObject bob = app.signUp("bob");
        int song = app.post(bob.get("token").getAsString(), "songs", null).get("id").getAsInt();
        JsonObject carol = app.signUp("carol");
        app.call("POST", "/v1/post/" + song + "/like/", carol.get("token").getAsString(), "{}");
        String token = app.settledUser("alice").get("token").getAsString();
        app.call("POST", "/v1/user/" + bob.get("user_id") + "/follow/", token, "{}");
        app.launchMain(false);
        app.tap(R.id.imgLikeCount);
        assertTrue(app.follow() instanceof ReactionsActivity);
        assertTrue(app.texts().toString(), app.texts().contains("carol"));
        ImageView follow = app.current.findViewById(R.id.imgFollow);
        // Following is checked on the server, then on the icon, which must switch to the unfollow
        // drawable.
        app.tap(follow);
        assertTrue(app.call("GET", "/v110/user/" + carol.get("user_id") + "/", token, null).get("followed").getAsBoolean());
        assertEquals(R.drawable.ic_unfollow, shadowOf(follow.getDrawable()).getCreatedFromResId());
    }

    /** B4: on a post whose owner takes comments only from people he follows, the field is closed and says why. */
    @Test
    public void closedCommentsCannotBeWritten() throws Exception {
        JsonObject bob = app.signUp("bob");
        String bobToken = bob.get("token").getAsString();
        int song = app.post(bobToken, "songs", null).get("id").getAsInt();
        // Bob takes comments only from people he follows; alice follows him, but he does not
        // follow her.
        app.call("POST", "/v110/user/privacy/comment/", bobToken, "{\"privacy\":\"followings\"}");
        String token = app.settledUser("alice").get("token").getAsString();
        app.call("POST", "/v1/user/" + bob.get("user_id") + "/follow/", token, "{}");
        app.launchMain(false);
        app.tap("See the comments");
        EditText input = app.follow().findViewById(R.id.etComment);
        assertFalse(input.isEnabled());
        assertEquals("@bob only allows comments from people they follow.", input.getHint().toString());
        // Nothing was stored for the post either.
        assertEquals(0, comments(token, song).size());
    }
}

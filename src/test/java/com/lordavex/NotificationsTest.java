/*
 * Tests the main screen's notifications tab, with follows, likes and comments made by other
 * accounts through API calls. badge reads the count on the fourth bottom-navigation item. row
 * scrolls a list position into view and returns its bound holder, and id resolves a token to a
 * user id. The tests check that opening the tab clears the badge and that rows open posts,
 * reactions and profiles. They also check that follow buttons toggle on the server, that a second
 * page loads, and that an empty list shows its text.
 */
package com.lordavex;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.activities.ReactionsActivity;
import com.lordavex.adapters.likers.NotificationViewHolder;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.network.responsemodels.Post;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B8 the notifications tab. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Index 3 is the notifications item; the library's notification view holds the count, which is
     * empty once none are pending.
     */
    private String badge() {
        return ((TextView) ((MainActivity) app.current).bottomNavigation.getViewAtPosition(3)
                .findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions not laid out, so the list is
     * scrolled there and settled first. It reads app.current, which must therefore be the main
     * screen.
     */
    private NotificationViewHolder row(int position) {
        RecyclerView list = app.current.findViewById(R.id.lstDiscover);
        list.scrollToPosition(position);
        app.settle();
        return (NotificationViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * The welcome endpoint reports the user id of the token's owner.
     */
    private String id(String token) throws Exception {
        return app.call("GET", "/v110/welcome/", token, null).get("user_id").getAsString();
    }

    @Test
    public void notificationsShowWhatOthersDidAndLeadToTheirPostsAndProfiles() throws Exception {
        String alice = app.settledUser("alice").get("token").getAsString();
        int post = app.post(alice, "Sunset", null).get("id").getAsInt();
        String bob = app.signUp("bob").get("token").getAsString();
        app.call("POST", "/v1/user/" + id(alice) + "/follow/", bob, "{}");
        app.call("POST", "/v1/post/" + post + "/like/", bob, "{}");
        app.call("POST", "/v1/post/" + post + "/comment/create/", bob, "{\"content\":\"Nice one\"}");
        app.launchMain(false);
        // bob's three actions (follow, like, comment) give a badge of 3.
        assertEquals("3", badge());

        app.tap("Notifications");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of(
                "bob commented on your post: Nice one", "bob liked your post", "bob started following you")));
        // Opening the tab clears the badge, both on screen and in the server's
        // initial_notification_badge.
        assertEquals("", badge());
        assertEquals(0, app.call("GET", "/v110/welcome/", alice, null).get("initial_notification_badge").getAsInt());

        // Rows are read from position 1, newest first: the comment at 1, the like at 2 and the
        // follow at 3.
        row(3).followButton.performClick(); // follow back
        app.settle();
        assertTrue(app.call("GET", "/v110/user/" + id(bob) + "/", alice, null).get("followed").getAsBoolean());

        row(2).touchableView.performClick(); // the liked post
        // The first recorded started intent is expected to open PostActivity.
        Intent watch = app.started().get(0);
        assertEquals(PostActivity.class.getName(), watch.getComponent().getClassName());
        MainActivity main = (MainActivity) app.current;
        // Opening the post changes app.current, so it is set back to the main screen for the row
        // calls that follow.
        app.open(watch, false);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Sunset", "alice")));
        app.current = main;

        TextView comment = row(1).notificationText;
        ClickableSpan[] spans = ((Spanned) comment.getText()).getSpans(0, comment.length(), ClickableSpan.class);
        // Index 1 is the span over the action text; clicking it opens reactions for the commented
        // post.
        spans[1].onClick(comment); // "commented on your post: ..."
        Intent reactions = app.started().get(0);
        assertEquals(ReactionsActivity.class.getName(), reactions.getComponent().getClassName());
        assertEquals(post, ((Post) reactions.getParcelableExtra("post")).id);

        row(1).profileImage.performClick();
        app.settle();
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("@bob", "Followers")));
    }

    @Test
    public void aNewUsersListPagesOffersTheFirstRecordingAndFollowsBackAndUnfollows() throws Exception {
        String carol = app.settledUser("carol").get("token").getAsString();
        for (int i = 1; i <= 12; i++) {
            app.call("POST", "/v1/user/" + id(carol) + "/follow/", app.signUp("fan" + i).get("token").getAsString(), "{}");
        }
        app.launchMain(false);
        app.tap("Notifications");
        // fan12 followed last, so it heads the list at position 1, and fan1 sits at 12.
        assertEquals("fan12 started following you", row(1).notificationText.getText().toString());
        NotificationViewHolder last = row(13); // the second page came as the end of the first showed
        // Position 13 comes after the twelve follow rows and holds a prompt to record, without a
        // follow button.
        assertEquals("Record your first video and share it!", last.notificationText.getText().toString());
        assertFalse(last.followButton.isShown());

        AppDriver.grantCamera();
        // With camera permission granted, the prompt starts the recorder.
        last.userInfoLayout.performClick();
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(),
                app.started().get(0).getComponent().getClassName());

        NotificationViewHolder fan = row(12);
        assertEquals("fan1 started following you", fan.notificationText.getText().toString());
        // The button toggles: the first click follows fan1 back and the second unfollows, each
        // checked in carol's followings on the server.
        fan.followButton.performClick();
        app.settle();
        assertTrue(app.call("GET", "/v110/user/" + id(carol) + "/followings/user/", carol, null).toString().contains("fan1"));
        fan.followButton.performClick();
        app.settle();
        assertFalse(app.call("GET", "/v110/user/" + id(carol) + "/followings/user/", carol, null).toString().contains("fan1"));
    }

    @Test
    public void nobodyActedShowsTheEmptyText() throws Exception {
        String dave = app.settledUser("dave").get("token").getAsString();
        app.post(dave, "Morning", null);
        app.launchMain(false);
        app.tap("Notifications");
        // dave's own post draws no actions from others, so the empty text shows.
        assertTrue(app.texts().toString(), app.texts().contains("No notifications yet."));
    }
}

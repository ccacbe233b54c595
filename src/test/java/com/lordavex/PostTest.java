package com.lordavex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordavex.activities.ExternalSoundFeedActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;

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
public class PostTest {

    @Rule
    public final AppDriver app = new AppDriver();

    private JsonObject post(String token, int id) throws Exception {
        return app.call("GET", "/v110/post/?p=" + id, token, null).getAsJsonObject("post");
    }

    /** B2 from the feed: the public tab opens its newest post full screen; watch, like, follow, page, back. */
    @Test
    public void feedPostIsWatchedLikedAndFollowedInStepWithTheFeed() throws Exception {
        JsonObject bob = app.signUp("bob");
        String bobToken = bob.get("token").getAsString();
        int sunsets = app.post(bobToken, "sunsets", null).get("id").getAsInt();
        int dogs = app.post(bobToken, "dogs", null).get("id").getAsInt();
        String token = app.settledUser("alice").get("token").getAsString();
        MainActivity main = (MainActivity) app.launch();
        app.tap("Public");
        PostActivity postScreen = (PostActivity) app.follow();
        ViewPager pager = postScreen.findViewById(R.id.postVidewPager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(app.texts().toString(), app.texts().contains("dogs"));

        // the player read the video from the server, and playing counts a watch on the screen
        assertTrue(post(token, dogs).get("view_count").getAsInt() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View page = Screen.page(pager);
        assertEquals("1", ((TextView) page.findViewById(R.id.txViewCount)).getText().toString());

        app.tap(page.findViewById(R.id.btnLike));
        assertTrue(post(token, dogs).get("liked").getAsBoolean());
        assertEquals("1", ((TextView) page.findViewById(R.id.txLike)).getText().toString());

        // following the owner hides the follow button on each of the owner's pages
        app.tap(page.findViewById(R.id.btnFollow));
        assertTrue(app.call("GET", "/v110/user/" + bob.get("user_id") + "/", token, null).get("followed").getAsBoolean());
        assertFalse(app.texts().toString(), app.texts().contains("Follow"));

        // the next post is paged to, liked and unliked
        pager.setCurrentItem(1);
        app.settle();
        page = Screen.page(pager);
        assertEquals("sunsets", ((TextView) page.findViewById(R.id.txHeader)).getText().toString());
        app.tap(page.findViewById(R.id.btnLike));
        app.tap(page.findViewById(R.id.btnLike));
        assertFalse(post(token, sunsets).get("liked").getAsBoolean());
        assertEquals(0, post(token, sunsets).get("like_count").getAsInt());

        // back on the feed, the card of the liked post shows the like
        postScreen.onBackPressed();
        app.finishTo(main);
        RecyclerView list = Screen.page((ViewPager) main.findViewById(R.id.fragmentContainer)).findViewById(R.id.recyclerView);
        list.scrollToPosition(0);
        app.settle();
        View card = (View) AppDriver.find(list, "dogs").getParent().getParent();
        assertEquals("1", ((TextView) card.findViewById(R.id.txLikeCount)).getText().toString());
        assertEquals(R.drawable.ic_favorite_active_liked,
                shadowOf(((ImageView) card.findViewById(R.id.imgLikeCount)).getDrawable()).getCreatedFromResId());

        // a tap on the card opens that post full screen again
        app.tap(card.findViewById(R.id.backImage));
        pager = app.follow().findViewById(R.id.postVidewPager);
        assertEquals("dogs", ((TextView) Screen.page(pager).findViewById(R.id.txHeader)).getText().toString());
    }

    /** B2 from an app link and from a notification: the menu reports or deletes; record, sound and owner buttons open their screens. */
    @Test
    public void linkedAndNotifiedPostsOpenTheirMenuAndButtons() throws Exception {
        JsonObject bob = app.signUp("bob");
        String bobToken = bob.get("token").getAsString();
        int song = app.post(bobToken, "songs", 1).get("id").getAsInt();
        JsonObject alice = app.settledUser("alice");
        String token = alice.get("token").getAsString();

        // a link to a post the server does not have leaves the main screen as it is
        assertTrue(app.openLink("https://videoapp.example/s/" + (song + 50)) instanceof MainActivity);

        Activity postScreen = app.openLink("https://videoapp.example/s/" + song);
        assertTrue(postScreen instanceof PostActivity);
        assertTrue(app.texts().toString(), app.texts().contains("songs"));

        app.tap("bob");
        Intent profile = shadowOf(postScreen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.get("user_id").getAsInt(), profile.getIntExtra("user_id", 0));

        app.tap(R.id.btnExternalAudio);
        Intent sound = shadowOf(postScreen).getNextStartedActivity();
        assertEquals(ExternalSoundFeedActivity.class.getName(), sound.getComponent().getClassName());
        assertEquals(1, ((SoundCategoryDetail) sound.getParcelableExtra("externalSound")).id);

        app.tap(R.id.btnMoreOptions);
        app.tap("Report as spam");
        JsonObject feed = app.call("GET", "/v110/feed/", token, null);
        assertEquals(0, feed.getAsJsonArray("posts").size());

        AppDriver.grantCamera();
        app.tap(R.id.btnRecord);
        Intent record = shadowOf(postScreen).getNextStartedActivity();
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), record.getComponent().getClassName());
        assertEquals("songs", ((Topic) record.getParcelableExtra("topic_json")).title);
        assertTrue(postScreen.isFinishing());

        // the like of an own post is in the notifications; its post opens and is deleted from its menu
        int mine = app.post(token, "cats", null).get("id").getAsInt();
        app.call("POST", "/v1/post/" + mine + "/like/", bobToken, "{}");
        app.launchMain(false);
        app.tap("Notifications");
        assertTrue(app.texts().toString(), app.texts().contains("bob liked your post"));
        app.tap(R.id.touchableView);
        postScreen = app.follow();
        assertTrue(app.texts().toString(), postScreen instanceof PostActivity && app.texts().contains("cats"));
        app.tap(R.id.btnMoreOptions);
        app.tap("Delete");
        assertTrue(postScreen.isFinishing());
        assertEquals(0, app.call("GET", "/v110/user/" + alice.get("user_id") + "/posts/", token, null).getAsJsonArray("posts").size());
    }
}

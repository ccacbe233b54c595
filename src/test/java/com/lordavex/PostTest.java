package com.lordavex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private JsonObject post(String token, int id) throws Exception {
        return app.call("GET", "/v110/post/?p=" + id, token, null).getAsJsonObject("post");
    }

    /** B2 from the feed: the public tab opens its newest post full screen; watch, like, follow, page, back. */
    @Test
    public void feedPostIsWatchedLikedAndFollowedInStepWithTheFeed() throws Exception {
        JsonObject bob = app.signUp("bob");
        String bobToken = bob.get("token").getAsString();
        int sunsets = Posts.make(app, bobToken, "sunsets").get("id").getAsInt();
        int dogs = Posts.make(app, bobToken, "dogs").get("id").getAsInt();
        String token = app.logIn("alice").get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        MainActivity main = (MainActivity) app.launch();
        Screen.tap(app, "Public");
        PostActivity postScreen = (PostActivity) app.follow();
        ViewPager pager = postScreen.findViewById(R.id.postVidewPager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(app.texts().toString(), app.texts().contains("dogs"));

        // the player read the video from the server, and playing counts a watch on the screen
        assertTrue(post(token, dogs).get("view_count").getAsInt() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View page = Screen.page(pager);
        assertEquals("1", ((TextView) page.findViewById(R.id.txViewCount)).getText().toString());

        Screen.press(app, page.findViewById(R.id.btnLike));
        assertTrue(post(token, dogs).get("liked").getAsBoolean());
        assertEquals("1", ((TextView) page.findViewById(R.id.txLike)).getText().toString());

        // following the owner hides the follow button on each of the owner's pages
        Screen.press(app, page.findViewById(R.id.btnFollow));
        assertTrue(app.call("GET", "/v110/user/" + bob.get("user_id") + "/", token, null).get("followed").getAsBoolean());
        assertFalse(app.texts().toString(), app.texts().contains("Follow"));

        // the next post is paged to, liked and unliked
        pager.setCurrentItem(1);
        app.settle();
        page = Screen.page(pager);
        assertEquals("sunsets", ((TextView) page.findViewById(R.id.txHeader)).getText().toString());
        Screen.press(app, page.findViewById(R.id.btnLike));
        Screen.press(app, page.findViewById(R.id.btnLike));
        assertFalse(post(token, sunsets).get("liked").getAsBoolean());
        assertEquals(0, post(token, sunsets).get("like_count").getAsInt());

        // back on the feed, the card of the liked post shows the like
        postScreen.onBackPressed();
        Screen.returnTo(app, main);
        RecyclerView list = Screen.page((ViewPager) main.findViewById(R.id.fragmentContainer)).findViewById(R.id.recyclerView);
        list.scrollToPosition(0);
        app.settle();
        View card = (View) Screen.text(list, "dogs").getParent().getParent();
        assertEquals("1", ((TextView) card.findViewById(R.id.txLikeCount)).getText().toString());
        assertEquals(R.drawable.ic_favorite_active_liked,
                shadowOf(((ImageView) card.findViewById(R.id.imgLikeCount)).getDrawable()).getCreatedFromResId());

        // a tap on the card opens that post full screen again
        Screen.press(app, card.findViewById(R.id.backImage));
        pager = app.follow().findViewById(R.id.postVidewPager);
        assertEquals("dogs", ((TextView) Screen.page(pager).findViewById(R.id.txHeader)).getText().toString());
    }

    /** B2 from an app link and from a notification: the menu reports or deletes; record, sound and owner buttons open their screens. */
    @Test
    public void linkedAndNotifiedPostsOpenTheirMenuAndButtons() throws Exception {
        JsonObject bob = app.signUp("bob");
        String bobToken = bob.get("token").getAsString();
        int song = Posts.make(app, bobToken, "songs", 1).get("id").getAsInt();
        JsonObject alice = app.logIn("alice");
        String token = alice.get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");

        // a link to a post the server does not have leaves the main screen as it is
        assertTrue(app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/s/" + (song + 50)),
                RuntimeEnvironment.getApplication(), MainActivity.class)) instanceof MainActivity);

        Activity postScreen = app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/s/" + song),
                RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(postScreen instanceof PostActivity);
        assertTrue(app.texts().toString(), app.texts().contains("songs"));

        Screen.tap(app, "bob");
        Intent profile = shadowOf(postScreen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.get("user_id").getAsInt(), profile.getIntExtra("user_id", 0));

        Screen.tap(app, R.id.btnExternalAudio);
        Intent sound = shadowOf(postScreen).getNextStartedActivity();
        assertEquals(ExternalSoundFeedActivity.class.getName(), sound.getComponent().getClassName());
        assertEquals(1, ((SoundCategoryDetail) sound.getParcelableExtra("externalSound")).id);

        Screen.tap(app, R.id.btnMoreOptions);
        Screen.tap(app, "Report as spam");
        JsonObject feed = app.call("GET", "/v110/feed/", token, null);
        assertEquals(0, feed.getAsJsonArray("posts").size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen.tap(app, R.id.btnRecord);
        Intent record = shadowOf(postScreen).getNextStartedActivity();
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), record.getComponent().getClassName());
        assertEquals("songs", ((Topic) record.getParcelableExtra("topic_json")).title);
        assertTrue(postScreen.isFinishing());

        // the like of an own post is in the notifications; its post opens and is deleted from its menu
        int mine = Posts.make(app, token, "cats").get("id").getAsInt();
        app.call("POST", "/v1/post/" + mine + "/like/", bobToken, "{}");
        Screen.main(app);
        Screen.tap(app, "Notifications");
        assertTrue(app.texts().toString(), app.texts().contains("bob liked your post"));
        Screen.tap(app, R.id.touchableView);
        postScreen = app.follow();
        assertTrue(app.texts().toString(), postScreen instanceof PostActivity && app.texts().contains("cats"));
        Screen.tap(app, R.id.btnMoreOptions);
        Screen.tap(app, "Delete");
        assertTrue(postScreen.isFinishing());
        assertEquals(0, app.call("GET", "/v110/user/" + alice.get("user_id") + "/posts/", token, null).getAsJsonArray("posts").size());
    }
}

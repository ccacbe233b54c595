/*
 * Drives the app under Robolectric to check the own profile tab and another user's profile against
 * the backend that AppDriver reaches. Each test first seeds users, posts, likes and avatars with
 * direct API calls. It then launches the app and taps through the views. It checks both the shown
 * texts and the flags the server returns through profileOf. The static helpers start, png, openTab
 * and scrollToEnd take the driver as an argument, so other test classes can call them;
 * RatePromptTest calls start.
 */
package com.lordavex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.ImageViewerActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.ui.ScrollPagerAdapter;
import com.lordavex.utils.Scorp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B9: the own profile tab and another user's profile (ProfileActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ProfileTest {

    /**
     * A JUnit rule on an instance field, so every test method gets a new driver; all helpers below
     * act on its current activity.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /** Logs the user in and starts the app at the main tabs. */
    static String start(AppDriver app, String name) throws Exception {
        // The token is read before launch so the caller can still make API calls as this user
        // after the app is up.
        String token = app.settledUser(name).get("token").getAsString();
        app.launch();
        return token;
    }

    /**
     * Builds a 60 by 60 RGB image in memory, all black since a new BufferedImage starts zeroed,
     * and encodes it as PNG; the avatar test later checks that the shown bitmap is 60 pixels wide.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Selects a tab of the profile or sound page as a tap on it does, and returns what its page shows. */
    static List<String> openTab(AppDriver app, int position) {
        // The decor view spans the whole window, so the lookups below find the tab strip and the
        // pager wherever the layout places them.
        View screen = app.current.getWindow().getDecorView();
        ((ViewGroup) AppDriver.shown(screen, TabLayout.class).getChildAt(0)).getChildAt(position).performClick();
        // Lets the queued UI work run so the pager has switched pages before it is read.
        app.settle();
        ViewPager pager = AppDriver.shown(screen, ViewPager.class);
        // Fails early if the click did not switch pages, rather than reading the texts of a wrong
        // page.
        assertEquals(position, pager.getCurrentItem());
        // Reads the texts of the page fragment that the adapter holds at that position, so only
        // that page's texts are returned.
        return AppDriver.texts(((ScrollPagerAdapter) pager.getAdapter()).getPage(position).getView());
    }

    /** Scrolls the shown list to its end, as a user does, and returns what it shows there. */
    static List<String> scrollToEnd(AppDriver app) {
        View screen = app.current.getWindow().getDecorView();
        ViewPager pager = AppDriver.shown(screen, ViewPager.class);
        View page = ((ScrollPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem()).getView();
        RecyclerView list = AppDriver.shown(page, RecyclerView.class);
        // RecyclerView only binds rows near the screen, so jumping to the last index binds the end
        // rows; with five posts that is index 4.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.settle();
        // Returns the texts of the whole current page after the scroll, not only those of the
        // list.
        return AppDriver.texts(page);
    }

    private JsonObject profileOf(int userId, String token) throws Exception {
        // Fetches the profile as the viewer with that token sees it; the tests read its followed,
        // stalked and blocked_by_you flags.
        return app.call("GET", "/v110/user/" + userId + "/", token, null);
    }

    private void openProfile(int userId) {
        // Starts ProfileActivity the way other screens do, with the profile's user id in the
        // user_id extra.
        Intent intent = new Intent(app.current, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        app.start(intent);
    }

    @Test
    public void ownProfileTabShowsPostsLikesAndThePartnerProgram() throws Exception {
        // Bob posts before alice, so his Cats post is post 1, the one alice likes below; her likes
        // tab must then list Cats and bob and none of her own posts.
        JsonObject bob = app.signUp("bob");
        app.post(bob.get("token").getAsString(), "Cats", null);
        String token = app.settledUser("alice").get("token").getAsString();
        // Five posts fill more than the first screen, so Dance 1 is only reached by scrollToEnd,
        // while the header must count 5 Posts.
        for (int i = 1; i <= 5; i++) {
            app.post(token, "Dance " + i, null);
        }
        app.call("POST", "/v1/post/1/like/", token, "{}");
        app.launch();
        app.back(); // the home feed opened the newest own post full screen

        app.tap("Profile");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("@alice") && texts.contains("5 Posts"));
        List<String> posts = openTab(app, 0);
        // The newest post, Dance 5, is on the first screen of the posts tab.
        assertTrue(posts.toString(), posts.contains("Dance 5") && !posts.contains("Cats"));
        posts = scrollToEnd(app);
        assertTrue(posts.toString(), posts.contains("Dance 1") && !posts.contains("Cats"));
        List<String> likes = openTab(app, 1);
        assertTrue(likes.toString(), likes.contains("Cats") && likes.contains("bob") && !likes.contains("Dance 1"));

        // The partner program button opens a web page inside the app.
        app.tap(R.id.btnPartnerProgram);
        app.follow();
        assertTrue(app.current instanceof GenericWebViewActivity);
        String url = shadowOf((WebView) app.current.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(app.texts().contains("Partner program"));
        // The shadowed WebView only records the URL it was asked to load, so the page is fetched
        // here to check that the server renders it for alice.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("@alice") && page.contains("You can join the partner program."));
        }
    }

    @Test
    public void anotherUsersProfileFollowStalkMessageAndAvatar() throws Exception {
        JsonObject bob = app.signUp("bob");
        int bobId = bob.get("user_id").getAsInt();
        app.post(bob.get("token").getAsString(), "Cats", null);
        // The avatar is uploaded before alice starts, so it is already on the server when bob's
        // profile loads.
        app.upload("/v1/user/profile_picture/upload/", bob.get("token").getAsString(), "profile_picture", "me.png", "image/png", png());
        String token = start(app, "alice");

        openProfile(bobId);
        assertTrue(app.texts().contains("@bob"));
        assertTrue(openTab(app, 0).contains("Cats"));

        app.tap("Follow");
        // Each tap is checked on the server as well as on the button label.
        assertTrue(profileOf(bobId, token).get("followed").getAsBoolean());
        assertTrue(app.texts().contains("Following"));
        app.tap(R.id.btnStalk);
        assertTrue(profileOf(bobId, token).get("stalked").getAsBoolean());
        app.tap(R.id.btnFollow); // the button now reads "Following"
        JsonObject after = profileOf(bobId, token);
        // Unfollowing clears both flags, so stalking lasts only while following.
        assertFalse(after.get("followed").getAsBoolean() || after.get("stalked").getAsBoolean());
        assertTrue(app.texts().toString(), app.texts().contains("Follow"));

        app.tap(R.id.btnMessage);
        // Reads the started intent without following it, so the driver stays on the profile
        // screen.
        Intent message = shadowOf(app.current).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(bobId, message.getIntExtra("userId", 0));

        app.pass(1000); // the picture arrives
        app.tap(R.id.imgUserProfile);
        app.follow();
        assertTrue(app.current instanceof ImageViewerActivity);
        ImageView shown = (ImageView) app.current.findViewById(R.id.snappy_image_viewer);
        // assertSame needs the viewer to show the very bitmap object held in Scorp's userProfile,
        // not an equal one.
        assertSame(Scorp.getInstance().userProfile, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(60, Scorp.getInstance().userProfile.getWidth());
    }

    @Test
    public void blockUnblockAndReportFromTheMoreMenu() throws Exception {
        JsonObject bob = app.signUp("bob");
        int bobId = bob.get("user_id").getAsInt();
        app.post(bob.get("token").getAsString(), "Cats", null);
        String token = start(app, "alice");
        openProfile(bobId);

        app.tap(R.id.btnMore);
        app.tap("Block user");
        // Blocking is checked on the server before the screen.
        assertTrue(profileOf(bobId, token).get("blocked_by_you").getAsBoolean());
        List<String> texts = app.texts();
        // A blocked profile shows the blocked notice and hides the posts and the follow button.
        assertTrue(texts.toString(), texts.contains("You have blocked this user.") && !texts.contains("Cats")
                && !texts.contains("Follow"));

        app.tap(R.id.btnMore);
        app.tap("Unblock user");
        assertFalse(profileOf(bobId, token).get("blocked_by_you").getAsBoolean());
        // After unblocking, bob's post is back on the first tab.
        assertTrue(openTab(app, 0).contains("Cats"));

        app.tap(R.id.btnMore);
        app.tap("Block and report user");
        // Only block and report asks for confirmation; nothing is sent until the positive button
        // is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to block and report this user?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settles so the block request and the screen update finish before the checks.
        app.settle();
        assertTrue(profileOf(bobId, token).get("blocked_by_you").getAsBoolean());
        assertTrue(app.texts().contains("You have blocked this user."));
    }
}

/*
 * Robolectric tests that drive the app through AppDriver and check that an action on one screen
 * shows up on another screen that stays open behind it, or on the same list after returning to it.
 * Each test first sets up data with server calls made with bob's token. It then launches the app
 * as ann and works its views. The popup, menu, all and collect helpers find the popup menu shown
 * last in a window and read its texts. The row and background helpers find a list row by its topic
 * text and read which drawable resource its icon was created from.
 */
package com.lordavex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
import com.shehabic.droppy.views.DroppyMenuContainerView;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.activities.ProfileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F3: broadcasts that one screen sends and another, still open behind it, receives. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /**
     * The driver holds the screen being looked at in app.current, and every helper below reads
     * from it.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * ann is the user the app runs as: after a follow from the app, bob's followers list contains
     * "ann".
     */
    private JsonObject ann;
    private String bob;
    private int bobId;

    /**
     * bob is only signed up, so the tests act as him through server calls made with his token and
     * id.
     */
    @Before
    public void setUp() throws Exception {
        ann = app.settledUser("ann");
        JsonObject signedUp = app.signUp("bob");
        bob = signedUp.get("token").getAsString();
        bobId = signedUp.get("user_id").getAsInt();
    }

    @Test
    public void aTopicOpenedFromDiscoverIsMarkedSeenThere() throws Exception {
        // bob posts the topic, so ann's discover tab starts with an unseen "dance" row that shows
        // the active icon.
        app.post(bob, "dance", null);
        app.launch();
        tab(2);
        View row = row("dance");
        assertEquals(R.drawable.bg_discover_icon_active, background(row));

        row.findViewById(R.id.txTopicName).performClick();
        app.settle();
        app.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.settle();
        // The row is looked up again after the back press, and its icon must now come from the
        // passive drawable.
        assertEquals(R.drawable.bg_discover_icon_passive, background(row("dance")));
    }

    @Test
    public void reselectingTheNotificationsTabScrollsItsListToTheTop() throws Exception {
        // Twelve new users follow ann, which gives the notifications list enough rows to scroll
        // nine rows down.
        for (int i = 0; i < 12; i++) {
            app.call("POST", "/v1/user/" + ann.get("user_id").getAsInt() + "/follow/", app.signUp("fan" + i).get("token").getAsString(), "{}");
        }
        app.launch();
        tab(3);
        RecyclerView list = AppDriver.shown(app.current.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(9);
        app.settle();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() > 1); // row 0 is an empty header

        // Selecting tab 3 while it is already open counts as a reselect, not as a tab switch.
        tab(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the smooth scroll's frames
        assertEquals(0, rows.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void followAndBlockOnAProfileOpenedFromAChatReachTheChat() throws Exception {
        // Here the conversation and its message come from bob's side, so ann's chat opens with bob
        // not yet followed.
        String conversation = app.call("GET", "/v110/user/" + ann.get("user_id").getAsInt() + "/conversation/?through=0", bob, null)
                .getAsJsonObject("conversation").get("id").getAsString();
        app.call("POST", "/v110/conversation/" + conversation + "/send_message/", bob, "{\"text\": \"hi ann\"}");
        app.launch();
        Activity chat = app.start(new Intent(app.current, MessageDetailActivity.class).putExtra("conversationId", conversation)
                .putExtra("userName", "bob"));
        // Before the follow, the chat's more menu offers Follow.
        assertTrue(popup(chat.findViewById(R.id.btnMoreOptions)).contains("Follow"));
        chat.findViewById(R.id.profilePhoto).performClick();
        // This returns the profile screen that the photo tap started, while the chat stays open
        // underneath it.
        Activity profile = app.follow();
        assertTrue(profile instanceof ProfileActivity);

        profile.findViewById(R.id.btnFollow).performClick();
        app.settle();
        assertTrue(app.call("GET", "/v110/user/" + ann.get("user_id").getAsInt() + "/followings/user/", bob, null).toString().contains("\"bob\""));
        List<String> menu = popup(chat.findViewById(R.id.btnMoreOptions));
        // The chat was never touched after the follow, so its changed menu shows that it heard of
        // the follow from the profile.
        assertTrue(menu.toString(), menu.contains("Block") && !menu.contains("Follow"));

        // This first opens the profile's menu, and the tap then looks in that last shown menu for
        // the block item.
        popup(profile.findViewById(R.id.btnMore));
        app.tapIn(menu(profile.findViewById(R.id.btnMore)), "Block user");
        EditText message = chat.findViewById(R.id.edt_message);
        assertFalse(message.isEnabled());
        assertEquals("You've blocked this user.", message.getText().toString());
    }

    @Test
    public void followingFromAPostReachesTheProfileItWasOpenedFrom() throws Exception {
        app.post(bob, "dance", null);
        app.launch();
        Activity profile = app.start(new Intent(app.current, ProfileActivity.class).putExtra("user_id", bobId));
        Button follow = profile.findViewById(R.id.btnFollow);
        assertEquals("Follow", follow.getText().toString());
        AppDriver.shown(profile.getWindow().getDecorView(), RecyclerView.class).findViewById(R.id.backImage).performClick(); // bob's post
        app.settle();
        Activity post = app.follow();
        assertTrue(post instanceof PostActivity);
        post.findViewById(R.id.btnFollow).performClick();
        app.settle();
        assertEquals("Following", follow.getText().toString()); // the profile behind the post heard of the follow
        assertTrue(app.call("GET", "/v110/user/" + bobId + "/followers/", bob, null).toString().contains("\"ann\""));
    }

    /** Opens the popup menu of this button; returns its texts. */
    private List<String> popup(View button) {
        // Settling after the click lets the menu appear before the window is searched for it.
        button.performClick();
        app.settle();
        List<String> texts = new ArrayList<>();
        // The list holds the text of every TextView under the menu in tree order, including
        // buttons and inputs.
        collect(menu(button), texts);
        return texts;
    }

    /** The popup menu shown last over this button's screen. */
    private static View menu(View button) {
        // The search starts at the root view, so it covers the whole window the button sits in.
        List<View> menus = new ArrayList<>();
        all(button.getRootView(), menus);
        // When no menu is shown the list is empty and get(-1) throws IndexOutOfBoundsException.
        return menus.get(menus.size() - 1);
    }

    /**
     * Walks the tree depth first and keeps only menu containers that are shown, so hidden ones are
     * skipped.
     */
    private static void all(View view, List<View> menus) {
        if (view instanceof DroppyMenuContainerView && view.isShown()) {
            menus.add(view);
        }
        // The instanceof test in the loop condition gives non-group views zero iterations, and the
        // search goes on into a match's children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), menus);
        }
    }

    /**
     * Works like all() but gathers the texts of every TextView, and Button and EditText count as
     * TextViews.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Positions follow the bottom bar's order, so 2 opens discover and 3 opens notifications in
     * these tests.
     */
    private void tab(int position) {
        ((AHBottomNavigation) app.current.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
        app.settle();
    }

    /** The shown list row whose topic name is this. */
    private View row(String topic) {
        View found = AppDriver.find(app.current.getWindow().getDecorView(), topic);
        // If the text is missing, the failure message lists every text on the screen.
        assertNotNull(app.texts().toString(), found);
        // Climbs from the matched text view until its parent is the RecyclerView, so the result is
        // the whole row item.
        while (!(found.getParent() instanceof RecyclerView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static int background(View row) {
        // The Robolectric shadow reports the resource id the drawable was created from, which the
        // tests compare with R.drawable ids.
        return shadowOf(row.findViewById(R.id.imgDiscover).getBackground()).getCreatedFromResId();
    }
}

/*
 * Tests the shuffle strip on the second main tab and the anonymous-messages question that follows
 * its tutorial. The first test swipes between highlighted users, opens an anonymous chat with one
 * and checks on the server, from the receiver's inbox, that the sender stays hidden; it then plays
 * the tutorial video named by the server and hides the strip. The other two tests answer the
 * question screen that opens after the tutorial closes, and check that the answer is kept on the
 * server or on the device. The swipe helper feeds raw touch events to the RecyclerView so its real
 * scrolling code runs.
 */
package com.lordavex;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordavex.activities.DecideAnonymousMessagesActivity;
import com.lordavex.activities.GenericVideoPlayerActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.utils.Scorp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShuffleTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** D2: swiping the shuffle highlights users; one opens an anonymous chat; the tutorial plays; Hide hides it. */
    @Test
    public void shuffleSwipesOpensAnAnonymousChatAndHides() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        Map<String, JsonObject> others = new HashMap<>();
        // Four other accounts give the strip users to highlight; all names have three letters,
        // which the substring below relies on.
        for (String name : new String[]{"ann", "bob", "cem", "dua"}) {
            others.put(name, app.signUp(name));
        }
        MainActivity main = Chats.openTab(app, 1);
        app.pass(300);
        TextView bio = main.findViewById(R.id.txt_highlightedbio);
        String first = bio.getText().toString();
        // The bio is empty for these accounts, so the text is just the name followed by ": ".
        assertTrue(first, first.matches("(ann|bob|cem|dua): "));

        // A 150-pixel drag must move the highlight to a different user.
        swipe(main.findViewById(R.id.shuffle_recyclerView), 150);
        String second = bio.getText().toString();
        assertTrue(second, second.matches("(ann|bob|cem|dua): "));
        assertNotEquals(first, second);

        // Tapping the highlighted text opens a chat with that user.
        app.tap(second);
        Activity chat = app.follow();
        assertTrue(chat instanceof MessageDetailActivity);
        assertTrue(app.texts().contains("Writing anonymously"));
        assertEquals("Your name is hidden in this conversation.", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.edt_message)).setText("hey stranger");
        chat.findViewById(R.id.btn_send).performClick();
        app.settle();
        // The first three characters of the highlighted text are the username, and so the key into
        // the map.
        JsonObject other = others.get(second.substring(0, 3));
        String inbox = app.call("GET", "/v110/conversation/inbox/", Chats.token(other), null).toString();
        // From the receiver's side the sender must show as "Anonymous" with the anonymous type,
        // the message must arrive, and the own username must appear nowhere.
        assertTrue(inbox, inbox.contains("\"username\":\"Anonymous\"") && inbox.contains("\"type\":\"user_anonymous\"")
                && inbox.contains("hey stranger") && !inbox.contains("mira"));

        // The chat became the current screen, so the driver is pointed back at the main screen.
        app.current = main;
        app.tap("Swipe to meet someone new");
        Activity player = app.follow();
        assertTrue(player instanceof GenericVideoPlayerActivity);
        // The player must be given exactly the tutorial URL from the server's welcome settings.
        assertEquals(app.call("GET", "/v110/welcome/", Chats.token(me), null).getAsJsonObject("settings")
                .getAsJsonObject("extra_options").getAsJsonObject("shuffle").get("tutorial_video").getAsString(),
                player.getIntent().getStringExtra("videoUrl"));
        app.tap("Close");
        app.finishTo(main);
        // In this test, closing the tutorial starts nothing further.
        assertTrue(app.current == main && shadowOf(main).peekNextStartedActivity() == null);

        app.tap("Hide");
        // Hiding the strip removes it from the screen, is saved on the server as shuffle_hidden,
        // and shows a dialog with the hidden-shuffle text.
        assertFalse(main.findViewById(R.id.shuffle_container).isShown());
        assertTrue(app.call("GET", "/v110/welcome/", Chats.token(me), null).getAsJsonObject("user")
                .getAsJsonObject("settings").get("shuffle_hidden").getAsBoolean());
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString(),
                AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.hidden_shuffle_dialog)));
    }

    /** D3: after the shuffle tutorial, an undecided user is asked about anonymous messages; the answer is saved. */
    @Test
    public void undecidedUserChoosesToRefuseAnonymousMessages() throws Exception {
        JsonObject me = app.settledUser("mira");
        JsonObject ann = app.signUp("ann");
        MainActivity main = Chats.openTab(app, 1);
        app.tap("Swipe to meet someone new");
        Activity player = app.follow();
        app.tap("Close");
        app.finishTo(main);
        Activity decide = app.follow();
        assertTrue(decide instanceof DecideAnonymousMessagesActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(
                "Anonymous messages", "Do you want to receive anonymous messages?", "Allow", "Don't allow")));

        // The question cannot be dismissed with back; only an answer closes it.
        decide.onBackPressed();
        assertFalse(decide.isFinishing());
        app.tap("Don't allow");
        assertTrue(decide.isFinishing());
        assertEquals("closed", app.call("GET", "/v110/user/" + Chats.id(me) + "/", Chats.token(me), null)
                .getAsJsonObject("privacy").getAsJsonObject("chat").get("anonymous_message").getAsString());
        // After refusing, this account no longer appears in the strip the server sends to other
        // users.
        assertFalse(app.call("GET", "/v110/boost/swipeable_area/", Chats.token(ann), null).toString().contains("mira"));
    }

    /** D3: the answer is kept and the screen closes also when no profile of the user is cached. */
    @Test
    public void answerWithoutACachedProfileStillClosesTheQuestion() throws Exception {
        app.settledUser("mira");
        MainActivity main = Chats.openTab(app, 1);
        app.tap("Swipe to meet someone new");
        app.follow();
        app.tap("Close");
        app.finishTo(main);
        Activity decide = app.follow();
        // Removing this entry from the app's preferences leaves no cached profile, which is the
        // case this test covers.
        decide.getSharedPreferences(Scorp.SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().remove("SC_ME").commit();
        app.tap("Allow");
        assertTrue(decide.isFinishing());
        // The fact that the user has decided is stored on the device even without a profile.
        assertTrue(Scorp.getInstance().isDecideAnonymousMessages(decide));
    }

    /** Drags the strip leftwards by dx pixels, as a finger does, and lets it come to rest. */
    private void swipe(RecyclerView strip, int dx) {
        // The drag starts at three quarters of the width and mid-height and moves left by dx/10
        // every 10 ms over ten moves; for dx 150 on a 400-pixel strip, x goes from 300 to 150, and
        // the lift comes at 110 ms.
        long t = SystemClock.uptimeMillis();
        float y = strip.getHeight() / 2f;
        float x = strip.getWidth() * 3 / 4f;
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - dx * i / 10f, y, 0));
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - dx, y, 0));
        // Two seconds let the fling and any snapping come to rest before the highlight is read.
        app.pass(2000);
    }
}

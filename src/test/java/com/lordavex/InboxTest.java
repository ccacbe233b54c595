/*
 * Checks the inbox tab against conversations written through the Chats helpers. An unread message
 * shows bold, and a simulated push raises the tab badge and a new-message mark. Opening a
 * conversation lowers the badge and marks it seen on the server. A second test opens the inbox
 * from an app link.
 */
package com.lordavex;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.gcm.MyGcmListenerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** D1: the inbox lists the server's conversations, marks the unread one, and opens it. */
    @Test
    public void inboxShowsConversationsMarksNewMessagesAndOpensOne() throws Exception {
        // mira is the signed-in user. ann's message makes one unread conversation, and its id is
        // kept so it can be found in the server's inbox later.
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String annChat = Chats.write(app, ann, Chats.id(me), false, "hello mira");

        MainActivity main = Chats.openTab(app, 1);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("ann", "hello mira")));
        TextView message = (TextView) AppDriver.find(main.getWindow().getDecorView(), "hello mira");
        // Unread message text is drawn bold.
        assertEquals(Typeface.BOLD, message.getTypeface().getStyle());

        // A push tells of a new message: the tab badge and the new-message mark show
        JsonObject bob = app.signUp("bob");
        Chats.write(app, bob, Chats.id(me), false, "hi from bob");
        // The push payload carries an unseen_conversations count of 2, for ann's and bob's
        // conversations, which the badge of tab 1 is expected to show.
        Intent push = new Intent().putExtra("message", "bob: hi from bob")
                .putExtra("conversation_data", "{\"conversation_id\":\"9\",\"unseen_conversations\":2}");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        // Lets the service's queued work run before the badge is read.
        app.pass(100);
        assertTrue(AppDriver.texts(main.bottomNavigation.getViewAtPosition(1)).contains("2"));
        // The push alone does not add bob's message to the list; it appears only after the
        // new-message mark is tapped.
        assertFalse(app.texts().contains("hi from bob"));
        main.findViewById(R.id.new_message_indicator).performClick();
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("bob", "hi from bob", "ann", "hello mira")));
        assertFalse(main.findViewById(R.id.new_message_indicator).isShown());

        app.tap("hello mira");
        app.follow();
        assertTrue(app.current instanceof MessageDetailActivity);
        assertTrue(app.texts().contains("hello mira"));
        // Opening ann's conversation drops the badge from 2 to 1.
        assertTrue(AppDriver.texts(main.bottomNavigation.getViewAtPosition(1)).contains("1"));
        // the server now counts ann's message as seen by mira
        String inbox = app.call("GET", "/v110/conversation/inbox/", Chats.token(me), null).toString();
        // Finds ann's conversation entry by its id and requires a last_packet_seen of true in the
        // JSON text.
        assertTrue(inbox, inbox.contains("\"id\":\"" + annChat + "\",\"conversation\"") && inbox.contains("\"last_packet_seen\":true"));
    }

    /** D1: the app link of the inbox opens the app on the inbox tab. */
    @Test
    public void inboxLinkOpensTheInbox() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        Chats.write(app, app.signUp("ann"), Chats.id(me), false, "hello mira");
        // The link's path leads to the inbox tab, so ann's message is on screen.
        app.openLink("https://videoapp.example/conversation/inbox");
        assertTrue(app.texts().toString(), app.texts().contains("hello mira"));
    }
}

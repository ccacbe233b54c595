/*
 * Robolectric tests of the chat screen for a settled user "mira", while "ann" writes, blocks and
 * sends from her own side through server calls in Chats. Each test opens tab 1, taps a message
 * text to follow into MessageDetailActivity, and checks both the screen and the server's view of
 * the conversation. The tests cover accepting a message request, sending and polling, sending a
 * photo, each action in the more menu, paging older messages, and a chat the other user has
 * blocked. The menu helper opens the more menu and confirms its dialog when asked, and
 * conversation fetches the raw conversation JSON for contains checks.
 */
package com.lordavex;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lordavex.activities.GenericImageViewActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.activities.MessagePhotoImagePreviewActivity;
import com.lordavex.activities.ProfileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * A new driver for each test, so every test signs up its own users.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /** D5: a message request is read, accepted and answered; new messages arrive by polling; an empty one is not sent. */
    @Test
    public void chatAcceptsRequestSendsTextAndPollsNewMessages() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        // Mira gets the message without having started the chat, so it opens as a request with the
        // Block, Report and Continue choices.
        String cid = Chats.write(app, ann, Chats.id(me), false, "hello mira");
        Chats.openTab(app, 1);
        app.tap("hello mira");
        app.follow();
        assertTrue(app.current instanceof MessageDetailActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("ann", "hello mira", "Block", "Report", "Continue")));

        app.tap("Continue");
        assertFalse(app.texts().contains("Continue"));
        String info = app.call("GET", "/v110/conversation/" + cid + "/", Chats.token(me), null).toString();
        // Accepting the request is stored on the server, not only hidden on screen.
        assertTrue(info, info.contains("\"must_show_initial_actions\":false"));

        EditText input = app.current.findViewById(R.id.edt_message);
        // An input that is only spaces is sent first, so that the packet count below can show it
        // never went out.
        input.setText("   ");
        app.tap(R.id.btn_send);
        input.setText("hi ann");
        app.tap(R.id.btn_send);
        assertTrue(app.texts().contains("hi ann"));
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());
        String packets = Chats.packets(app, ann, cid);
        assertTrue(packets, packets.contains("hi ann"));
        // Splitting on the marker counts its occurrences: "hello mira" plus "hi ann" give three
        // pieces and so two text messages, and a sent blank would make three.
        assertEquals(packets, 2, packets.split("text_message\",").length - 1);

        app.call("POST", "/v110/conversation/" + cid + "/send_message/", Chats.token(ann), "{\"text\":\"how are you\"}");
        // Ann's message reaches the open chat only after time passes, which shows that it arrives
        // by polling.
        app.pass(5000);
        assertTrue(app.texts().toString(), app.texts().contains("how are you"));
    }

    /** D5: a photo picked from the gallery goes through the preview into the chat, and opens full screen. */
    @Test
    public void photoIsPreviewedSentAndOpened() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "send me a photo");
        // The storage permission is granted before the photo button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Chats.openTab(app, 1);
        app.tap("send me a photo");
        Activity chat = app.follow();

        chat.findViewById(R.id.btn_send_photo).performClick();
        // A real 40 by 30 PNG is written to the cache so that the picked URI points to a readable
        // image.
        File photo = new File(chat.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Answering the chooser with the file's URI plays the part of a gallery pick.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.settle();
        Activity preview = app.follow();
        assertTrue(preview instanceof MessagePhotoImagePreviewActivity);
        app.tap("Send");
        // Sending from the preview returns to the chat, which then shows the "Photo" label and a
        // picture_message packet on the server.
        app.finishTo(chat);
        assertTrue(app.texts().contains("Photo"));
        String packets = Chats.packets(app, ann, cid);
        assertTrue(packets, packets.contains("\"type\":\"picture_message\""));

        app.tap("Photo");
        app.follow();
        app.pass(500);
        assertTrue(app.current instanceof GenericImageViewActivity);
        // The full-screen viewer has loaded a drawable and has not closed itself.
        assertNotNull(((ImageView) app.current.findViewById(R.id.snappy_image_viewer)).getDrawable());
        assertFalse(app.current.isFinishing());
    }

    /** D5: the more menu follows, blocks, unblocks, reports and deletes, and opens the profile. */
    @Test
    public void moreMenuActsOnTheServer() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "hello mira");
        Chats.openTab(app, 1);
        app.tap("hello mira");
        Activity chat = app.follow();

        // Follow, See profile and Delete conversation open no dialog, so they are called without a
        // confirmation.
        menu(chat, "Follow", false);
        assertTrue(app.call("GET", "/v110/user/" + Chats.id(ann) + "/", Chats.token(me), null).get("followed").getAsBoolean());
        menu(chat, "Block", true);
        EditText input = chat.findViewById(R.id.edt_message);
        assertEquals("You've blocked this user.", input.getText().toString());
        assertFalse(input.isEnabled());
        // The block shows both on screen and in the conversation's blocked_by_you flag.
        assertTrue(conversation(me, cid).contains("\"blocked_by_you\":true"));
        menu(chat, "Unblock", true);
        assertTrue(input.isEnabled());
        assertTrue(conversation(me, cid).contains("\"blocked_by_you\":false"));
        menu(chat, "See profile", false);
        app.follow();
        assertTrue(app.current instanceof ProfileActivity);
        assertTrue(app.texts().contains("@ann"));
        // This points the driver back at the chat, which stays open behind the profile, so the
        // next taps go to the chat's menu.
        app.current = chat;
        menu(chat, "Report", true);
        // Reporting leaves the conversation blocked by mira.
        assertTrue(conversation(me, cid).contains("\"blocked_by_you\":true"));
        menu(chat, "Delete conversation", false);
        assertTrue(chat.isFinishing());
        // Deleting closes the chat and leaves mira's inbox with no conversations.
        assertEquals("[]", app.call("GET", "/v110/conversation/inbox/", Chats.token(me), null).get("conversation_statuses").toString());
    }

    /** D5: a long chat opens on its latest page; scrolling to the top brings the older messages in. */
    @Test
    public void longChatLoadsOlderMessagesAtTheTop() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "message 1");
        // Ann's messages 2 to 12 follow her first one, twelve in total.
        for (int n = 2; n <= 12; n++) {
            app.call("POST", "/v110/conversation/" + cid + "/send_message/", Chats.token(ann), "{\"text\":\"message " + n + "\"}");
        }
        Chats.openTab(app, 1);
        app.tap("message 12");
        Activity chat = app.follow();
        app.pass(300);
        RecyclerView list = chat.findViewById(R.id.lstMessages);
        // The chat opens with only the latest ten messages.
        assertEquals(10, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        app.pass(300);
        // Reaching the top loads the remaining two older messages, making twelve.
        assertEquals(12, list.getAdapter().getItemCount());
        // The list scrolls to the top again, because loading the older page put "message 1" at
        // position 0.
        list.scrollToPosition(0);
        app.pass(300);
        assertTrue(app.texts().toString(), app.texts().contains("message 1"));
    }

    /** D5: a chat the other user has blocked opens with the reason in place of the input. */
    @Test
    public void refusedChatShowsWhyWithTheInputShut() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "bye mira");
        // Ann blocks the conversation before mira opens it, so the chat opens already refused.
        app.call("POST", "/v110/conversation/" + cid + "/block/", Chats.token(ann), "{}");
        Chats.openTab(app, 1);
        app.tap("bye mira");
        Activity chat = app.follow();
        EditText input = chat.findViewById(R.id.edt_message);
        assertEquals("You can't send messages to this user.", input.getText().toString());
        assertFalse(input.isEnabled());
        assertFalse(chat.findViewById(R.id.btn_send).isEnabled());
    }

    /** Picks an item of the chat's more menu, and confirms its dialog. */
    private void menu(Activity chat, String item, boolean confirm) {
        chat.findViewById(R.id.btnMoreOptions).performClick();
        app.settle();
        app.tap(item);
        // Only items that ask for confirmation pass true, and the dialog's positive button is then
        // pressed.
        if (confirm) {
            app.answer(DialogInterface.BUTTON_POSITIVE);
        }
    }

    private String conversation(JsonObject user, String cid) throws Exception {
        // The JSON is returned as a string so that tests can check single fields with contains.
        return app.call("GET", "/v110/conversation/" + cid + "/", Chats.token(user), null).toString();
    }
}

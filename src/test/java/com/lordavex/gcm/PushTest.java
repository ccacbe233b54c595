/*
 * Tests of the GCM listener service and the push token registration, with a settled user and a
 * second user made in setUp and the main screen launched. push builds the intent GCM would deliver
 * from alternating key and value strings, starts the listener service and waits through run until
 * the service stops itself. The tests then check the bottom-tab badges, the launcher badge
 * broadcast, the posted notifications and where they lead, delivery to an open chat, and the
 * device token the server stores for the user.
 */
package com.lordavex.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.MessageDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1 the push handler behind the GCM stand-in, F2 the push token registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private Application context;
    private JsonObject ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ann = app.settledUser("ann");
        bob = app.signUp("bob").get("token").getAsString();
        app.launch();
    }

    @Test
    public void messageUpdatesTheBadgesAndPostsANotificationThatOpensItsLink() throws Exception {
        ResolveInfo launcher = new ResolveInfo(); // a launcher that shows badge counts
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Registering a receiver for BADGE_COUNT_UPDATE gives the badge broadcast a launcher to
        // resolve to.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        int post = app.post(ann.get("token").getAsString(), "dance", null).get("id").getAsInt();
        // The like gives the notifications screen an entry for the push link to show.
        app.call("POST", "/v1/post/" + post + "/like/", bob, "{}");

        // The badge 4 is the notification count and unseen_conversations 2 the message count.
        push("badge", "4", "message", "bob liked your video.", "appLink", "https://videoapp.example/me/notifications",
                "conversation_data", "{\"conversation_id\": \"9\", \"unseen_conversations\": 2}");
        assertEquals("4", tabBadge(3)); // notifications
        assertEquals("2", tabBadge(1)); // messages
        // The launcher badge is the sum of both counts: 4 + 2 = 6.
        assertEquals(6, launcherBadge());

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("bob liked your video.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the notification's PendingIntent opens its app link, and follow makes that screen
        // current.
        shown.get(0).contentIntent.send();
        app.follow();
        assertTrue(app.current instanceof MainActivity);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("bob ") && t.contains("liked")));
    }

    @Test
    public void aNewPacketGoesToTheOpenChatAndOtherChatsNotify() throws Exception {
        String conversation = app.call("GET", "/v110/user/" + ann.get("user_id").getAsInt() + "/conversation/?through=0", bob, null)
                .getAsJsonObject("conversation").get("id").getAsString();
        app.call("POST", "/v110/conversation/" + conversation + "/send_message/", bob, "{\"text\": \"hi ann\"}");
        // The chat fetches a pushed message only when it is newer than the last one shown, whose
        // age the server gives in whole seconds: the last one is a second old.
        Thread.sleep(1100);
        app.start(new Intent(context, MessageDetailActivity.class).putExtra("conversationId", conversation).putExtra("userName", "bob"));
        assertTrue(app.texts().toString(), app.texts().contains("hi ann"));

        app.call("POST", "/v110/conversation/" + conversation + "/send_message/", bob, "{\"text\": \"still there?\"}");
        // message_time is now, later than the last message shown, and the chat for this
        // conversation is open, so the message appears in it and no notification is posted.
        push("message", "bob: still there?", "conversation_data",
                "{\"conversation_id\": \"" + conversation + "\", \"unseen_conversations\": 1, \"message_time\": " + System.currentTimeMillis() + "}");
        assertTrue(app.texts().toString(), app.texts().contains("still there?"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // Conversation 999 is not the open chat, so this push posts a notification.
        push("message", "carol: hello", "conversation_data", "{\"conversation_id\": \"999\", \"unseen_conversations\": 2}");
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void aRefreshedTokenIsRegisteredForTheUser() throws Exception {
        // Starting the instance-id listener service triggers a token refresh, and runServices runs
        // the services it starts.
        run(Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1).get());
        app.runServices();
        // The token the app is expected to register is read the same way.
        String token = InstanceID.getInstance(context).getToken("", "GCM", null);
        // Polls up to 50 × 100 ms for the server to record a device for the user.
        for (int i = 0; i < 50 && app.server.devices(ann.get("user_id").getAsInt()).isEmpty(); i++) {
            Thread.sleep(100);
            app.settle();
        }
        // The user must have exactly this one token.
        assertEquals(List.of(token), List.copyOf(app.server.devices(ann.get("user_id").getAsInt())));
    }

    /** A push message as GCM hands it to the app's listener service; waits until the service has handled it. */
    private void push(String... keysAndValues) throws Exception {
        Intent message = new Intent(context, MyGcmListenerService.class).putExtra("from", "gcm");
        // Keys and values alternate, so an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        run(Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1).get());
    }

    private void run(Service service) throws Exception {
        // Waits up to 50 × 50 ms, 2.5 s in all, for the service to stop itself, then settles
        // whether or not it did.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        app.settle();
    }

    private String tabBadge(int tab) {
        AHBottomNavigation tabs = app.current.findViewById(com.lordavex.R.id.bottom_navigation);
        TextView badge = tabs.getViewAtPosition(tab).findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
        // A hidden badge gives "", so a tab without a badge compares as empty.
        return badge.isShown() ? badge.getText().toString() : "";
    }

    private int launcherBadge() {
        // Stays -1 when no badge broadcast was sent; when there are several, the last one's count
        // wins.
        int count = -1;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (sent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}

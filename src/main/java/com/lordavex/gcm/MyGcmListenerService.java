/*
 * Handles incoming push messages. It reads the text, link, image URLs and badge counts from the
 * bundle, stores the badge counts and broadcasts that they changed. It then posts a system
 * notification, unless the message belongs to the conversation already open in
 * MessageDetailActivity; in that case the open screen is told instead. Posting needs a token from
 * Scorp, creates a high-importance channel on Android O and later, downloads images synchronously
 * through Picasso, and reuses notification id 1 so a new notification replaces the previous one.
 */
package com.lordavex.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.lordavex.R;
import com.lordavex.ScorpApplication;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.network.responsemodels.conversation.Conversation;
import com.lordavex.utils.Scorp;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // A null bundle changes nothing: no badge update and no notification.
        if (bundle == null) {
            return;
        }

        boolean shouldShowNotification = true;

        // Extract the app link and message from the bundle.
        String appLink = bundle.getString("appLink");
        String message = bundle.getString("message");
        // Missing image keys give null here; showNotification also treats empty strings as absent.
        String image = bundle.containsKey("image") ? bundle.getString("image") : null;
        String largeIcon = bundle.containsKey("large_icon") ? bundle.getString("large_icon") : null;

        // Stays 0 when there is no badge key, so the launcher badge sum below then counts only
        // unseen conversations.
        int count = 0;
        try {
            if (bundle.containsKey("badge")) {
                // parseInt throws on a null or non-numeric value; the catch then skips the
                // stored-count update and the badge broadcast below.
                count = Integer.parseInt(bundle.getString("badge"));
            }
            if (bundle.containsKey("badge")) {
                Scorp.getInstance().setBadgeCount(this, count);
                Intent intent = new Intent("update_notification_badge");
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ConversationPayload conversionPayload = null;

        // Extract conversation package data
        try {
            if (bundle.containsKey("conversation_data")) {
                Gson gson = new Gson();
                // Malformed JSON makes fromJson throw into the empty catch, leaving
                // conversionPayload null, so the notification is shown as normal.
                conversionPayload = gson.fromJson(bundle.getString("conversation_data"),
                        ConversationPayload.class);
            }

            if (conversionPayload != null) {
                // A null or zero unseen count leaves the launcher badge and the stored
                // conversation count as they were.
                if (conversionPayload.unseenConversations != null &&
                    conversionPayload.unseenConversations != 0) {

                    // The launcher badge is the notification badge plus unseen conversations; for
                    // example, badge "3" and 2 unseen conversations give 5.
                    ShortcutBadger.applyCount(getApplicationContext(), count + conversionPayload.unseenConversations);
                    Scorp.getInstance().setConversationBadgeCount(this, conversionPayload.unseenConversations);
                    Intent intent = new Intent("update_conversation_badge");
                    sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            // Silently fail...
        }

        // Dont show notifications if the app is currently shown msg detail
        if(conversionPayload != null) {
            ScorpApplication app = ScorpApplication.getInstance();
            if(app != null) {
                Activity currentAct = app.getCurrentActivity();
                // The instanceof test alone already rules out null.
                if (currentAct != null && currentAct instanceof MessageDetailActivity) {
                    MessageDetailActivity currentActMsgDetail = (MessageDetailActivity)currentAct;
                    Conversation c = currentActMsgDetail.getConversation();
                    // The message is for the conversation on screen, so that screen gets the
                    // message time and the system notification is suppressed.
                    if(c != null && conversionPayload.conversationId != null &&
                        c.id.equals(conversionPayload.conversationId)) {
                        // App is currently shown msg detail
                        currentActMsgDetail.onNewPacketReceived(conversionPayload.messageTime);
                        shouldShowNotification = false;
                    }
                }
            }
        }

        if(shouldShowNotification) {
            // Show the notification that contains the link and the message.
            showNotification(message, appLink, image, largeIcon);
        }
    }

    /**
     * Builds and posts the notification; it returns early when Scorp gives no token, so nothing is
     * shown in that case.
     */
    private void showNotification(String message, String appLink, String image, String largeIcon) {
        String token = Scorp.getInstance().getToken(MyGcmListenerService.this);
        if (token == null) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);

        if (appLink != null)
            intent.putExtra("appLink", appLink);

        // CLEAR_TOP closes any activities above an existing MainActivity, so the tap lands on it
        // with the new appLink extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous matching PendingIntent, so
        // only the newest appLink stays deliverable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            String channelName = getString(R.string.bottom_notification);

            // The channel is created only once; later calls find it and leave its existing
            // settings alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("scorpapp_notification_channel") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("scorpapp_notification_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Scorp app notifications");

                notificationManager.createNotificationChannel(notificationChannel);
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    "scorpapp_notification_channel")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("Scorp")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            if(image != null && !image.isEmpty()) {
                try {
                    NotificationCompat.BigPictureStyle bigPicStyle =
                            new NotificationCompat.BigPictureStyle();

                    // Picasso's get() blocks until the image downloads and must not run on the
                    // main thread; NO_CACHE and NO_STORE bypass the memory cache both ways.
                    bigPicStyle.bigPicture(Picasso.with(this).load(image)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get())
                            .setBigContentTitle("Scorp")
                            .setSummaryText(message);

                    // With both a big picture and a large icon, the icon is set on the collapsed
                    // builder and also on the expanded style.
                    if(largeIcon != null && !largeIcon.isEmpty()) {
                        builder.setLargeIcon(Picasso.with(this).load(largeIcon)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get());

                        bigPicStyle.bigLargeIcon(Picasso.with(this).load(largeIcon)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get());
                    }

                    builder.setStyle(bigPicStyle);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            } else if(largeIcon != null && !largeIcon.isEmpty()) {
                try {
                    builder.setLargeIcon(Picasso.with(this).load(largeIcon)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get());
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }

            try {
                // The fixed id 1 means each notification replaces the last one instead of
                // stacking.
                notificationManager.notify(1, builder.build());
            } catch(RuntimeException e) {
                // Retry the notification on the main thread
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.notify(1, builder.build());
                    }
                });

                Crashlytics.logException(e);
            }
        }
    }
}

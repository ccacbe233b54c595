/*
 * Tests sharing from a post's menu, with the post opened from a web link while another account is
 * signed in. Tapping share counts one share on the server straight away and shows the share
 * options dialog. Its buttons start intents whose text combines the post title, the owner's handle
 * and the post link, and with the Facebook package installed, the downloaded video is handed to
 * the Facebook SDK's activity. A post whose owner limited sharing to themselves shows a menu
 * without the share item.
 */
package com.lordavex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.lordavex.views.ShareOptionsDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Intents can be started from the application context or from the post screen, so the
     * application's queue is checked first and the activity's second; null if neither has one.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent != null ? intent : shadowOf(activity).getNextStartedActivity();
    }

    /** B3: the share item of a post's menu counts the share and offers the share options. */
    @Test
    public void postIsSharedAsTextAndToFacebook() throws Exception {
        String bob = app.signUp("bob").get("token").getAsString();
        int song = app.post(bob, "songs", null).get("id").getAsInt();
        String token = app.settledUser("alice").get("token").getAsString();
        Activity postScreen = app.openLink("https://videoapp.example/s/" + song);
        app.tap(R.id.btnMoreOptions);
        app.tap("share");
        JsonObject post = app.call("GET", "/v110/post/?p=" + song, token, null).getAsJsonObject("post");
        // The share is counted when the menu item is tapped, before any option is chosen.
        assertEquals(1, post.get("share_count").getAsInt());
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof ShareOptionsDialog && options.isShowing());

        app.tap(options.findViewById(R.id.main_share_whatsapp_image));
        Intent sent = next(postScreen);
        // The messaging option targets its app's package directly, with text worded differently
        // from the generic send below.
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Watch this: \"songs\" by @bob https://videoapp.example/s/" + song, sent.getStringExtra(Intent.EXTRA_TEXT));
        app.tap(options.findViewById(R.id.main_share_other_image));
        sent = next(postScreen);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Watch \"songs\" by @bob: https://videoapp.example/s/" + song, sent.getStringExtra(Intent.EXTRA_TEXT));

        // with the Facebook app there, the downloaded video is marked and handed to Facebook's share dialog
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing a package with this name makes the app see the Facebook app as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        app.tap(options.findViewById(R.id.main_share_facebook_image));
        // A confirmation dialog comes before the hand-off and is accepted here.
        app.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FacebookActivity.class.getName(), next(postScreen).getComponent().getClassName());
        // The dialog keeps the path of the file it downloaded; its content must equal the video
        // body the test server serves for this post.
        byte[] video = Files.readAllBytes(new File(((ShareOptionsDialog) options).getFacebookVideoPath()).toPath());
        assertEquals("video of songs", new String(video, StandardCharsets.UTF_8));
    }

    /** B3: a post whose owner turned sharing off has no share item in its menu. */
    @Test
    public void postWithSharingOffOffersNoShare() throws Exception {
        String bob = app.signUp("bob").get("token").getAsString();
        int song = app.post(bob, "songs", null).get("id").getAsInt();
        // The owner sets post sharing to "me" before the other account opens the post.
        app.call("POST", "/v110/user/privacy/share/post/", bob, "{\"privacy\":\"me\"}");
        String token = app.settledUser("alice").get("token").getAsString();
        app.openLink("https://videoapp.example/s/" + song);
        app.tap(R.id.btnMoreOptions);
        // The menu must be open, as its spam item shows, so that the missing share item proves
        // something.
        assertTrue(app.texts().toString(), app.texts().contains("Report as spam"));
        assertFalse(app.texts().contains("share"));
    }
}

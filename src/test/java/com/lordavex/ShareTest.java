package com.lordavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;
import com.lordavex.views.ShareOptionsDialog;

import org.junit.After;
import org.junit.Before;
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

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent != null ? intent : shadowOf(activity).getNextStartedActivity();
    }

    /** B3: the share item of a post's menu counts the share and offers the share options. */
    @Test
    public void postIsSharedAsTextAndToFacebook() throws Exception {
        String bob = app.signUp("bob").get("token").getAsString();
        int song = Posts.make(app, bob, "songs").get("id").getAsInt();
        String token = app.logIn("alice").get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        Activity postScreen = app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/s/" + song),
                RuntimeEnvironment.getApplication(), MainActivity.class));
        Screen.tap(app, R.id.btnMoreOptions);
        Screen.tap(app, "share");
        JsonObject post = app.call("GET", "/v110/post/?p=" + song, token, null).getAsJsonObject("post");
        assertEquals(1, post.get("share_count").getAsInt());
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof ShareOptionsDialog && options.isShowing());

        Screen.press(app, options.findViewById(R.id.main_share_whatsapp_image));
        Intent sent = next(postScreen);
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Watch this: \"songs\" by @bob https://videoapp.example/s/" + song, sent.getStringExtra(Intent.EXTRA_TEXT));
        Screen.press(app, options.findViewById(R.id.main_share_other_image));
        sent = next(postScreen);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Watch \"songs\" by @bob: https://videoapp.example/s/" + song, sent.getStringExtra(Intent.EXTRA_TEXT));

        // with the Facebook app there, the downloaded video is marked and handed to Facebook's share dialog
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        Screen.press(app, options.findViewById(R.id.main_share_facebook_image));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(FacebookActivity.class.getName(), next(postScreen).getComponent().getClassName());
        byte[] video = Files.readAllBytes(new File(((ShareOptionsDialog) options).getFacebookVideoPath()).toPath());
        assertEquals("video of songs", new String(video, StandardCharsets.UTF_8));
    }

    /** B3: a post whose owner turned sharing off has no share item in its menu. */
    @Test
    public void postWithSharingOffOffersNoShare() throws Exception {
        String bob = app.signUp("bob").get("token").getAsString();
        int song = Posts.make(app, bob, "songs").get("id").getAsInt();
        app.call("POST", "/v110/user/privacy/share/post/", bob, "{\"privacy\":\"me\"}");
        String token = app.logIn("alice").get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/s/" + song),
                RuntimeEnvironment.getApplication(), MainActivity.class));
        Screen.tap(app, R.id.btnMoreOptions);
        assertTrue(app.texts().toString(), app.texts().contains("Report as spam"));
        assertFalse(app.texts().contains("share"));
    }
}

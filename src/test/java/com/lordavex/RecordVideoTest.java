/*
 * Checks the stop-motion recorder against Robolectric's camera shadow, using the CreatePostBase
 * helpers to open it, hold the capture button, merge the parts and publish. Each test picks a
 * topic, by typing a new headline, choosing a popular one or searching. It then records parts and
 * checks the camera, the flash, the toasts and the button states. After merging, it reads the
 * session files written under the files directory, whose contents must be the kept parts joined in
 * order. The last test reaches the recorder from a record link, a topic page and a post.
 */
package com.lordavex;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.camera.VideoPreviewActivityWithCameraSwitch;
import com.lordavex.network.responsemodels.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** C1: recording a stop-motion video, from the main screen's button and from a topic or a post. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest extends CreatePostBase {

    @Test
    public void recordsPartsWithTheBackCameraForANewTopic() throws Exception {
        Activity recorder = openRecorder();
        app.type(R.id.etNewHeadline, "first steps");
        tap(R.id.icnSelect);
        assertTrue(app.texts().toString(), app.texts().contains("FIRST STEPS"));
        // The recorder first opens camera 1, with the flash icon hidden; switching opens camera 0
        // and shows the flash icon.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, recorder.findViewById(R.id.flashIcon).getVisibility());

        tap(R.id.switchCameraIcon);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.flashIcon).getVisibility());
        tap(R.id.flashIcon);
        // Tapping the flash sets torch mode in camera 0's parameters.
        assertEquals("the torch is on", Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());

        hold(3000, "part-a", 3000);
        hold(3000, "part-b", 3000);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.deleteButton).getVisibility());
        // Delete removes the last part, part-b, so only part-a stays before part-c.
        tap(R.id.deleteButton);
        hold(20000, "part-c", 12000);
        // Once the length limit is reached the capture button hides.
        assertEquals("the recorder stops at its limit", View.INVISIBLE, recorder.findViewById(R.id.btn_capture).getVisibility());

        Activity preview = merge();
        assertTrue(preview instanceof VideoPreviewActivityWithCameraSwitch);
        assertTrue(app.texts().contains("FIRST STEPS"));
        assertTrue("a new topic asks for its category", preview.findViewById(R.id.btnTopicCategory).isShown());
        // Each merge writes into videos/<session_id> under the files directory, and the preview's
        // intent carries that session id.
        File session = new File(new File(recorder.getFilesDir(), "videos"), preview.getIntent().getStringExtra("session_id"));
        // The merged and compressed files hold the kept parts' bytes in order: part-a then part-c.
        assertEquals("part-apart-c", new String(Files.readAllBytes(new File(session, "output.mp4").toPath())));
        assertEquals("part-apart-c", new String(Files.readAllBytes(new File(session, "compressed.mp4").toPath())));
    }

    @Test
    public void dropsAPartTooShortOrUnreadable() throws Exception {
        Activity recorder = openRecorder();
        app.type(R.id.etNewHeadline, "oops");
        tap(R.id.icnSelect);
        hold(0, "part-0", 100);
        // A part held for 0 ms is dropped with the too-short warning.
        assertEquals(recorder.getString(R.string.video_record_long_warning), ShadowToast.getTextOfLatestToast());
        hold(3000, "broken", 0);
        // A part that records nothing is dropped with the failure warning.
        assertEquals(recorder.getString(R.string.video_record_last_part_failure), ShadowToast.getTextOfLatestToast());
        // With both parts dropped, there is nothing to merge.
        assertEquals("no part is kept", View.INVISIBLE, recorder.findViewById(R.id.mergeButton).getVisibility());
    }

    @Test
    public void picksAPopularTopicOrFindsOneBySearch() throws Exception {
        String star = app.signUp("star").get("token").getAsString();
        // Three topics exist on the server; the id of DANCE BATTLE is kept for the last check.
        app.post(star, "COOKING", null);
        int battle = app.post(star, "DANCE BATTLE", null).getAsJsonObject("topic").get("id").getAsInt();
        app.post(star, "DANCE", null);
        Activity recorder = openRecorder();
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("COOKING", "DANCE BATTLE", "DANCE")));
        pick("COOKING");
        // After picking, the recorder shows only the chosen topic; back returns to the topic list.
        assertTrue(app.texts().toString(), app.texts().contains("COOKING") && !app.texts().contains("DANCE"));
        recorder.onBackPressed();
        app.settle();

        app.type(R.id.etNewHeadline, "danc");
        // The search for danc matches both titles containing DANCE and not COOKING.
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("DANCE BATTLE", "DANCE")) && !app.texts().contains("COOKING"));
        pick("DANCE BATTLE");
        hold(20000, "part-t", 15000);
        Activity preview = merge();
        assertFalse("a topic on the server asks for no category", preview.findViewById(R.id.btnTopicCategory).isShown());
        share(0);
        JsonObject post = upload();
        // The published post joins the existing topic rather than creating a new one.
        assertEquals(battle, post.getAsJsonObject("topic").get("id").getAsInt());
    }

    /** Taps the row of a topic in the recorder's topic list. */
    private void pick(String title) {
        // Clicks every row whose Topic title matches; getChildAt(i) is row i's view only while the
        // list sits at its top, as it does here.
        ListView list = app.current.findViewById(R.id.lstHeadlines);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Topic) list.getItemAtPosition(i)).title.equals(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        app.settle();
    }

    @Test
    public void recordsHandsFreeAtSlowSpeed() throws Exception {
        Activity recorder = openRecorder();
        app.type(R.id.etNewHeadline, "slowly");
        tap(R.id.icnSelect);
        // Slow speed is chosen before any part, and the preview later receives it as recordRate 0.
        tap(R.id.camera_rate_slow_textview);
        clip("part-h", 5000);
        // The hands-free steps run while holding the monitor of ShadowPausedSystemClock's class,
        // so any code that synchronizes on that class waits until they end.
        synchronized (ShadowPausedSystemClock.class) {
            tap(R.id.handsfreeIcon);
            assertTrue("the countdown shows", recorder.findViewById(R.id.txHandsfreeCountdown).isShown());
            // Four seconds let the hands-free countdown run out so that recording starts.
            app.pass(4000);
            record(5000, "part-h");
            // Tapping the hands-free layout stops it, and the layout is gone afterwards.
            tap(R.id.lyt_handfree);
        }
        assertEquals(View.GONE, recorder.findViewById(R.id.lyt_handfree).getVisibility());
        hold(3000, "part-i", 3000);
        assertEquals("slow parts may last half the time", View.INVISIBLE, recorder.findViewById(R.id.btn_capture).getVisibility());

        Activity preview = merge();
        assertEquals(0, preview.getIntent().getIntExtra("recordRate", 1));
        File session = new File(new File(recorder.getFilesDir(), "videos"), preview.getIntent().getStringExtra("session_id"));
        // The output joins part-h and part-i in recording order.
        assertEquals("part-hpart-i", new String(Files.readAllBytes(new File(session, "output.mp4").toPath())));
    }

    @Test
    public void opensWithTheTopicOfARecordLinkATopicOrAPost() throws Exception {
        JsonObject post = app.post(app.signUp("star").get("token").getAsString(), "DANCE BATTLE", null);
        int topic = post.getAsJsonObject("topic").get("id").getAsInt();
        // A record link with a tid opens the recorder with that topic already chosen.
        app.openLink("https://videoapp.example/record?tid=" + topic);
        assertTrue(app.current instanceof StopMotionActivityWithCameraSwitch);
        assertTrue(app.texts().toString(), app.texts().contains("DANCE BATTLE") && app.texts().contains("Record"));

        // A topic's page opens its newest post by itself; the user stays on the page.
        app.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/headline/" + topic + "/popular"))
                .setClass(app.current, MainActivity.class), false);
        // Taps the topic page's record button, found by its label.
        app.tap(app.current.getString(R.string.label_record_on_topic));
        app.follow();
        assertTrue(app.current instanceof StopMotionActivityWithCameraSwitch);
        assertTrue(app.texts().toString(), app.texts().contains("DANCE BATTLE") && app.texts().contains("Record"));

        app.openLink("https://videoapp.example/s/" + post.get("id").getAsInt());
        // The post page's button opens the recorder with the post's topic typed in the topic
        // field.
        tap(R.id.btnScorpCek);
        app.follow();
        assertTrue(app.current instanceof StopMotionActivityWithCameraSwitch);
        assertEquals("the topic waits in the topic field", "DANCE BATTLE",
                ((EditText) app.current.findViewById(R.id.etNewHeadline)).getText().toString());
    }
}

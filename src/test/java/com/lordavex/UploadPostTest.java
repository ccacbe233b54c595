/*
 * Tests of cover choice, upload progress and upload failures, built on helpers inherited from
 * CreatePostBase that record a topic, share it with a chosen cover and read a user's posts from
 * the server. The cover test registers coloured frames for a recorded clip. It starts the upload
 * service by hand so it can watch the progress bar show and hide, then fetches the stored video
 * and thumbnail to compare them with what was recorded. The failure tests stop the server or skip
 * the topic, then check the dialog, the hidden progress bar and the app's upload flag.
 */
package com.lordavex;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordavex.utils.Scorp;
import com.lordavex.views.ShareOptionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C4 and C5: choosing the cover frame, the upload with its progress, and a failed upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPostTest extends CreatePostBase {

    /** The camera's 15 s clip: second i is one colour. */
    private static int colour(int second) {
        // Red rises by 17 each second and blue falls by 17, so seconds 0 to 14 each get their own
        // colour; colour(9) is rgb(153, 40, 102).
        return Color.rgb(second * 17, 40, 255 - second * 17);
    }

    @Test
    public void theChosenCoverAndTheVideoReachTheProfileAndTheFollowersFeed() throws Exception {
        JsonObject fan = app.signUp("fan");
        // The new user follows the current user, so the uploaded post must show up in that user's
        // feed.
        app.call("POST", "/v1/user/" + me.get("user_id").getAsInt() + "/follow/", fan.get("token").getAsString(), "{}");
        for (int second = 0; second < 15; second++) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour(second));
            // Each frame is registered at second × 1,000,000 microseconds under the data source
            // "part-u", the same name the recording below uses, so frame 9 is the one at
            // 9,000,000.
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("part-u"), second * 1000000L, frame);
        }
        recordNewTopic("cover story", "part-u");

        // Index 9 picks the cover frame, and the thumbnail is later compared with colour(9).
        Activity main = share(9);
        View bar = main.findViewById(R.id.progressDecription);
        startService();
        // Runs the main looper one task at a time instead of settling, so the short spell with the
        // bar shown is not skipped. It stops as soon as the bar shows or after 10 s of wall time,
        // and sleeps when the looper is idle so background work can post tasks.
        for (long end = System.currentTimeMillis() + 10000; !bar.isShown() && System.currentTimeMillis() < end; ) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
        // The "preparing" text is checked while the bar is still showing.
        assertTrue(app.texts().contains(main.getString(R.string.progress_video_preparing)));
        // The bar hides once the upload has ended; only then are the toast and the share dialog
        // checked.
        app.until(() -> !bar.isShown());
        assertEquals("Your video is posted.", ShadowToast.getTextOfLatestToast());
        assertTrue("the share options", ShadowDialog.getLatestDialog() instanceof ShareOptionsDialog);

        JsonArray mine = posts(me.get("user_id").getAsInt()).getAsJsonArray("posts");
        assertEquals(1, mine.size());
        JsonObject post = mine.get(0).getAsJsonObject();
        assertEquals("COVER STORY", post.getAsJsonObject("topic").get("title").getAsString());
        // The uploaded video's bytes read back as the text "part-u", the name the clip was
        // recorded under.
        assertEquals("part-u", new String(new URL(post.get("video").getAsString()).openStream().readAllBytes()));
        byte[] jpeg = new URL(post.get("thumbnail").getAsString()).openStream().readAllBytes();
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(jpeg));
        // The centre pixel of the thumbnail must be within 12 of colour(9) in red and blue; green
        // is 40 in every frame, so it is not checked. The hex pixel is the failure message.
        int pixel = thumbnail.getRGB(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colour(9))) < 12
                && Math.abs(Color.blue(pixel) - Color.blue(colour(9))) < 12);
        JsonArray feed = app.call("GET", "/v110/feed/", fan.get("token").getAsString(), null).getAsJsonArray("posts");
        // The new post must head the follower's feed.
        assertEquals(post.get("id").getAsInt(), feed.get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void anUploadWithoutConnectionIsReported() throws Exception {
        recordNewTopic("lost signal", "part-l");
        share(0);
        // The server stops after sharing but before the service starts, so the upload's request
        // has no connection.
        app.server.stop();
        startService();
        app.until(() -> app.current.getString(R.string.no_connection_try_again).equals(app.dialogText()));
        assertFalse(app.current.findViewById(R.id.progressDecription).isShown());
        // The shared upload flag must be cleared after a failure, or no new recording could start.
        assertFalse("a new recording may start", Scorp.getInstance().isUploading);
    }

    @Test
    public void aPostWithoutATopicIsRefusedAndReported() throws Exception {
        openRecorder();
        ((EditText) app.current.findViewById(R.id.etNewHeadline)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.settle();
        hold(20000, "part-n", 15000);
        merge();
        share(0);
        // The upload service runs through runServices here, because this test does not watch the
        // bar while it shows.
        app.runServices();
        app.until(() -> app.current.getString(R.string.error_warning).equals(app.dialogText()));
        assertFalse(app.current.findViewById(R.id.progressDecription).isShown());
        // The refused upload must leave the user with no posts on the server.
        assertEquals(0, posts(me.get("user_id").getAsInt()).getAsJsonArray("posts").size());
    }

    @Test
    public void anotherAppsBroadcastDoesNotDriveTheUploadProgress() throws Exception {
        Activity main = app.launch();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The other package must be installed before a context for it can be created.
        shadowOf(main.getPackageManager()).installPackage(other);
        Context otherApp = main.createPackageContext(other.packageName, 0);
        // Sends the upload action from another package once with state 1 and once with no state;
        // the progress bar must stay hidden after both.
        otherApp.sendBroadcast(new Intent("scorp_video_upload").putExtra("state", 1));
        otherApp.sendBroadcast(new Intent("scorp_video_upload"));
        app.settle();
        assertFalse(main.findViewById(R.id.progressDecription).isShown());
    }

    /** Starts the upload service that the cover screen started, without settling. */
    @SuppressWarnings("unchecked")
    private void startService() throws Exception {
        Intent next;
        // Skips started-service intents that carry no component until it reaches one that names a
        // class.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent() == null) {
        }
        // The class comes from the intent's component; startCommand(0, 1) passes flags 0 and start
        // id 1, and the looper is not settled afterwards so the caller can watch the bar.
        Robolectric.buildService((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next)
                .create().startCommand(0, 1);
    }
}

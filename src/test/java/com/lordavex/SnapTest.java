package com.lordavex;

import android.app.Activity;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lordavex.activities.GenericImageViewActivity;
import com.lordavex.activities.SnapVideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnapTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** D7: a received snap photo and snap video open full screen once, and the server marks them opened. */
    @Test
    public void receivedSnapsOpenOnceAndAreMarkedOpened() throws Exception {
        JsonObject me = Chats.settledUser(app, "mira");
        JsonObject ann = app.signUp("ann");
        String cid = Chats.write(app, ann, Chats.id(me), false, "look at this");
        Chats.upload(app, ann, cid, "send_snap_picture", "picture", png());
        Chats.upload(app, ann, cid, "send_snap_video", "video", "a short snap video".getBytes());
        Chats.openTab(app, 1);
        Chats.tap(app, "Snap video");
        Activity chat = app.follow();
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Snap photo", "Tap to view")));

        Chats.tap(app, "Snap photo");
        Chats.pass(app, 500);
        Activity viewer = app.follow();
        assertTrue(viewer instanceof GenericImageViewActivity);
        assertNotNull(((ImageView) viewer.findViewById(R.id.snappy_image_viewer)).getDrawable());
        assertTrue(Chats.packets(app, ann, cid).contains("\"snap_picture_message\":{\"text\":\"Snap photo\",\"title\":\"Snap photo\",\"subtitle\":\"Opened\""));

        app.current = chat;
        Chats.pass(app, 500);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Snap video", "Tap to view")));
        Chats.tap(app, "Snap video");
        Chats.pass(app, 500);
        Activity player = app.follow();
        assertTrue(player instanceof SnapVideoPlayerActivity);
        assertEquals("a short snap video", new String(Files.readAllBytes(new File(player.getIntent().getStringExtra("videoUrl")).toPath())));
        assertTrue(Chats.packets(app, ann, cid).contains("\"snap_video_message\":{\"text\":\"Snap video\",\"title\":\"Snap video\",\"subtitle\":\"Opened\""));

        app.current = chat;
        Chats.pass(app, 500);
        assertFalse(app.texts().contains("Tap to view"));
        Chats.tap(app, "Snap photo");
        Chats.tap(app, "Snap video");
        Chats.pass(app, 500);
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}

package com.lordavex;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import com.lordavex.camera.VideoPreviewActivityWithCameraSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C1: recording a stop-motion video from the main screen's button. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest extends CreatePostBase {

    @Test
    public void recordsPartsWithTheBackCameraForANewTopic() throws Exception {
        Activity recorder = openRecorder();
        type(R.id.etNewHeadline, "first steps");
        tap(R.id.icnSelect);
        assertTrue(app.texts().toString(), app.texts().contains("FIRST STEPS"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, recorder.findViewById(R.id.flashIcon).getVisibility());

        tap(R.id.switchCameraIcon);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.flashIcon).getVisibility());
        tap(R.id.flashIcon);

        hold(3000, "part-a", 3000);
        hold(3000, "part-b", 3000);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.deleteButton).getVisibility());
        tap(R.id.deleteButton);
        hold(20000, "part-c", 12000);
        assertEquals("the recorder stops at its limit", View.INVISIBLE, recorder.findViewById(R.id.btn_capture).getVisibility());

        tap(R.id.mergeButton);
        for (int i = 0; i < 3; i++) {
            idle(300);
            await(300);
        }
        Activity preview = app.follow();
        assertTrue(preview instanceof VideoPreviewActivityWithCameraSwitch);
        tap(R.id.txColorFiltersDone);
        assertTrue(app.texts().contains("FIRST STEPS"));
        assertTrue("a new topic asks for its category", preview.findViewById(R.id.btnTopicCategory).isShown());
        File session = new File(new File(recorder.getFilesDir(), "videos"), preview.getIntent().getStringExtra("session_id"));
        assertEquals("part-apart-c", new String(Files.readAllBytes(new File(session, "output.mp4").toPath())));
        assertEquals("part-apart-c", new String(Files.readAllBytes(new File(session, "compressed.mp4").toPath())));
    }
}

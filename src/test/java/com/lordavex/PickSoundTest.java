/*
 * Opens the recorder through CreatePostBase and picks a sound, first from a category list and then
 * from a search. It checks that the recorder shows each choice and that the uploaded post names
 * the last one. A second test checks that a two-word search narrows the list to one sound.
 */
package com.lordavex;

import android.app.Activity;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C2: picking a sound for the recording, from a category or by search; the post carries it. */
@RunWith(RobolectricTestRunner.class)
public class PickSoundTest extends CreatePostBase {

    @Test
    public void aSoundFromACategoryOrASearchGoesBackToTheRecorderAndIntoThePost() throws Exception {
        Activity recorder = openRecorder();
        app.type(R.id.etNewHeadline, "beach day");
        tap(R.id.icnSelect);
        // The phone reads the downloaded sound's track.
        File session = new File(recorder.getFilesDir(), "videos").listFiles()[0];
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(session + "/downloadedExternalSound.mp3"),
                MediaFormat.createAudioFormat("audio/raw", 22050, 1), new byte[0]);

        tap(R.id.btn_addaudio);
        // The sound screen lists categories; the first, Top hits, is opened.
        Activity sounds = app.follow();
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Top hits", "Chill", "Party")));
        ((RecyclerView) sounds.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        app.settle();
        Activity tracks = app.follow();
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Top hits", "Morning Walk", "City Lights")));
        RecyclerView list = tracks.findViewById(R.id.recyclerView);
        // Tapping the second track, City Lights, plays it, and only a played track shows its
        // choose button.
        list.getChildAt(1).performClick();
        app.settle();
        assertTrue("the played track can be chosen", list.getChildAt(1).findViewById(R.id.btnChoose).isShown());
        list.getChildAt(1).findViewById(R.id.btnChoose).performClick();
        app.settle();
        // Finishes the track and category screens in turn to return to the recorder.
        app.finishTo(sounds);
        app.finishTo(recorder);
        // The recorder label joins title and artist with " - " and updates after the choice, so
        // the test waits for it.
        app.until(() -> app.texts().contains("City Lights - Night Drive"));
        assertTrue(app.texts().toString(), app.texts().contains("City Lights - Night Drive"));

        tap(R.id.btn_addaudio);
        sounds = app.follow();
        SearchView search = sounds.findViewById(R.id.search_view);
        // The search view is expanded so the query applies; pass lets time go by for the results
        // to arrive.
        search.setIconified(false);
        search.setQuery("walk", false);
        app.pass(600);
        assertTrue(app.texts().toString(), app.texts().contains("Morning Walk"));
        list = sounds.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        app.settle();
        list.getChildAt(0).findViewById(R.id.btnChoose).performClick();
        app.settle();
        app.finishTo(recorder);
        app.until(() -> app.texts().contains("Morning Walk - Studio Band"));
        // The later search choice replaces City Lights.
        assertTrue(app.texts().toString(), app.texts().contains("Morning Walk - Studio Band"));

        // Records, merges, shares and uploads, then expects the post's external_audio to be
        // Morning Walk.
        hold(20000, "part-s", 15000);
        merge();
        share(0);
        JsonObject post = upload();
        assertEquals("Morning Walk", post.getAsJsonObject("external_audio").get("name").getAsString());
    }

    @Test
    public void aSearchOfTwoWordsListsOnlyTheSoundTheyName() throws Exception {
        openRecorder();
        app.type(R.id.etNewHeadline, "beach day");
        tap(R.id.icnSelect);
        tap(R.id.btn_addaudio);
        SearchView search = app.follow().findViewById(R.id.search_view);
        search.setIconified(false);
        search.setQuery("night drive", false);
        app.pass(600);
        // Both words must match one sound: night drive names City Lights' artist, so Last Dance is
        // left out.
        assertTrue(app.texts().toString(), app.texts().contains("City Lights") && !app.texts().contains("Last Dance"));
    }
}

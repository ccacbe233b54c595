/*
 * Records a new topic through CreatePostBase, sets preview options, then uploads and checks what
 * the server received and stored. The first test covers a filter, a voice, a caption mention
 * picked from a user search, and a topic category. AppDriver.kept reads fields of the server's
 * store that the returned post JSON does not show. The second test checks that the pitch command
 * uses the microphone's recorded sample rate. The third checks that text typed before a mention
 * shifts its offset.
 */
package com.lordavex;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C3 and C4: the preview's filter, voice, caption with a mention and topic category, then the cover and the post. */
@RunWith(RobolectricTestRunner.class)
public class PreviewPostTest extends CreatePostBase {

    @Test
    public void captionMentionCategoryFilterAndVoiceReachThePost() throws Exception {
        int friend = app.signUp("friendly").get("user_id").getAsInt();
        Activity preview = recordNewTopic("new moves", "part-p");

        tap(R.id.btnColorFilter);
        ((RecyclerView) preview.findViewById(R.id.rvColorFilters)).getChildAt(2).performClick();
        tap(R.id.txColorFiltersDone);
        tap(R.id.highPitchFAB);

        tap(R.id.etDescription);
        // Typing @fri starts a user search; pass lets it return before the suggestions are read.
        app.type(R.id.etDescriptionText, "dance with @fri");
        app.pass(600);
        ListView found = preview.findViewById(R.id.lstUserSearch);
        assertTrue(app.texts().toString(), app.texts().toString().contains("@friendly\nfriendly"));
        // Choosing the first suggestion completes the word to @friendly with a trailing space.
        found.performItemClick(found.getChildAt(0), 0, 0);
        app.settle();
        tap(R.id.button2);
        assertTrue(app.texts().toString(), app.texts().contains("dance with @friendly "));

        tap(R.id.btnTopicCategory);
        Activity categories = app.follow();
        ((RecyclerView) categories.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        app.settle();
        app.finishTo(preview);
        String category = ((android.widget.TextView) preview.findViewById(R.id.txt_selected_category)).getText().toString();
        // The chosen category must be non-empty and shown on screen.
        assertTrue(category, app.texts().contains(category) && !category.isEmpty());

        share(0);
        JsonObject post = upload();
        // The topic title is stored upper-cased from "new moves".
        assertEquals("NEW MOVES", post.getAsJsonObject("topic").get("title").getAsString());
        assertEquals("dance with @friendly ", post.get("description").getAsString());
        JsonObject mention = post.getAsJsonArray("mentions").get(0).getAsJsonObject();
        assertEquals("@friendly", mention.get("text").getAsString());
        assertEquals(friend, mention.getAsJsonObject("object").getAsJsonObject("user").get("id").getAsInt());
        // Reads the kept post from the server's posts map by its id to check its color filter.
        Object kept = ((Map<?, ?>) AppDriver.kept(app.server, "store", "posts")).get(post.get("id").getAsInt());
        assertEquals(10002, AppDriver.kept(kept, "colorFilter"));
        Object topic = ((Map<?, ?>) AppDriver.kept(app.server, "store", "topics")).get(post.getAsJsonObject("topic").get("id").getAsInt());
        // The topic carries exactly the one chosen category.
        assertEquals(1, ((Set<?>) AppDriver.kept(topic, "categories")).size());
    }

    @Test
    public void voiceChangeWorksAtTheSampleRateTheMicrophoneRecorded() throws Exception {
        // Camera ids 0 and 1 both get a profile whose audio sample rate is 48000 Hz, mono.
        for (int id = 0; id < 2; id++) {
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    15, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 48000, 1));
        }
        recordNewTopic("deep voice", "part-v");
        tap(R.id.highPitchFAB);
        tap(R.id.video_recorder_btn_continue);
        String command = ShadowLog.getLogsForTag("CHANGE_AUDIO_PITCH").get(0).msg;
        // asetrate on 48000 raises the pitch by 1.6, and atempo 0.625 (1/1.6) keeps the length
        // unchanged.
        assertTrue(command, command.contains("asetrate=48000*1.6,atempo=0.625"));
    }

    @Test
    public void textTypedBeforeAMentionMovesTheOffsetSentWithThePost() throws Exception {
        app.signUp("friendly");
        Activity preview = recordNewTopic("new moves", "part-o");
        tap(R.id.etDescription);
        app.type(R.id.etDescriptionText, "dance with @fri");
        app.pass(600);
        ListView found = preview.findViewById(R.id.lstUserSearch);
        // The mention is chosen before any other text is added.
        found.performItemClick(found.getChildAt(0), 0, 0);
        app.settle();
        ((EditText) preview.findViewById(R.id.etDescriptionText)).setSelection(0);
        app.type(R.id.etDescriptionText, "we ");
        tap(R.id.button2);

        share(0);
        JsonObject post = upload();
        assertEquals("we dance with @friendly ", post.get("description").getAsString());
        JsonObject mention = post.getAsJsonArray("mentions").get(0).getAsJsonObject();
        // "dance with " is 11 characters, so @friendly began at offset 11; the 3 added characters
        // move it to 14.
        assertEquals(14, mention.get("offset").getAsInt());
        assertEquals("@friendly", mention.get("text").getAsString());
    }
}

/*
 * Robolectric tests that drive the app through AppDriver and check the page of a sound, reached
 * either from a post or from an audio link. setUp stores two posts with sound 2 and one post
 * without a sound, then signs in a third user who likes the older post, so the tabs have a known
 * order. Each test checks that order with assertOrder and the hand-off to the recorder with
 * useThisSound. The second test rebuilds the page from saved state to check that it survives being
 * recreated.
 */
package com.lordavex;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.lordavex.activities.ExternalSoundFeedActivity;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.camera.StopMotionActivityWithCameraSwitch;
import com.lordavex.network.responsemodels.SoundCategoryDetail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B13: the page of a sound (from a post and from an audio app link) and "use this sound". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SoundPageTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Id of the newer of the two posts that use sound 2, used to build the post link each test
     * opens.
     */
    private int newest;

    @Before
    public void setUp() throws Exception {
        JsonObject bob = app.signUp("bob");
        JsonObject carol = app.signUp("carol");
        // Older post with sound 2; its id is kept only for the like below, which ranks it first in
        // tabs 0 and 1.
        int liked = app.post(bob.get("token").getAsString(), "Cats", 2).get("id").getAsInt();
        // Newer post with sound 2; tab 2 lists it above the liked one because it is newer.
        newest = app.post(carol.get("token").getAsString(), "Dogs", 2).get("id").getAsInt();
        // A null sound keeps this post off every tab of the sound page, and assertOrder checks
        // that it never shows.
        app.post(carol.get("token").getAsString(), "Birds", null);
        // ProfileTest.start signs in the third user and returns its token, so the like below
        // counts for the signed-in user.
        String token = ProfileTest.start(app, "alice");
        app.call("POST", "/v1/post/" + liked + "/like/", token, "{}");
        // The recorder needs the camera permission, which useThisSound reaches.
        AppDriver.grantCamera();
    }

    /** Checks a tab's posts in order: the first named shows above the second, and posts without the sound never. */
    private static void assertOrder(List<String> page, String first, String second) {
        // indexOf gives -1 for a missing title, so this fails when either title is absent: with
        // first missing the first test fails, and with second missing "index < -1" fails. Example:
        // page [Dogs, Cats] with first "Cats" gives 1 < 0, false. The page text becomes the
        // failure message.
        assertTrue(page.toString(), page.indexOf(first) >= 0 && page.indexOf(first) < page.indexOf(second)
                && !page.contains("Birds"));
    }

    /** "Use this sound": the recorder is asked to start with the sound. */
    private void useThisSound() {
        app.tap("Record a video on this topic");
        // getNextStartedActivity takes the intent the tap fired without running it, so the
        // recorder is never really opened.
        Intent recorder = shadowOf(app.current).getNextStartedActivity();
        assertEquals(StopMotionActivityWithCameraSwitch.class.getName(), recorder.getComponent().getClassName());
        // The sound travels as a Parcelable extra; id 2 matches the sound passed to app.post in
        // setUp.
        SoundCategoryDetail sound = recorder.getParcelableExtra("externalAudio");
        assertEquals(2, sound.id);
        assertEquals("City Lights", sound.name);
    }

    @Test
    public void soundPageOfAPostShowsHotTrendingNewAndRecordsWithTheSound() throws Exception {
        app.openLink("https://videoapp.example/s/" + newest);
        assertTrue(app.current instanceof PostActivity);
        assertTrue(app.texts().contains("City Lights - Night Drive"));
        // The audio button opens the sound page; follow makes the started activity current.
        app.tap(R.id.btnExternalAudio);
        app.follow();
        assertTrue(app.current instanceof ExternalSoundFeedActivity);
        assertTrue(app.texts().containsAll(List.of("City Lights", "Night Drive", "Hot", "Trending", "New")));

        // Tabs 0 and 1 put the liked post first, and tab 2 puts the newer post first.
        assertOrder(ProfileTest.openTab(app, 0), "Cats", "Dogs");
        assertOrder(ProfileTest.openTab(app, 1), "Cats", "Dogs");
        assertOrder(ProfileTest.openTab(app, 2), "Dogs", "Cats");
        useThisSound();

        // The web view is expected to load a URL that carries the same sound id 2.
        app.tap(R.id.btnYoutube);
        app.follow();
        assertTrue(app.current instanceof GenericWebViewActivity);
        assertEquals("https://youtube.example/watch?v=2",
                shadowOf((WebView) app.current.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void soundPageRecreatedAfterProcessDeathShowsTheSoundAgain() throws Exception {
        app.openLink("https://videoapp.example/s/" + newest);
        app.tap(R.id.btnExternalAudio);
        // The intent is taken rather than followed, so the test can build the page twice from the
        // same intent.
        Intent page = shadowOf(app.current).getNextStartedActivity();
        Bundle state = new Bundle();
        ActivityController<ExternalSoundFeedActivity> before = Robolectric.buildActivity(ExternalSoundFeedActivity.class, page).setup();
        // Settling before saving lets the page finish loading, so the saved state holds a loaded
        // sound.
        app.settle();
        // Fills the bundle the way the system does before it ends the process.
        before.saveInstanceState(state);
        // A fresh instance built from the same intent and the saved bundle; making it current lets
        // texts() read its screen.
        app.current = Robolectric.buildActivity(ExternalSoundFeedActivity.class, page).setup(state).get();
        app.settle();
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("City Lights", "Night Drive", "Hot")));
    }

    @Test
    public void audioAppLinkOpensTheSoundPageOnItsTabAndRecordsWithTheSound() throws Exception {
        // The link carries sound id 2 and the "recent" segment, and it opens the main screen
        // instead of the post page.
        app.openLink("https://videoapp.example/audio/2/recent");
        assertTrue(app.current instanceof MainActivity);
        assertTrue(app.texts().containsAll(List.of("City Lights", "Night Drive")));
        // The "recent" segment selects pager item 2, the same tab that lists the newer post first
        // below.
        assertEquals(2, AppDriver.shown(app.current.getWindow().getDecorView(),
                android.support.v4.view.ViewPager.class).getCurrentItem());
        assertOrder(ProfileTest.openTab(app, 2), "Dogs", "Cats");
        useThisSound();

        // An unknown sound id must not leave the earlier sound's name on screen.
        app.openLink("https://videoapp.example/audio/99/popular");
        assertFalse(app.texts().contains("City Lights"));
    }
}

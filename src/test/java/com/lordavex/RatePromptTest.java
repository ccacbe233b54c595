/*
 * Checks the rate prompt that the app shows on the main screen after the second recorded like.
 * Rating opens the store page and stops it for good; Later puts it off. setUp clears the
 * RateDialogHelper singleton by reflection, seeds three posts by bob and logs alice in. Each test
 * then likes bob's posts in order through their links and looks for the prompt fragment after
 * coming back to MainActivity.
 */
package com.lordavex;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.utils.RateDialogHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B14: the rate prompt once the app has recorded enough likes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class RatePromptTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Ids of bob's three posts, filled in setUp; the tests like posts[0], then [1], then [2].
     */
    private int[] posts = new int[3];

    @Before
    public void setUp() throws Exception {
        // The helper is one per process; each test is a freshly installed app.
        Field instance = RateDialogHelper.class.getDeclaredField("instance");
        // The field is private static; setting it to null drops any state a previous test left in
        // the same process.
        instance.setAccessible(true);
        instance.set(null, null);
        JsonObject bob = app.signUp("bob");
        for (int i = 0; i < posts.length; i++) {
            posts[i] = app.post(bob.get("token").getAsString(), "Topic " + i, null).get("id").getAsInt();
        }
        ProfileTest.start(app, "alice");
    }

    /** Opens a post from its link, likes it and goes back to the main screen. */
    private void likeAndComeBack(int post) {
        // The share link opens the post straight in PostActivity.
        app.openLink("https://videoapp.example/s/" + post);
        assertTrue(app.current instanceof PostActivity);
        app.tap("Like");
        app.back();
        // The prompt is looked up on the main screen, so the back step must land there.
        assertTrue(app.current instanceof MainActivity);
    }

    private Dialog ratePrompt() {
        DialogFragment prompt = (DialogFragment) ((FragmentActivity) app.current).getSupportFragmentManager()
                .findFragmentByTag("rateDialogFragment");
        // A fragment that is still attached but whose dialog is gone or hidden counts as no
        // prompt, giving null in all three cases.
        return prompt == null || prompt.getDialog() == null || !prompt.getDialog().isShowing() ? null : prompt.getDialog();
    }

    @Test
    public void afterTwoLikesThePromptOpensTheStorePageAndNeverComesBack() throws Exception {
        likeAndComeBack(posts[0]);
        // One like is not enough for the prompt.
        assertNull(ratePrompt());
        likeAndComeBack(posts[1]);
        Dialog prompt = ratePrompt();
        assertTrue(AppDriver.texts(prompt.getWindow().getDecorView()).contains("Enjoying the app?"));

        prompt.findViewById(R.id.btn_ratedialog_rate).performClick();
        app.settle();
        Intent store = shadowOf(app.current).getNextStartedActivity();
        // Rate opens the store page for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.lordavex"), store.getData());
        assertNull(ratePrompt());
        likeAndComeBack(posts[2]);
        // After rating, even a third like brings no prompt.
        assertNull(ratePrompt());
    }

    @Test
    public void laterPutsThePromptOff() throws Exception {
        likeAndComeBack(posts[0]);
        likeAndComeBack(posts[1]);
        ratePrompt().findViewById(R.id.btn_ratedialog_later).performClick();
        app.settle();
        // Later closes the prompt.
        assertNull(ratePrompt());
        likeAndComeBack(posts[2]);
        // The next like does not bring it back.
        assertNull(ratePrompt());
    }
}

/*
 * Drives the settings screen reached from the own profile, on a tall screen so the rows the tests
 * look up are laid out at once. Switch states are read from the row views and compared with the
 * privacy data the server returns for the same token. One test clears everything stored on the
 * device and signs in afresh, to show that the settings are loaded back from the server. Other
 * tests cover the rules, content group, topic categories and terms pages, the two-step
 * close-account dialogs, and log out; each ends by checking the session on the server.
 */
package com.lordavex;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.utils.Scorp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B12: settings and privacy, opened from the own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SettingsTest {

    /**
     * states() reads these titles in this order, so each word of an expected string such as "on on
     * on on on off" belongs to the title at the same position.
     */
    private static final String[] SWITCHES = {"Public posts", "Messages from everyone", "Anonymous messages",
            "Show me in Shuffle", "Everyone", "Only people I follow"};

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Token and user id of the signed-in account, set in setUp and used for the server checks.
     */
    private String token;
    private int userId;

    @Before
    public void setUp() throws Exception {
        JsonObject alice = app.settledUser("alice");
        token = alice.get("token").getAsString();
        userId = alice.get("user_id").getAsInt();
        app.launch();
    }

    private void openSettings() {
        app.tap("Profile");
        app.tap(R.id.btnSettings);
        app.follow();
        assertTrue(app.current instanceof SettingsActivity);
    }

    /** Whether the switch or check box on the settings line with this title is on. */
    private boolean isOn(String title) {
        // Climbs from the title's text view to the row that sits directly in the RecyclerView,
        // then searches that row for its switch or check box.
        View row = app.viewWithText(title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return ((Checkable) checkable(row)).isChecked();
    }

    /**
     * Depth-first search that returns the first Checkable view in the subtree, the view itself
     * included, or null when there is none; the loop condition stops at views that are not groups.
     */
    private static View checkable(View view) {
        if (view instanceof Checkable) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = checkable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String states() {
        StringBuilder out = new StringBuilder();
        // For example, with only the last title on this returns "off off off off off on"; trim
        // drops the trailing space.
        for (String title : SWITCHES) {
            out.append(isOn(title) ? "on " : "off ");
        }
        return out.toString().trim();
    }

    /** Whether the server still takes the app's token. */
    private boolean sessionOpen() throws Exception {
        // The welcome call answers with a user_id only while the token is still accepted, so a
        // missing key means the session is closed.
        return app.call("GET", "/v110/welcome/", token, null).has("user_id");
    }

    private JsonObject privacy() throws Exception {
        return app.call("GET", "/v110/user/" + userId + "/", token, null).getAsJsonObject("privacy");
    }

    @Test
    public void privacySwitchesAreSavedToTheServerAndShownAgain() throws Exception {
        openSettings();
        assertEquals("on on on on on off", states());

        // Turning off public posts asks for confirmation; cancelling keeps the switch on and
        // leaves the server value at everyone.
        app.tap("Public posts");
        app.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(isOn("Public posts"));
        assertEquals("everyone", privacy().getAsJsonObject("share").get("post").getAsString());
        app.tap("Public posts");
        app.answer(AlertDialog.BUTTON_POSITIVE);
        // Messages and anonymous messages also ask for confirmation, while the last two taps below
        // change state directly.
        app.tap("Messages from everyone");
        app.answer(AlertDialog.BUTTON_POSITIVE);
        app.tap("Anonymous messages");
        app.answer(AlertDialog.BUTTON_POSITIVE);
        app.tap("Show me in Shuffle");
        app.tap("Only people I follow");
        assertEquals("off off off off off on", states());
        JsonObject privacy = privacy();
        // Each switch maps to one server field: public posts off gives "me", the two message
        // switches give "followings", and anonymous messages off gives "closed".
        assertEquals("me followings followings closed", privacy.getAsJsonObject("share").get("post").getAsString() + " "
                + privacy.getAsJsonObject("comment").get("create").getAsString() + " "
                + privacy.getAsJsonObject("chat").get("private_message").getAsString() + " "
                + privacy.getAsJsonObject("chat").get("anonymous_message").getAsString());
        // The shuffle switch is not part of the privacy object; it is stored in the user's
        // settings returned by the welcome call.
        JsonObject welcome = app.call("GET", "/v110/welcome/", token, null);
        assertTrue(welcome.getAsJsonObject("user").getAsJsonObject("settings").get("shuffle_hidden").getAsBoolean());

        app.back();
        openSettings();
        assertEquals("off off off off off on", states());

        // The same account on a new phone: nothing kept on this one, the settings come from the server.
        app.back();
        Context context = RuntimeEnvironment.getApplication();
        // Both stores are emptied, the default preferences and the app's own file, so nothing from
        // the earlier session can supply the states.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        context.getSharedPreferences(Scorp.SCORP_SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().clear().commit();
        JsonObject login = new JsonObject();
        login.addProperty("username", "alice");
        login.addProperty("password", "secret1");
        // A fresh login on the server gives a new token, which is saved along with the user id so
        // that launch() starts signed in.
        Scorp.getInstance().setToken(context, app.call("POST", "/v1/login/", null, login.toString()).get("token").getAsString());
        Scorp.getInstance().setSavedUserId(context, userId);
        app.launch();
        openSettings();
        assertEquals("off off off off off on", states());
    }

    @Test
    public void rulesContentGroupTopicCategoriesAndPrivacyTerms() throws Exception {
        openSettings();
        app.tap("Community rules");
        // The rules text is the second text on the page, after the title.
        assertTrue(app.texts().toString(), app.texts().get(1).startsWith("1. Be kind."));
        app.back();

        app.tap("Content preferences");
        app.tap("Brasil");
        // The server must now mark the group chosen in its list.
        assertTrue(app.call("GET", "/v110/content_groups/", token, null).toString()
                .contains("{\"id\":\"brazil\",\"repr\":\"Brasil\",\"chosen\":\"true\"}"));
        app.back();

        app.tap("Topic categories");
        app.follow();
        assertTrue(app.current instanceof TopicCategorySelectionActivity);
        assertTrue(app.texts().contains("Your categories"));
        app.tap("Music");
        app.tap("Continue");
        // The regex requires that "followed":true appears in the Music entry before that entry's
        // closing brace.
        assertTrue(app.call("GET", "/v110/topic_categories/", token, null).toString().matches(".*\"Music\",[^}]*\"followed\":true.*"));
        app.resumeUnder();

        app.tap("Privacy policy and terms of use");
        app.follow();
        assertTrue(app.current instanceof GenericWebViewActivity);
        assertEquals("https://privacy.example/pp_tos.html",
                shadowOf((WebView) app.current.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void closeAccountAsksTwiceThenLogsOut() throws Exception {
        openSettings();
        app.tap("Close my account");
        // The first dialog offers a choice; its negative button deactivates and its positive
        // button deletes, and each leads to its own confirmation.
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please choose", choice.getTitleView().getText().toString());
        choice.getActionButton(DialogAction.NEGATIVE).performClick(); // deactivate
        app.settle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your account will be deactivated. You can come back by logging in again.",
                confirm.getContentView().getText().toString());
        // Keeping the account at the confirmation must leave the server session open.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick(); // keep my account
        app.settle();
        assertTrue(sessionOpen());

        app.tap("Close my account");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick(); // delete
        app.settle();
        confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your account and all your posts will be deleted. This cannot be undone.",
                confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        app.settle();
        app.follow();
        assertTrue(app.current instanceof LoginActivityType1);
        assertFalse(sessionOpen());
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        openSettings();
        app.tap("Log out");
        app.follow();
        assertTrue(app.current instanceof LoginActivityType1);
        // Logging out also removes the token stored on the device.
        assertEquals(null, Scorp.getInstance().getToken(app.current));
        assertFalse(sessionOpen());
    }
}

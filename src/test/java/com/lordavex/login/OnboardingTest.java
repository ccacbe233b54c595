/*
 * These tests cover the steps after an account exists. The Facebook friends page is checked for
 * connecting, refusing an account already tied to another user, following all and moving on to
 * ContentGroupActivity. They also cover tearing that page down mid-refresh, choosing a content
 * group, and following topic categories at first start and again from settings. Server state is
 * read back through JSON endpoints. The helpers followed and chosen scan the returned arrays for a
 * name or id and give its flag as a string, or null when no entry matches.
 */
package com.lordavex.login;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordavex.AppDriver;
import com.lordavex.R;
import com.lordavex.activities.ContentGroupActivity;
import com.lordavex.activities.FacebookFriendsActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.utils.Scorp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A9 Facebook friends after sign-up, A10 the content group, A11 the topic categories. */
public class OnboardingTest extends LoginTestBase {

    @Test
    public void afterSignUpTheUserConnectsFacebookAndFollowsFacebookFriendsOnTheInvitePage() throws Exception {
        // Logging in with tok-yuri first ties that Facebook token to yuri, so zoe's later attempt
        // with it must be refused.
        int friend = app.call("POST", "/v104/facebook_login/", null, "{\"fb_token\":\"tok-yuri\",\"username\":\"yuri\"}")
                .get("user_id").getAsInt();
        storeFlowAClientVariables();
        app.launch();
        click(R.id.login_ll);
        // Entry 1 of flow A's list dialog opens the sign-up form.
        pickInDialog(1);
        type(R.id.sign_up_edit_email, "zoe@example.com");
        type(R.id.sign_up_edit_username, "zoe");
        type(R.id.sign_up_edit_password, "secret1");
        click(R.id.sign_up_btn);

        assertTrue(screen().getClass().getName(), screen() instanceof FacebookFriendsActivity);
        assertTrue(app.texts().toString(), shows("Connect with Facebook to find your friends."));
        // a Facebook account that another user has connected is refused
        app.tap(R.id.btnFacebook);
        app.facebookSignIn("tok-yuri");
        assertEquals("This Facebook account is already connected to another account.", app.dialogText());
        assertTrue(app.texts().toString(), shows("Connect with Facebook to find your friends."));
        app.tap(R.id.btnFacebook);
        // tok-zoe belongs to no other user, so this time the connection is accepted and the invite
        // page opens.
        app.facebookSignIn("tok-zoe");
        // the invite page lists the friends already here
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Invite your friends", "yuri", "Follow all")));
        click(R.id.btnFollowAll);
        assertTrue(app.texts().toString(), shows("Following all"));
        // The next action is a toolbar menu item, so it is clicked through the shadow and then
        // settled and followed into the next screen.
        shadowOf(screen()).clickMenuItem(R.id.action_next);
        app.settle();
        app.follow();

        assertTrue(screen().getClass().getName(), screen() instanceof ContentGroupActivity);
        String token = Scorp.getInstance().getToken(screen());
        assertTrue(app.call("GET", "/v110/welcome/", token, null).get("fb_connected").getAsBoolean());
        // zoe as the first of yuri's followers shows that "Follow all" followed the friend on the
        // server.
        JsonObject followers = app.call("GET", "/v110/user/" + friend + "/followers/", token, null);
        assertEquals("zoe", followers.getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonObject("user").get("username").getAsString());
    }

    @Test
    public void leavingTheFriendsPageBeforeTheListArrivesClosesItQuietly() throws Exception {
        app.call("POST", "/v104/facebook_login/", null, "{\"fb_token\":\"tok-yuri\",\"username\":\"yuri\"}");
        app.logIn("zoe");
        // The access token is set directly, so the friends page loads without going through a
        // sign-in.
        AccessToken.setCurrentAccessToken(new AccessToken("tok-zoe", FacebookSdk.getApplicationId(), "fbtok-zoe",
                null, null, null, null, null, null));
        ActivityController<FacebookFriendsActivity> page = Robolectric.buildActivity(FacebookFriendsActivity.class).setup();
        app.current = page.get();
        app.settle();
        assertTrue(app.texts().toString(), shows("yuri"));
        SwipeRefreshLayout list = AppDriver.shown(page.get().getWindow().getDecorView(), SwipeRefreshLayout.class);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test start a refresh just as a pull would.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(list)).onRefresh(); // the user pulls the list down
        // The activity is destroyed while the refresh is still pending; the settle afterwards lets
        // that pending answer arrive, and the test passes if this raises nothing and the page
        // stays destroyed.
        page.pause().stop().destroy(); // and leaves before it comes back
        app.settle();
        assertTrue(page.get().isDestroyed());
    }

    @Test
    public void theChosenContentGroupIsSavedAndTheAppOpens() throws Exception {
        String token = app.settledUser("abel").get("token").getAsString();
        // The content group screen is started directly for a stored user rather than reached
        // through sign-up.
        app.start(new Intent(RuntimeEnvironment.getApplication(), ContentGroupActivity.class));
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Choose your interests", "Deutschland")));
        // nothing chosen yet: the server refuses and the screen stays
        click(R.id.btnContinue);
        assertTrue(screen() instanceof ContentGroupActivity);

        app.tap("Deutschland");
        app.follow();
        // After a group is picked, Continue is accepted and MainActivity opens.
        click(R.id.btnContinue);
        assertTrue(screen().getClass().getName(), screen() instanceof MainActivity);
        // The group labelled Deutschland is checked on the server under its id "german".
        assertEquals("true", chosen(app.call("GET", "/v110/content_groups/", token, null), "german"));
    }

    @Test
    public void topicCategoriesAreFollowedAtTheFirstStartAndChangedFromSettings() throws Exception {
        String token = app.logIn("bria").get("token").getAsString();
        ActivityController<MainActivity> main = app.launchMain(true);
        assertTrue(screen() instanceof TopicCategorySelectionActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Pick the categories you like", "Music", "Skip")));
        RecyclerView list = (RecyclerView) view(R.id.recyclerView);
        // The second row is tapped; the later check on "Music" relies on that row being Music.
        list.getChildAt(1).performClick();
        app.settle();
        assertTrue(list.getChildAt(1).findViewById(R.id.topicCategoryCheck).isShown());
        click(R.id.topicCategoryContinue);
        app.finishTo(main.get());
        app.follow();
        // "Profile" among the texts shows the main tabs are up after the categories screen.
        assertTrue(app.texts().toString(), app.texts().contains("Profile"));
        assertEquals("true", followed(token, "Music"));

        main.get().bottomNavigation.setCurrentItem(4);
        app.settle();
        click(R.id.btnSettings);
        app.tap("Topic categories");
        app.follow();
        assertTrue(screen() instanceof TopicCategorySelectionActivity);
        assertTrue(app.texts().toString(), shows("Your categories"));
        ((RecyclerView) view(R.id.recyclerView)).getChildAt(1).performClick();
        app.settle();
        assertEquals("false", followed(token, "Music"));
    }

    /**
     * This gives the category's followed flag as Gson's string form, "true" or "false", or null if
     * no category has that name.
     */
    private String followed(String token, String name) throws Exception {
        for (JsonElement category : app.call("GET", "/v110/topic_categories/", token, null).getAsJsonArray("topic_categories")) {
            if (category.getAsJsonObject().get("name").getAsString().equals(name)) {
                return category.getAsJsonObject().get("followed").getAsString();
            }
        }
        return null;
    }

    /**
     * This gives the chosen flag of the group whose id matches, or null when the id is not among
     * cg_choices.
     */
    private static String chosen(JsonObject groups, String id) {
        for (JsonElement group : groups.getAsJsonArray("cg_choices")) {
            if (group.getAsJsonObject().get("id").getAsString().equals(id)) {
                return group.getAsJsonObject().get("chosen").getAsString();
            }
        }
        return null;
    }
}

/*
 * Answers A/B test questions from the features map in the welcome response that Scorp returns, and
 * falls back to fixed defaults when any level of that data is missing. isFeatureEnabled only
 * checks that a key is present, while the other lookups read the key's integer value. The
 * play-icon answer is computed once and then kept for the life of the singleton. Its first-session
 * option also records in Scorp that the icons were shown.
 */
package com.lordavex.utils;

import android.content.Context;

public class ABTestHelper {

    public static final String FEATURE_GO_PROFILE_AFTER_FOLLOW = "go_profile_after_follow";
    public static final String FEATURE_SHOW_PLAY_ICONS = "show_play_icon";

    public static final int OPTION_SHOW_PLAY_ICON_NEVER = 0;
    public static final int OPTION_SHOW_FIRST_ICON_SESSION = 1;
    public static final int OPTION_SHOW_PLAY_ICON_ALWAYS = 2;



    private static final boolean DEFAULT_FOR_GO_PROFILE = true;
    private static final boolean DEFAULT_FOR_SHOW_PLAY_ICON = false;

    public static final String FB_INVITE_IMPLEMENTATION_FEATURE = "fb_invite_imp";

    public static final int FB_INVITE_IMPLEMENTATION_FACEBOOK_OFFICIAL_OPTION = 0;
    public static final int FB_INVITE_IMPLEMENTATION_GAME_OPTION = 1;




    /**
     * Created eagerly; the cached play-icon fields below belong to this single instance.
     */
    private static ABTestHelper ourInstance = new ABTestHelper();

    private boolean isShowPlayIconValueStored = false;
    private boolean storedShowPlayIconValue = false;

    private ABTestHelper() {
    }


    public static ABTestHelper getInstance() {
        return ourInstance;
    }

    /**
     * "Enabled" only means the key exists in the features map, so a stored value of 0 still counts
     * as enabled here.
     */
    public boolean isFeatureEnabled(Context context, String featureName) {
        if (Scorp.getInstance().getWelcomeResponse(context) == null || Scorp.getInstance().getWelcomeResponse(context).settings == null
                || Scorp.getInstance().getWelcomeResponse(context).settings.ab_options == null)
            return false;
        if (Scorp.getInstance().getWelcomeResponse(context).settings.ab_options.features == null)
            return false;

        return Scorp.getInstance().getWelcomeResponse(context).settings.ab_options.features.containsKey(featureName);
    }

    public boolean shouldGoProfileAfterFollow(Context context) {
        if (!isFeatureEnabled(context, FEATURE_GO_PROFILE_AFTER_FOLLOW))
            return DEFAULT_FOR_GO_PROFILE;

        // Any nonzero value turns the option on and 0 turns it off; a missing key already returned
        // the default true.
        boolean isOptionActive = Scorp.getInstance().getWelcomeResponse(context).settings.ab_options.features.get(FEATURE_GO_PROFILE_AFTER_FOLLOW) != 0;
        return isOptionActive;
    }

    public boolean shouldShowPlayIcon(Context context) {
        // Once stored, the same answer is returned even if the welcome response changes later.
        if (isShowPlayIconValueStored)
            return storedShowPlayIconValue;

        if (!isFeatureEnabled(context, FEATURE_SHOW_PLAY_ICONS)) {
            storedShowPlayIconValue = DEFAULT_FOR_SHOW_PLAY_ICON;
            isShowPlayIconValueStored = true;
            return storedShowPlayIconValue;
        }
        int selectedValue = Scorp.getInstance().getWelcomeResponse(context).settings.ab_options.features.get(FEATURE_SHOW_PLAY_ICONS);
        if (selectedValue == OPTION_SHOW_PLAY_ICON_NEVER)
            storedShowPlayIconValue = false;
        else if (selectedValue == OPTION_SHOW_PLAY_ICON_ALWAYS)
            storedShowPlayIconValue = true;
        else if (selectedValue == OPTION_SHOW_FIRST_ICON_SESSION) {
            // First-session option: true only while Scorp reports the icons as not yet shown, and
            // it marks them shown, so a later fresh instance gets false.
            if (!Scorp.getInstance().isVideoIconsShown(context)) {
                storedShowPlayIconValue = true;
                Scorp.getInstance().setVideoIconsShown(context);
            } else
                storedShowPlayIconValue = false;
        } else
            storedShowPlayIconValue = DEFAULT_FOR_SHOW_PLAY_ICON;

        isShowPlayIconValueStored = true;

        return storedShowPlayIconValue;
    }

    public boolean isSignupModeEnabled(Context context) {
        // With no context or client variables, signup mode counts as on; otherwise only
        // signup_mode 1 enables it.
        if (context == null || Scorp.getInstance() == null || Scorp.getInstance().getClientVariables(context) == null)
            return true;
        return Scorp.getInstance().getClientVariables(context).signup_mode == 1 ? true : false;

    }
}

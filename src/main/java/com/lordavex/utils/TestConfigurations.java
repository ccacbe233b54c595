/*
 * Holds debug switches that other code reads through static getters. Each getter first asks
 * Utils.getInstance().isEnabled() and returns false whenever that reports disabled. When the gate
 * is open, the getter returns its stored flag instead. The flags are private and nothing in this
 * class assigns them, so with the gate open isLoggingEnabled is the only getter that returns true.
 */
package com.lordavex.utils;

public class TestConfigurations {
    /** test mode enables which contains in other classes **/

    public static Object testLink = "https://app.example/demo-user/likes";
    /**
     * Public and mutable, unlike the flags, and read without the isEnabled gate, so any caller can
     * read or change it directly.
     */
    public static int welcomeResponseCode = 401;
    /**
     * Every flag from here on starts false. Being private with no setter in this class, each keeps
     * that value for the life of the process.
     */
    private static boolean isWelcomeTestMode = false;
    private static boolean fbSignUpTestMode = false;
    private static boolean isOnDevMode = false;
    private static boolean isOnSignUpTestMode = false;
    private static boolean isNoLoginMode = false;
    private static boolean isNewDeviceMode = false;
    private static boolean isOnNewSignUpTestMode = false;
    private static boolean isAppseeTestMode = false;
    private static boolean isToolBarScrollTest = false;
    private static boolean isOnSSLCertificateTestMode = false;
    private static boolean isCreateUserNameTestMode = false;
    private static boolean isOnPlayIconTestMode = false;
    private static boolean isOnPlayIconAnimationTestMode = false;


    private static boolean isOnAnalyticsEventNamesTestMode = false;
    private static boolean isOnABTestMode = false;
    private static boolean isOnLaunchOptionsTestMode = false;
    private static boolean isOnExtraOptionsTestMode = false;
    private static boolean isPostCreateButtonFloatingTextMode = false;
    private static boolean isOnAdvancedFeedRepeatTestMode = false;
    private static boolean isOnOpenFirstVideoTestMode = false;

    private static boolean isLoginTest = false;
    private static boolean isFacebookInviteTest = false;

    /**
     * The only flag that starts true. It drives isLoggingEnabled, which still returns false while
     * the gate is closed.
     */
    private static boolean logEnabled = true;

    private static boolean isOnFacebookBannerOnConversationTestMode = false;
    private static boolean isOnFacebookNativeOnConversationInboxTestMode = false;

    private static boolean isShowGameDialog = false;



    /**
     * The gate check comes first, so a true flag has no effect whenever Utils reports disabled.
     */
    public static boolean isFacebookInviteTest() {
        if(!Utils.getInstance().isEnabled())
            return false;
        return isFacebookInviteTest;
    }


    public static boolean isWelcomeTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isWelcomeTestMode;
    }

    public static boolean isFbSignUpTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return fbSignUpTestMode;
    }

    /**
     * With the gate open, logging stays on unless logEnabled is changed inside this class.
     */
    public static boolean isLoggingEnabled() {
        if(!Utils.getInstance().isEnabled()) return false;
        return logEnabled;
    }

    public static boolean isNoLoginMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isNoLoginMode;
    }

    public static boolean isOnDevMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnDevMode;
    }

    public static boolean isOnSignUpTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnSignUpTestMode;
    }

    /**
     * Follows the same gate rule. Only the second isEnabled call decides the result.
     */
    public static boolean isNewDeviceMode() {
        Utils.getInstance().isEnabled();
        if(!Utils.getInstance().isEnabled())
            return false;

        return isNewDeviceMode;
    }

    public static boolean isAppseeTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isAppseeTestMode;
    }

    public static boolean isToolBarScrollTest() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isToolBarScrollTest;
    }

    public static boolean isCreateUserNameTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isCreateUserNameTestMode;
    }

    public static boolean isOnPlayIconTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnPlayIconTestMode;
    }

    public static boolean isOnPlayIconAnimationTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnPlayIconAnimationTestMode;
    }

    public static boolean isOnAnalyticsEventNamesTestMode () {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnAnalyticsEventNamesTestMode;
    }

    public static boolean isOnABTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnABTestMode;
    }

    public static boolean isOnLaunchOptionsTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnLaunchOptionsTestMode;
    }

    public static boolean isOnExtraOptionsTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnExtraOptionsTestMode;
    }

    public static boolean isPostCreateButtonFloatingTextMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isPostCreateButtonFloatingTextMode;
    }

    public static boolean isOnAdvancedFeedRepeatTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnAdvancedFeedRepeatTestMode;
    }

    public static boolean isOnNewSignUpTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnNewSignUpTestMode;
    }

    /**
     * Returns false even with the gate open, because isOnSSLCertificateTestMode keeps its initial
     * value.
     */
    public static boolean isOnSSLCertificateTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnSSLCertificateTestMode;
    }

    public static boolean isOnFacebookBannerOnConversationTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnFacebookBannerOnConversationTestMode;
    }

    public static boolean isOnFacebookNativeOnConversationInboxTestMode() {
        if(!Utils.getInstance().isEnabled())
            return false;

        return isOnFacebookNativeOnConversationInboxTestMode;
    }
}

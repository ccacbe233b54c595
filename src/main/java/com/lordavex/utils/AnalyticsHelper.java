/*
 * Collects the app's analytics event names and routes events to several tracking SDKs through one
 * eagerly created singleton. Callers pick a LogDestination in logToDestination, which sends the
 * event to one of three loggers. The Firebase logger first merges device and user fields into the
 * bundle, the Facebook logger translates a handful of internal names into standard app events, and
 * the Kochava logger uses a lazily built tracker. Separate entry points send sign-up and search
 * events to Crashlytics Answers, start and tag Appsee sessions, set Firebase user fields, and link
 * a Kochava identity once. The Facebook logger, the Kochava tracker and the identity flag live on
 * the singleton, so every caller shares them for the life of the process.
 */
package com.lordavex.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.android.tracker.Feature;
import com.lordavex.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps no per-call state besides the cached SDK objects below, and callers reach its methods
 * through getInstance.
 */
public class AnalyticsHelper {

    /**
     * Created during class initialization, so getInstance never returns null and no locking is
     * needed to build it.
     */
    private static AnalyticsHelper ourInstance = new AnalyticsHelper();
    /**
     * Built from the first non-null context that reaches logFacebookEvent and reused for all later
     * Facebook events.
     */
    private AppEventsLogger logger;
    /**
     * Cached by getKochavaTracker; stays null until a construction succeeds, so a failed attempt
     * is retried on the next call.
     */
    private Feature kochovaTracker;

    /**
     * Joined to the event name with an underscore by logEventWithUserType, so an event "SE_Open"
     * is also sent as "N_SE_Open" for first installs.
     */
    private String NEW_USER_PREFIX = "N";

    /**
     * Value strings for a search type; logSearch itself accepts any non-blank type, not only these
     * two.
     */
    public static final String SEARCH_TYPE_HEADLINE = "headline";
    public static final String SEARCH_TYPE_PEOPLE = "people";

    /**
     * Public static but not final, like most names in this class, so reassigning it at run time
     * changes the value for every caller.
     */
    public static String LANG_PROPERTY = "user_lang";

    public static final String EMAIL_SIGNUP = "Email signup";
    /**
     * Passed to logSignUp when there is no reason. A successful signup with this value records no
     * reason attribute.
     */
    public static final int ANSWERS_DEFAULT_REASON = -1;

    /**
     * logFacebookEvent compares incoming names against these with equals, so changing a value here
     * changes which calls map to a Facebook event; the strings themselves are never sent to
     * Facebook.
     */
    public static String GENERIC_USER_SIGNUP = "Signup";
    public static String GENERIC_POST_CREATE = "PostCreate";
    public static String GENERIC_POST_VIEW = "PostView";
    public static String GENERIC_POST_LIKE = "PostLike";
    public static String GENERIC_INAPP_PURCHASE = "InappPurchase";
    public static String GENERIC_USER_SIGNUP_FB = "SignupFB";
    public static String GENERIC_USER_FOLLOW = "UserFollow";

    /**
     * Each of these names, like every other public String constant in the class, is scanned by
     * logLongConstants for its length.
     */
    public static String SETTINGS_SHOW_ME_SHUFFLE_OFF = "Settings_show_me_shuffle_off";
    public static String SETTINGS_SHOW_ME_SHUFFLE_OFF_CONFIRMATION = "Settings_show_me_shuffle_off_confirmation";
    public static String SETTINGS_SHOW_ME_SHUFFLE_OFF_CANCELLATION = "Settings_show_me_shuffle_off_cancellation";
    public static String SETTINGS_SHOW_ME_SHUFFLE_ON = "Settings_show_me_shuffle_on";

    public static String SETTINGS_ALLOW_TEXTS_EVERYONE_OFF = "Settings_allow_texts_everyone_off";
    public static String SETTINGS_ALLOW_TEXTS_EVERYONE_OFF_CONFIRMATION = "Settings_allow_texts_everyone_off_confirmation";
    public static String SETTINGS_ALLOW_TEXTS_EVERYONE_OFF_CANCELLATION = "Settings_allow_texts_everyone_off_cancellation";
    public static String SETTINGS_ALLOW_TEXTS_EVERYONE_ON = "Settings_allow_texts_everyone_on";


    //region Welcome Screen
    //------------------Welcome Screen---------------------------------------
    public static String WP_CLIENT_VARIABLES_REQUEST_SENT = "WP_CV_Request_Sent";
    public static String WP_CLIENT_VARIABLES_REQUEST_SUCCESS = "WP_CV_Request_Success";
    public static String WP_CLIENT_VARIABLES_REQUEST_FAILED = "WP_CV_Request_Failed";
    //------------------
    public static String WP_WELCOME_REQUEST_SENT = "WP_Welcome_Request_Sent";
    public static String WP_WELCOME_REQUEST_SUCCESS = "WP_Welcome_Request_Success";
    public static String WP_WELCOME_REQUEST_RETRY = "WP_Welcome_Request_Retry";
    public static String WP_WELCOME_REQUEST_FAILED_401 = "WP_Welcome_Request_Failed_401";
    //------------------
    public static String SU_ARROW_CLICKED = "WP_Arrow_Tapped";
    public static String SU_INTRO_PAGE_OPEN = "WP_Open";
    public static String SU_LOGIN_PAGE_OPEN = "WP_Actions_Seen";
    public static String SU_SIGN_UP_FAILED = "WP_Facebook_Login_Failed";
    public static String SU_SIGN_UP_SUCCESS = "WP_Facebook_Login_Success";
    public static String SU_SIGN_UP_SUCCESS_MAIN_PAGE_SHOWN = "GE_Main_Page_Landing";
    public static String SU_FACEBOOK_BUTTON_CLICKED = "WP_Facebook_Tapped";
    public static String SU_LOGIN_SIGNUP_POPUP_OPEN = "WP_Email_Popup_Open";
    public static String SU_LOGIN_PRIVACY_CLICKED = "WP_PP_Tos_Tapped";
    public static String SU_LOGIN_SIGN_UP_POPUP_SIGN_UP = "WP_Email_Popup_Signup_Tapped";
    public static String SU_LOGIN_SIGN_UP_POPUP_LOGIN = "WP_Email_Popup_Login_Tapped";
    public static String SU_FACEBOOK_LOGIN_REQUEST_SEND = "WP_Facebook_Backend_Request_Sent";
    public static String SU_LOGIN_FACEBOOK_SUCCESS_FROM_FB = "WP_Facebook_Request_Success";
    public static String SU_LOGIN_FACEBOOK_CANCEL_FROM_FB = "WP_Facebook_Request_Cancel";
    public static String SU_LOGIN_FACEBOOK_ERROR_FROM_FB = "WP_Facebook_Request_Error";
    //endregion

    //region login screen
    //------------------Login Screen---------------------------------------
    public static String LP_OPEN = "LP_Open";
    public static String LP_EMAIL_EMPTY_INTERNAL = "LP_Empty_Email_IN";
    public static String LP_PASSWORD_EMPTY_INTERNAL = "LP_Empty_Password";
    public static String LP_INVALID_CREDENTIALS = "LP_Failed_Invalid_Creadentials";
    public static String LP_LOGIN_SUCCESS = "LP_Login_Success";
    public static String LP_LOGIN_BUTTON_TAPPED = "LP_Login_Button_Tapped";
    public static String LP_BACK = "LP_Back_Tapped";
    //endregion

    //region forgot password
    //------------------Forgot Password---------------------------------------
    public static String FP_OPEN = "FP_Open";
    public static String FP_INVALID_USERNAME_INTERNAL = "FP_Failed_Invalid_Username_IN";
    public static String FP_FAILED_NO_USER = "FP_Failed_No_User";
    public static String FP_SUCCESS = "FP_Success";
    public static String FP_LOGIN_TAPPED = "FP_Forgot_Password_Button_Tapped";
    public static String FP_BACK = "FP_Back_Tapped";
    //endregion

    public static String SP_OPEN = "SP_Open";

    //region sign up screen
    //------------------Sign Up Screen---------------------------------------
    public static String SU_SIGN_UP_EMAIL_PAGE_OPEN = "SE_Open";
    public static String SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_PASSWORD = "SE_Invalid_Password_IN";
    public static String SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_EMAIL_INTERNAL = "SE_Invalid_Email_IN";
    public static String SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_EMAIL_INTERNAL = "SE_Empty_Email_IN";
    public static String SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_INVALID_USERNAME = "SE_Invalid_Username_IN";
    public static String SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_PASSWORD = "SE_Empty_Password_IN";
    public static String SU_SIGN_UP_EMAIL_SIGN_UP_FAILED_EMPTY_USERNAME = "SE_Empty_User_Name_IN";
    public static String SU_SIGN_UP_EMAIL_BACK_BUTTON_CLICKED = "SE_Back_Button_Tapped";
    public static String SU_USERNAME_TAKEN = "SE_Username_Taken";
    public static String SU_EMAIL_TAKEN = "SE_Email_Taken";
    public static String SU_INVALID_PASSWORD = "SE_Invalid_Password";
    public static String SU_INVALID_USERNAME = "SE_Invalid_Username";
    public static String SU_INVALID_EMAIL = "SE_Invalid_Email";
    public static String SU_SIGN_UP_EMAIL_SUCCESS = "SE_Success";
    public static String SU_SIGN_UP_EMAIL_FAILED = "SE_Faild";
    public static String SU_SIGN_UP_EMAIL_ACCESS_GRANT_SUCCESS = "SE_Access_Grant_Success";
    public static String SU_SIGN_UP_EMAIL_ACCESS_GRANT_FAILED = "SE_Access_Grant_Failed";

    //endregion

    //region create username screen
    //------------------Create Username Screen---------------------------------------
    public static String SU_CREATE_USERNAME_PAGE_OPEN = "CU_Open";
    public static String SU_CREATE_USERNAME_FAILED_EMPTY_USERNAME = "CU_Username_Error_Empty_IN";
    public static String SU_CREATE_USERNAME_FAILED_INVALID_USERNAME = "CU_Username_Error_Invalid_IN";
    public static String SU_CREATE_USERNAME_SEND_CLICKED = "CU_Username_Request_Send_Tapped";
    public static String SU_CREATE_USERNAME_FAILED_INVALID_USERNAME_SERVER = "CU_Username_Error_Invalid";
    public static String SU_CREATE_USERNAME_FAILED_UNKNOWN = "CU_Username_Error_Unknown";
    public static String SU_CREATE_USERNAME_SUCCESS = "CU_Success";
    public static String SU_CREATE_USERNAME_FAILED_USERNAME_TAKEN = "CU_Username_Error_Username_Taken";
    public static String SU_CREATE_USERNAME_ACCESS_TOKEN_NULL = "CU_Access_Token_Null";
    public static String SU_CREATE_USERNAME_BACK_CLICKED = "CU_Back_Tapped";
    //endregion

    //completely success
    //------------------------------------
    public static String SU_COMPLETELY_SUCCESS = "GE_After_Sign_Up_Flow_Begins";

    //--------------------------------------------------------------------------------
    public static String ANALYTIC_RECORD_PREVIEW_TEXT_PARAM_KEY = "text";
    /**
     * Parameter keys and values for record-screen events; the three speed values are the choices
     * listed for the "speed" key.
     */
    public static String ANALYTIC_RECORD_PREVIEW_MENTION_COUNT_PARAM_KEY = "mention_count";
    public static String ANALYTIC_RECORD_PREVIEW_ANONYMOUS_PARAM_KEY = "anonymous";
    public static String ANALYTIC_RECORD_THUMBNAIL_SHARE_SELECTED_PARAM_KEY = "thumbnail_selected";
    public static String ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_KEY = "speed";
    public static String ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_FAST_VALUE = "fast";
    public static String ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_NORMAL_VALUE = "normal";
    public static String ANALYTIC_RECORD_SPEED_CHANGED_SPEED_PARAM_SLOW_VALUE = "slow";
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY = "from";
    public static String ANALYTIC_RECORD_SAVE_BUTTON_TAPPED = "record_save_button_tapped";
    /**
     * Constants marked final, unlike the mutable ones above, cannot be reassigned at run time.
     */
    public static final String ANALYTIC_RC_RECORD_PAGE_OPEN = "RC_Open";
    public static final String ANALYTIC_RC_RECORD_PAGE_RECORD_STARTED = "RC_Record_Started";
    public static final String ANALYTIC_RC_HANDSFREE_RECORD_STARTED = "RC_HandsFree_Open";
    public static final String ANALYTIC_RC_RECORD_PAGE_HEADLINES_OPENED = "RC_Headlines_Open";
    public static final String ANALYTIC_RC_RECORD_PAGE_HEADLINE_SELECTED = "RC_Headline_Selected";
    public static final String ANALYTIC_RC_RECORD_PAGE_OPEN_WITH_HEADLINE = "RC_Headline_Already_Selected";

    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_STARTED = "RC_UService_Start";
    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_REQUEST_SENT = "RC_UService_Request_Sent";
    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_REQUEST_SUCCESS = "RC_UService_Request_Success";
    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_REQUEST_FAILED = "RC_UService_Request_Failed";
    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_UPLOAD_STARTED = "RC_UService_Upload_Started";
    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_UPLOAD_FAILED = "RC_UService_Upload_Failed";

    public static final String ANALYTIC_RC_POST_UPLOAD_SERVICE_UPLOAD_SUCCESS = "RC_UService_Upload_Success";
    public static final String ANALYTIC_RC_VIDEO_SHARE_PAGE_OPEN = "RC_Select_Thumbnail_Open";
    public static final String ANALYTIC_RC_VIDEO_SHARE_THUMBNAIL_READY = "RC_Thumbnails_Ready";


    /**
     * The NRC names form a parallel set to the RC names above, with matching suffixes for each
     * step.
     */
    public static final String ANALYTIC_NRC_RECORD_PAGE_OPEN = "NRC_Open";
    public static final String ANALYTIC_NRC_RECORD_PAGE_RECORD_STARTED = "NRC_Record_Started";
    public static final String ANALYTIC_NRC_RECORD_PAGE_HEADLINES_OPENED = "NRC_Headlines_Open";
    public static final String ANALYTIC_NRC_RECORD_PAGE_HEADLINE_SELECTED = "NRC_Headline_Selected";
    public static final String ANALYTIC_NRC_RECORD_PAGE_OPEN_WITH_HEADLINE = "NRC_Headline_Already_Selected";

    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_STARTED = "NRC_UService_Start";
    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_REQUEST_SENT = "NRC_UService_Request_Sent";
    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_REQUEST_SUCCESS = "NRC_UService_Request_Success";
    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_REQUEST_FAILED = "NRC_UService_Request_Failed";
    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_UPLOAD_STARTED = "NRC_UService_Upload_Started";
    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_UPLOAD_FAILED = "NRC_UService_Upload_Failed";
    public static final String ANALYTIC_NRC_VIDEO_SHARE_THUMBNAIL_READY = "NRC_Thumbnails_Ready";

    public static final String ANALYTIC_NRC_POST_UPLOAD_SERVICE_UPLOAD_SUCCESS = "NRC_UService_Upload_Success";
    public static final String ANALYTIC_NRC_VIDEO_SHARE_PAGE_OPEN = "NRC_Select_Thumbnail_Open";
    public static final String ANALYTIC_NRC_PREVIEW_PAGE_OPEN = "NRC_Preview_Open";

    public static final String ANALYTIC_RC_PREVIEW_PAGE_OPEN = "RC_Preview_Open";
    public static final String ANALYTIC_NRC_VIDEO_SHARE_THUMBNAIL_FAILED = "NRC_Thumbnails_Failed";
    public static String ANALYTIC_RC_SNAP_HANDSFREE_OPEN = "RC_Snap_HandsFree_Open";
    //----------------------------Record screen----------------------------
    public static String ANALYTIC_RECORD_OPEN = "record_open";
    public static String ANALYTIC_RECORD_CAMERA_SCREEN = "record_camera_screen";
    public static String ANALYTIC_RECORD_SPEED_CHANGED = "record_speed_changed";
    public static String ANALYTIC_RECORD_ADD_MUSIC_TAPPED = "add_music_button_tapped";
    public static String ANALYTIC_RECORD_CAMERA_BACK = "record_camera_back";
    public static String ANALYTIC_RECORD_PREVIEW_SCREEN = "record_preview_screen";
    public static String ANALYTIC_RECORD_PREVIEW_BACK = "record_preview_back";
    public static String ANALYTIC_RECORD_PREVIEW_NEXT = "record_preview_next";
    public static String ANALYTIC_RECORD_TOPIC_SELECTION_SCREEN = "record_topic_selection_screen";
    /**
     * Key for whether the topic search field held text, paired with the two string values "1" and
     * "0" defined next.
     */
    public static String ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_PARAM_KEY = "search_empty";
    public static String ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_NOT_EMPTY_KEY = "1";
    public static String ANALYTIC_RECORD_TOPIC_SELECT_SEARCH_EMPTY_EMPTY_KEY = "0";
    public static String ANALYTIC_RECORD_TOPIC_SEARCH = "record_topic_search";
    public static String ANALYTIC_RECORD_TOPIC_SELECT = "record_topic_select";
    public static String ANALYTIC_RECORD_TOPIC_NEXT_BUTTON = "record_topic_next_button";
    public static String ANALYTIC_RECORD_THUMBNAIL_SCREEN = "record_select_thumbnail_screen";
    public static String ANALYTIC_RECORD_THUMBNAIL_BACK = "record_select_thumbnail_back";
    public static String ANALYTIC_RECORD_THUMBNAIL_SHARE = "record_select_thumbnail_share";

    public static String ANALYTIC_RECORD_SNAP_SCREEN = "record_snap_screen";
    public static String ANALYTIC_RECORD_SNAP_PREVIEW_SCREEN = "record_snap_preview_screen";
    public static String ANALYTIC_RECORD_SNAP_BACK = "record_snap_back";
    public static String ANALYTIC_RECORD_SNAP_PREVIEW_BACK = "record_snap_preview_back";

    public static String ANALYTIC_SOUND_CATEGORY_SELECTED = "audio_category_selected";
    public static String ANALYTIC_SOUND_CATEGORY_SELECTED_ID_PARAM_KEY = "cat_id";
    public static String ANALYTIC_SOUND_ITEM_SELECTED = "audio_item_selected";
    public static String ANALYTIC_SOUND_ITEM_SELECTED_ID_PARAM_KEY = "audio_id";
    public static String ANALYTIC_SOUND_ITEM_PLAYED = "audio_item_played";

    //----------------------------Record screen----------------------------
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_TOPIC_KEY = "0";
    /**
     * String values for the "from" parameter, numbered "0" to "6"; since they are Strings, not
     * ints, any consumer compares them as text.
     */
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_POST_KEY = "1";
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_FLOATING_BUTTON_KEY = "2";
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_MENU_BUTTON_KEY = "3";
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_FILTER_KEY = "4";
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_NOTIFICATION_KEY = "5";
    public static String ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_PUSH_NOTIFICATION_KEY = "6";
    //-----------------------------------------------------------

    //----------------------------Inbox---------------------------
    public static String ANALYTIC_INBOX_BUTTON_TAPPED = "Inbox_button_tapped";
    public static String ANALYTIC_INBOX_SCREEN_OPENED = "Inbox_screen_opened";
    //---------------------Informative video on inbox------------------------
    public static String ANALYTIC_INFORMATIVE_VIDEO_STARTED = "Informative_video_started";
    public static String ANALYTIC_INFORMATIVE_VIDEO_ENDED = "Informative_video_ended";
    public static String ANALYTIC_CLOSE_BUTTON_TAPPED_ON_INFORMATIVE_VIDEO = "Close_button_tapped_on_informative_video";
    public static String ANALYTIC_BACK_BUTTON_TAPPED_ON_INFORMATIVE_VIDEO = "Back_button_tapped_on_informative_video";
    //---------------------Anonymous messages decision screen------------------------
    public static String ANONYMOUS_MESSAGES_DECISION_SCREEN_OPENED = "Anonymous_messages_decision_screen_opened";
    public static String ANONYMOUS_MESSAGES_YES_BUTTON_TAPPED = "Anonymous_messages_yes_button_tapped";
    public static String ANONYMOUS_MESSAGES_NO_BUTTON_TAPPED = "Anonymous_messages_no_button_tapped";
    //---------------------Conversation screen------------------------
    public static String ANALYTIC_CONVERSATION_MORE_BUTTON_TAPPED = "Conversation_more_button_tapped";
    public static String ANALYTIC_CONVERSATION_GO_PROFILE_FROM_PIC = "Conversation_go_profile_from_pic";
    public static String ANALYTIC_CONVERSATION_SNAP_BUTTON_TAPPED = "Conversation_Snap_Button_Tapped";
    public static String ANALYTIC_CONVERSATION_SNAP_PHOTO_SENT_SUCCESS = "Conversation_Snap_Photo_Sent_Success";
    public static String ANALYTIC_CONVERSATION_SNAP_PHOTO_SENT_FAILED = "Conversation_Snap_Photo_Sent_Failed";
    public static String ANALYTIC_CONVERSATION_SNAP_VIDEO_SENT_SUCCESS = "Conversation_Snap_Video_Sent_Success";
    public static String ANALYTIC_CONVERSATION_SNAP_VIDEO_SENT_FAILED = "Conversation_Snap_Video_Sent_Failed";
    public static String ANALYTIC_CONVERSATION_RECEIVED_SNAP_PHOTO_TAPPED = "Conversation_Received_Snap_Photo_Tapped";
    public static String ANALYTIC_CONVERSATION_RECEIVED_SNAP_VIDEO_TAPPED = "Conversation_Received_Snap_Video_Tapped";
    //---------------------Conversation photo sent----------------------------------------------
    public static String ANALYTIC_CONVERSATION_PHOTO_CHOOSE_BUTTON_TAPPED = "Conversation_Photo_Choose_Button_Tapped";
    public static String ANALYTIC_CONVERSATION_PHOTO_PREVIEW_SCREEN_OPENED = "Conversation_Photo_Preview_Screen_Opened";
    public static String ANALYTIC_CONVERSATION_PHOTO_PREVIEW_SCREEN_RETAKE_TAPPED= "Conversation_Photo_Preview_Screen_Retake_Tapped";
    public static String ANALYTIC_CONVERSATION_PHOTO_PREVIEW_SCREEN_CHOOSE_TAPPED= "Conversation_Photo_Preview_Screen_Choose_Tapped";
    public static String ANALYTIC_CONVERSATION_PHOTO_SEND_SUCCESS = "Conversation_Photo_Send_Success";
    public static String ANALYTIC_CONVERSATION_PHOTO_SEND_SUCCESS_USER_REAL = "Conversation_Photo_Send_Success_User_Real";
    public static String ANALYTIC_CONVERSATION_PHOTO_SEND_SUCCESS_USER_ANONYMOUS = "Conversation_Photo_Send_Success_User_Anonymous";
    public static String ANALYTIC_CONVERSATION_PHOTO_SEND_FAILED = "Conversation_Photo_Send_Failed";
    public static String ANALYTIC_CONVERSATION_PHOTO_VIEW_SCREEN_OPENED = "Conversation_Photo_View_Screen_Opened";
    public static String ANALYTIC_CONVERSATION_PHOTO_ITEM_MINE = "Conversation_Photo_Item_Mine_Tapped";
    public static String ANALYTIC_CONVERSATION_PHOTO_ITEM_ADDRESSEE_TAPPED = "Conversation_Photo_Item_Addressee_Tapped";
    //---------------------Snap media press events---------------------------------------
    public static String ANALYTIC_SNAP_MEDIA_CAPTURE_RECORD_BUTTON_TAPPED = "Snap_Media_Capture_Record_Button_Tapped";
    public static String ANALYTIC_SNAP_MEDIA_CAPTURE_BACKED_TAPPED = "Snap_Media_Capture_Back_Button_Action_Occured";
    public static String ANALYTIC_SNAP_MEDIA_PREVIEW_SEND_SNAP_BUTTON_TAPPED = "Snap_Media_Preview_Send_Snap_Button_Tapped";
    //---------------------Anonymous conversation events---------------------------------------
    public static String ANALYTIC_ANONYMOUS_CONVERSATION_OPENED_FROM_INBOX = "Anonymous_conversation_opened_from_inbox";
    public static String ANALYTIC_REAL_CONVERSATION_OPENED_FROM_INBOX = "Real_conversation_opened_from_inbox";
    public static String ANALYTIC_REAL_CONVERSATION_FROM_PROFILE_OPENED = "Real_conversation_from_profile_opened";
    public static String ANALYTIC_ANONYMOUS_CONVERSATION_CREATED = "Anonymous_conversation_created";
    public static String ANALYTIC_REAL_CONVERSATION_FROM_PROFILE_CREATED = "Real_conversation_from_profile_created";
    public static String ANALYTIC_ANONYMOUS_CONVERSATION_OPENED_FROM_BOOST_AREA = "Anonymous_conversation_opened_from_boost_area";
    //---------------------Message sent events---------------------------------------
    public static String ANALYTIC_REAL_MESSAGE_SENT = "Real_message_sent";
    public static String ANALYTIC_ANONYMOUS_MESSAGE_SENT = "Anonymous_message_sent";
    //---------------------Boost area------------------------
    public static String ANALYTIC_BOOST_AREA_SWIPE_ACTION = "Boost_area_swipe_action";
    public static String ANALYTIC_TOOLTIP_ON_BOOST_AREA_SHOWN = "Tooltip_on_boost_area_shown";
    public static String ANALYTIC_TOOLTIP_ON_BOOST_AREA_CLOSED = "Tooltip_on_boost_area_closed";
    //---------------cvonversation more--------------------------------
    public static String ANALYTIC_DELETE_CONVERSATION_FROM_MORE_TAPPED = "Delete_conversation_from_more_tapped";
    public static String ANALYTIC_BLOCK_FROM_MORE_CONFIRMED = "Block_from_more_confirmed";
    public static String ANALYTIC_BLOCK_FROM_MORE_CANCELED = "Block_from_more_canceled";
    public static String ANALYTIC_UNBLOCK_FROM_MORE_CONFIRMED = "Unblock_from_more_confirmed";
    public static String ANALYTIC_UNBLOCK_FROM_MORE_CANCELED = "Unblock_from_more_canceled";
    public static String ANALYTIC_GO_PROFILE_FROM_MORE_TAPPED = "Go_profile_from_more_tapped";
    public static String ANALYTIC_FOLLOW_FROM_MORE_TAPPED = "Follow_from_more_tapped";
    public static String ANALYTIC_BLOCK_FROM_MORE_TAPPED = "Block_from_more_tapped";
    public static String ANALYTIC_UNBLOCK_FROM_MORE_TAPPED = "Unblock_from_more_tapped";
    //---------------first message pop up----------------
    public static String ANALYTIC_FIRST_MESSAGE_CONTINUE_ACTION = "First_message_continue_action";
    public static String ANALYIC_FIRST_MESSAGE_BLOCK_ACTION = "First_message_block_action";
    public static String ANALYIC_FIRST_MESSAGE_REPORT_ACTION = "First_message_report_action";
    public static String ANALYIC_FIRST_MESSAGE_BLOCK_CONFIRMED = "First_message_block_confirmed";
    public static String ANALYIC_FIRST_MESSAGE_BLOCK_CANCELED = "First_message_block_canceled";
    public static String ANALYIC_FIRST_MESSAGE_REPORT_CONFIRMED = "First_message_report_confirmed";
    public static String ANALYIC_FIRST_MESSAGE_REPORT_CANCELED = "First_message_report_canceled";

    //------------anonymous sign up
    public static String ANALYTIC_SIGNUP_TYPE_KEY = "signup_type";

    //-----------------------------------background ad showing------------------
    public static String ANALYTIC_SPLASH_AD_VIDEO_STARTED = "Analytic_Splash_Ad_Video_Started";

    //----------------------------------------------
    public static String ANALYTIC_BOOST_BUTTON_TAPPED = "Boost_button_tapped";
    public static String ANALYTIC_REFRESH_BUTTON_TAPPED = "Refresh_button_tapped";
    public static String ANALYTIC_SHUFFLE_BUTTON_TAPPED = "Shuffle_button_tapped";
    public static String ANALYTIC_WHAT_IS_SHUFFLE_BUTTON_TAPPED = "What_is_shuffle_button_tapped";
    //----------------------------------------------
    public static String ANALYTIC_REPORT_FROM_MORE_TAPPED = "Report_from_more_tapped";
    public static String ANALYTIC_REPORT_FROM_MORE_CANCELED = "Report_from_more_canceled";
    public static String ANALYTIC_REPORT_FROM_MORE_CONFIRMED = "Report_from_more_confirmed";

    public static String ANALYTIC_DM_TAPPED_ON_PROFILE = "DM_tapped_on_profile";

    //--------------------Boost-----------------------
    public static String ANALYTIC_BOOST_STATUS_PAGE_OPENED = "Boost_status_page_opened";
    public static String ANALYTIC_BOOST_STATUS_BUTTON_TAPPED = "Boost_status_button_tapped";
    public static String ANALYTIC_BOOST_PURCHASE_PAGE_OPENED = "Boost_purchase_page_opened";
    public static String ANALYTIC_BOOST_PACKAGE_TAPPED = "Boost_package_tapped";
    public static String ANALYTIC_BOOST_PACKAGE_PURCHASED = "Boost_package_purchased";
    public static String ANALYTIC_BOOST_PACKAGE_PURCHASE_FAILED = "Boost_package_purchase_failed";
    //--------------------Cashout-----------------------
    public static String ANALYTIC_CASHOUT_MAIN_OPENED = "Cashout_main_opened";
    public static String ANALYTIC_CASHOUT_WITHDRAWMONEY_TAPPED = "Cashout_withdrawmoney_tapped";
    public static String ANALYTIC_CASHOUT_INVWALLET_CHANGE_TAPPED = "Cashout_invwallet_change_tapped";
    public static String ANALYTIC_CASHOUT_INVWALLET_CANCEL_TAPPED = "Cashout_invwallet_cancel_tapped";
    public static String ANALYTIC_CASHOUT_RATINGS_OPENED = "Cashout_ratings_opened";
    public static String ANALYTIC_CASHOUT_WITHDRAWOPTION_TAPPED = "Cashout_withdrawoption_tapped";
    public static String ANALYTIC_CASHOUT_WALLET_BUTTON_TAPPED = "Cashout_wallet_button_tapped";
    public static String ANALYTIC_CASHOUT_PAPARA_OPENED = "Cashout_papara_opened";
    public static String ANALYTIC_CASHOUT_SAVE_WALLET_TAPPED = "Cashout_save_wallet_tapped";
    public static String ANALYTIC_CASHOUT_SAVE_IAGREE_TAPPED = "Cashout_save_iagree_tapped";
    public static String ANALYTIC_CASHOUT_SAVE_CANCEL_TAPPED = "Cashout_save_cancel_tapped";
    public static String ANALYTIC_CASHOUT_DOWNLOAD_PAPARA_TAPPED = "Cashout_download_papara_tapped";
    //-----------------follow dialog-----------------------
    public static String ANALYTIC_DIALOG_SEEN_AFTER_FOLLOW_ACTION = "Dialog_seen_after_follow_action";
    public static String ANALYTIC_DIALOG_CONFIRMED_AFTER_FOLLOW_ACTION = "Dialog_confirmed_after_follow_action";

    /**
     * ANALYTIC_PV_SENDMESSAGE_BUTTON_TAPPED in this group is one of the names logFacebookEvent
     * translates, reported to Facebook as a rated event.
     */
    public static final String ANALYTICS_PV_LIKE_DOUBLE_TAP = "PV_Like_Double_Tapped";
    public static final String ANALYTIC_PV_RECORD_BUTTON_TAPPED = "PV_Record_Button_Tapped";
    public static String ANALYTIC_PV_MORE_BUTTON_TAPPED = "PV_More_Button_Tapped";
    public static final String ANALYTIC_PV_FOLLOW_BUTTON_TAPPED = "PV_Follow_Button_Tapped";
    public static final String ANALYTIC_PV_SENDMESSAGE_BUTTON_TAPPED = "PV_SendMessage_Button_Tapped";
    public static final String ANALYTIC_PV_HEADLINE_TAPPED = "PV_Headline_Tapped";
    public static final String ANALYTIC_PV_USER_TAPPED = "PV_User_Tapped";
    public static final String ANALYTIC_PV_COMMENT_BUTTON_TAPPED = "PV_Comment_Button_Tapped";
    public static final String ANALYTIC_PV_LIKE_BUTTON_TAPPED = "PV_Like_Button_Tapped";
    public static final String ANALYTIC_PV_SHARE_BUTTON_TAPPED = "PV_Share_Button_Tapped";
    public static final String ANALYTIC_PV_INTERACTIONS_BUTTON_TAPPED = "PV_Interactions_Button_Tapped";
    //--------------------pv share screen---------------------------------------------------
    public static final String ANALYTIC_SS_FACEBOOK_BUTTON_TAPPED = "SS_Facebook_Button_Tapped";
    public static final String ANALYTIC_SS_WHATSAPP_BUTTON_TAPPED = "SS_Whatsapp_Button_Tapped";
    public static final String ANALYTIC_SS_TWITTER_BUTTON_TAPPED = "SS_Twitter_Button_Tapped";
    public static final String ANALYTIC_SS_INSTAGRAM_BUTTON_TAPPED = "SS_Instagram_Button_Tapped";
    public static final String ANALYTIC_SS_OTHER_BUTTON_TAPPED = "SS_Other_Button_Tapped";

    //-------------------------------------------------------------------------------------
    public static String ANALYTIC_SNAPVIDEO_OPENED ="SnapVideo_Opened";
    public static String ANALYTIC_SNAPVIDEO_CLOSED ="SnapVideo_Closed";
    public static String ANALYTIC_SNAPVIDEO_PLAYER_POPUP_OK_TAPPED ="SnapVideo_Player_Popup_Ok_Tapped";
    public static String ANALYTIC_SNAPVIDEO_PLAYER_POPUP_CANCEL_TAPPED ="SnapVideo_Player_Popup_Cancel_Tapped";

    /**
     * Guards linkKochavaIdentity; set only after a link call returns normally and never reset, so
     * at most one successful link happens per process.
     */
    private boolean kochavaIdentityLinkSent = false;

    /**
     * Returns the shared instance built at class load.
     */
    public static AnalyticsHelper getInstance() {
        return ourInstance;
    }

    /**
     * Private so the static instance is the only one, which keeps the cached SDK objects from
     * being duplicated.
     */
    private AnalyticsHelper() {
    }

    /**
     * Entry point for destination-specific logging; eventName and bundle go to exactly one SDK,
     * chosen by the enum value. Any exception from the chosen logger, such as a missing tracker or
     * a bad purchase bundle, is printed and swallowed, so callers never see a failure.
     */
    public void logToDestination(Context context, LogDestination logDestination, String eventName, Bundle bundle)
    {
        try
        {
            // The first switch handles FIREBASE and KOCHOVA and the second FACEBOOK; since each
            // value matches a case in only one switch, each call reaches one logger. Kochava
            // receives only the event name, not the bundle.
            switch (logDestination)
            {
                case FIREBASE:
                    logFirebaseEvent(context, eventName, bundle);
                    break;

                case KOCHOVA:
                    logKochavaEvent(context, eventName);
                    break;
            }

            switch (logDestination)
            {
                case FACEBOOK:
                    logFacebookEvent(context, eventName, bundle);
                    break;
            }
        } catch (Exception ex)
        {
            // Printed only; the event is lost and the caller continues.
            ex.printStackTrace();
        }
    }

    /**
     * The Firebase instance is looked up from the context on each call; nothing is cached here.
     */
    public void setUserId(Context context, String userId) {
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }

    /**
     * Passes the key and value straight to Firebase user properties without adding any common
     * fields.
     */
    public void setUserProperty(Context context, String key, String property) {
        FirebaseAnalytics.getInstance(context).setUserProperty(key, property);
    }

    /**
     * Only names listed in the branches below produce a Facebook event; any other name is dropped
     * without logging. Example: GENERIC_POST_LIKE is sent as the standard added-to-wishlist event
     * with a value of 1.0 and no parameters.
     */
    private void logFacebookEvent(Context context, String eventName, Bundle bundle) {

        if (context != null) {
            // Lazy creation ties the logger to the first context seen; later contexts are ignored
            // for logger creation.
            if (logger == null) {
                logger = AppEventsLogger.newLogger(context);
            }
            // A fresh bundle is sent, so the caller's bundle contributes only price and currency,
            // and only for purchases.
            Bundle params = new Bundle();

            // A follow is reported as the standard completed-tutorial event with fb_success set to
            // 1.
            if (eventName.equals(GENERIC_USER_FOLLOW)) {
                params.putInt("fb_success", 1);
                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
            } else if (eventName.equals(GENERIC_POST_LIKE)) {
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, 1.0, params);
            } else if (eventName.equals(GENERIC_POST_VIEW)) {
                logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, 1.0, params);
            } else if (eventName.equals(GENERIC_INAPP_PURCHASE)) {
                // Needs a non-null bundle with a float "price" and a "currency" ISO 4217 code; an
                // unknown or null code makes Currency.getInstance throw, which logToDestination
                // catches, and a missing price reads as 0.0. The float is widened to double before
                // BigDecimal.valueOf, so a stored 2.99f arrives as 2.990000009536743.
                logger.logPurchase(BigDecimal.valueOf(bundle.getFloat("price")), Currency.getInstance(bundle.getString("currency")), params);
            } else if (eventName.equals(GENERIC_POST_CREATE)) {
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, 1.0, params);
            } else if (eventName.equals(GENERIC_USER_SIGNUP)) {
                params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Email");
                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
            } else if (eventName.equals(GENERIC_USER_SIGNUP_FB)) {
                params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Facebook");
                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
            }
            //message sent
            else if (eventName.equals(AnalyticsHelper.ANALYTIC_PV_SENDMESSAGE_BUTTON_TAPPED)) {
                // Send-message taps are reported as the standard rated event with value 1.0, while
                // both real and anonymous sent messages below become the searched event without a
                // value.
                logger.logEvent(AppEventsConstants.EVENT_NAME_RATED, 1.0, params);
            } else if (eventName.equals(AnalyticsHelper.ANALYTIC_ANONYMOUS_MESSAGE_SENT) || eventName.equals(AnalyticsHelper.ANALYTIC_REAL_MESSAGE_SENT)) {
                logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, params);
            }
        }

    }

    /**
     * Skips everything on a null context. The caller's bundle is extended in place by
     * buildCommonParams, so fields added here remain in it after the call.
     */
    private void logFirebaseEvent(Context context, String eventName, Bundle bundle) {
        if (context != null) {
            // The debug line records only the event name, not its parameters.
            Log.d("CUSTOM_EVENT", eventName);
            // Parameters go through buildCommonParams first, so every Firebase event sent from
            // here carries locale and install fields in addition to the caller's own.
            Bundle fbParams = buildCommonParams(context, bundle);
            FirebaseAnalytics.getInstance(context).logEvent(eventName, fbParams);
        }
    }

    /**
     * Returns the bundle it was given, or a new one when given null, after adding client_lang,
     * client_region, device_id, user_id and first_install, overwriting keys of those names.
     * Example: with default locale en_US, a saved user id of 42 and a stored uuid, the bundle
     * gains client_lang "en", client_region "US", device_id, user_id 42 and first_install false.
     */
    private Bundle buildCommonParams(Context context, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Without a context the store cannot be read, so the bundle comes back with none of the
        // common fields.
        if (context == null) return bundle;
        // Language and country are read from Locale.getDefault at call time, so a default changed
        // elsewhere in the process shows up in later events.
        String client_lang = Locale.getDefault().getLanguage();
        String client_country = Locale.getDefault().getCountry();

        // Each value ends up equal to what the store's getter returns; a user id of 0 is treated
        // as absent and never sent.
        String uuid = Scorp.getInstance().getUuid(context) != null ? Scorp.getInstance().getUuid(context) : null;
        int userId = Scorp.getInstance().getSavedUserId(context) != 0 ? Scorp.getInstance().getSavedUserId(context) : 0;
        // Counts as a first install only when both the stored uuid and the user agent read back
        // null; either one being present makes it false.
        boolean isFirstInstall = Scorp.getInstance().readStoredUuid(context) == null && Scorp.getInstance().getUserAgent(context) == null;

        if (client_lang != null) {
            bundle.putString("client_lang", client_lang);
        }
        if (client_country != null) {
            bundle.putString("client_region", client_country);
        }
        if (uuid != null) {
            bundle.putString("device_id", uuid);
        }
        if (userId != 0) {
            bundle.putInt("user_id", userId);
        }
        // Put on every event, unlike the optional fields above, so first_install is always
        // present.
        bundle.putBoolean("first_install", isFirstInstall);
        return bundle;
    }

    //answers(crashlytics)
    public void logSignUp(Context context, boolean success, String method, int reason) {
        // Sends to Crashlytics Answers rather than Firebase; any exception from building or
        // sending the event is printed and ignored.
        try {
            SignUpEvent signUpEvent = new SignUpEvent();
            signUpEvent.putSuccess(success);
            signUpEvent.putMethod(method);
            // A failed sign-up always carries a reason, even -1; a successful one carries it only
            // when a specific reason is given. Example: success true with reason -1 sends no
            // reason, success true with reason 3 sends reason 3, and success false with reason -1
            // sends reason -1.
            if (!success || reason != ANSWERS_DEFAULT_REASON) {
                signUpEvent.putCustomAttribute("reason", reason);
            }
            Answers.getInstance().logSignUp(signUpEvent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Firebase-only shortcut that bypasses the destination switch and its exception handling.
     */
    public void logAnalyticsEvent(Context context, String eventName, Bundle bundle) {
        logFirebaseEvent(context, eventName, bundle);
    }

    /**
     * Kochava gets the event name twice, as the event name and as its data string; the caller's
     * bundle is not forwarded.
     */
    private void logKochavaEvent(Context context, String eventName) {
        Feature trackerInstance = getKochavaTracker(context);
        // When the tracker could not be built, getKochavaTracker returns null and this call throws
        // NullPointerException, which logToDestination catches.
        trackerInstance.event(eventName, eventName);
    }

    /**
     * Tags the event with the sign-up mode and, for first installs, logs it twice to Firebase:
     * once with the N_ prefix and once under its plain name. Both calls share one bundle object.
     */
    public void logEventWithUserType(Context context, String eventName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Set to 1 when ABTestHelper reports sign-up mode enabled for this context, otherwise 0.
        bundle.putInt(ANALYTIC_SIGNUP_TYPE_KEY, ABTestHelper.getInstance().isSignupModeEnabled(context) ? 1 : 0);
        // The prefixed copy is logged first; because logFirebaseEvent adds common fields to the
        // same bundle, the plain event then finds those fields already present and overwrites them
        // with fresh values.
        if (Scorp.getInstance().isFirstInstall(context)) {
            logAnalyticsEvent(context, NEW_USER_PREFIX + "_" + eventName, bundle);
        }

        // Logged for every user, first install or not.
        logAnalyticsEvent(context, eventName, bundle);
    }

    //logSearch for crashlytics
    public void logSearch(String from, String query, String type) {
        // Logs to Answers only when query and from are non-null and non-blank and type is
        // non-blank; otherwise nothing is sent. type is trimmed without a null check, so a null
        // type throws instead of being skipped, and this method has no catch.
        if (query != null && !query.trim().equals("") && from != null && !from.trim().equals("") && !type.trim().equals("")) {
            SearchEvent searchEvent = new SearchEvent();
            searchEvent.putQuery(query);
            searchEvent.putCustomAttribute("from", from);
            searchEvent.putCustomAttribute("type", type);
            Answers.getInstance().logSearch(searchEvent);
        }
    }

    /**
     * Starts an Appsee session with the key from the com_appsee_apikey string resource.
     */
    public void startAppsee(Context context)
    {
        try
        {
            // Test mode is checked first, so the client variables are not read when it is on; in
            // both branches a null context skips the start. Any exception, such as null client
            // variables, is printed, and the session is not started.
            if ((TestConfigurations.isAppseeTestMode() && context != null)
                    || (context != null && Scorp.getInstance().getClientVariables(context).start_appsee)) {
                Appsee.start(context.getResources().getString(R.string.com_appsee_apikey));
                LogManager.getInstance().logDebug("APPSEE_SESSION", "APPSEE_STARTED");
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the profile's user id and turns it into a string by concatenation; a missing profile
     * or user throws inside the try and is only printed, leaving the Appsee user id unchanged.
     */
    public void setAppseeUserId(Context context)
    {
        if (context != null) {
            try{
                Appsee.setUserId(Scorp.getInstance().getProfile(context).user.id + "");
                LogManager.getInstance().logDebug("APPSEE_SESSION", "APPSEE_SET_USER_ID " + Scorp.getInstance().getProfile(context).user.id);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    // Logs every public String constant longer than 32 characters
    public static void logLongConstants() {
        // getFields returns public fields only, so the private NEW_USER_PREFIX is never checked.
        // Example: "SE_Open" has 7 characters and is not logged, while
        // "Conversation_Photo_Preview_Screen_Retake_Tapped" is well over 32 characters and is
        // logged.
        Field[] fields = AnalyticsHelper.class.getFields();
        for (Field field : fields) {

            String name = null;
            // Only String-typed fields are read; the int ANSWERS_DEFAULT_REASON is skipped.
            if (field.getType().equals(String.class)) {
                try {
                    // The null receiver works because every public String field in this class is
                    // static.
                    name = (String) field.get(null);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // The test is strictly greater than 32, so a name of exactly 32 characters
                // produces no log line.
                if (name.length() > 32) {
                    Log.d("ANALYTICS_CHECK", name);
                }
            }
        }
    }

    /**
     * Builds the Kochava tracker once, with the app id and request_attribution set to true, and
     * returns the cached instance afterwards. If construction throws, the exception goes to
     * Crashlytics and null is returned; the field stays null, so the next call tries again.
     */
    public Feature getKochavaTracker(Context context) {
        try {
            if (kochovaTracker == null) {
                final HashMap<String, Object> startParams = new HashMap<String, Object>();
                startParams.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, "YOUR_KOCHAVA_APP_ID");

                // Request Attribution
                startParams.put("request_attribution", true);

                // Assigned only after the constructor returns, so a throwing constructor leaves no
                // half-built tracker cached.
                kochovaTracker = new Feature(context, startParams);
            }
            return kochovaTracker;
        } catch (Exception ex)
        {
            // Reported to Crashlytics rather than printed, and the caller gets null instead of an
            // exception.
            Crashlytics.logException(ex);
            return null;
        }
    }

    /**
     * Sends the user id to Kochava under the myInternalUserId key as a decimal string. Example:
     * userId 42 becomes "42".
     */
    public void linkKochavaIdentity(Context context, int userId)
    {
        try
        {
            // Once a link has succeeded, later calls do nothing, even with a different userId.
            if (!kochavaIdentityLinkSent) {
                HashMap<String, String> identityLink = new HashMap<String, String>();
                identityLink.put("myInternalUserId", String.valueOf(userId));
                getKochavaTracker(context).linkIdentity(identityLink);
                // Set after linkIdentity returns, so if the tracker is null or the call throws,
                // the flag stays false and a later call retries.
                kochavaIdentityLinkSent = true;
            }
        } catch (Exception ex)
        {
            // Failures are reported to Crashlytics and not rethrown, so the caller cannot tell
            // whether the link was sent.
            Crashlytics.logException(ex);
        }
    }

    /**
     * Selects the SDK in logToDestination: FACEBOOK goes to logFacebookEvent, KOCHOVA to
     * logKochavaEvent and FIREBASE to logFirebaseEvent with common parameters.
     */
    public enum LogDestination {
        FACEBOOK,
        KOCHOVA,
        FIREBASE
    }
}

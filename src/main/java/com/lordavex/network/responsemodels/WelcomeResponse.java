/*
 * Turns a welcome JSON string into this object tree. The constructor has Gson parse a temporary
 * WelcomeResponse and copies its top-level fields onto this instance. Then, for each
 * TestConfigurations switch that is on, it overwrites parts of settings with fixed test values.
 * The nested classes follow the JSON nesting, with Settings holding launch, A/B, device, extra,
 * record and feed settings. ExtraOptions groups the ad, post-creation, shuffle, topic-text and
 * version-check blocks, and field names are the JSON keys, since no SerializedName annotations are
 * used.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lordavex.network.CGChoice;
import com.lordavex.utils.TestConfigurations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WelcomeResponse {

    /**
     * Key under which launch-options test mode stores TestConfigurations.testLink in
     * settings.launch_options.
     */
    public static final String DEEP_LINK_KEY = "deep_link";

    public int user_id;
    public WelcomeUser user;
    public boolean fb_connected;
    public boolean has_spent_coins;
    public String warning_text;
    public int initial_notification_badge;
    public Settings settings;
    public ArrayList<CGChoice> cg_choices;

    public class WelcomeUser {
        public String username;
        public int user_id;
        public UserSettings settings;
    }

    public class DecideAnonymousMessagesData {
        public String title;
        public String description;
        public String prompt;
        public String allow_button_text;
        public String deny_button_text;
        public String footnote;
    }

    public class DecideAnonymousMessages {
        public boolean on;
        public DecideAnonymousMessagesData data;
    }

    public class VersionCheck {
        public String title;
        public String message;
        public String ok_button_text;
        public String cancel_button_text;
        public boolean force;
    }

    public class PostCreateButtonFloatingText {
        public boolean on;
        public String text;
        public int behavior;
    }

    public class CreatePostOnSwipe {
        public boolean on;
        public String text;
        public int minimum_views;

        public HashMap<String, Object> launch_options;
    }

    public class Shuffle {
        public DecideAnonymousMessages decide_anonymous_messages;
        public String tutorial_video;
    }

    /**
     * A new Ads() starts with the values written here, and that is how the constructor fills in
     * ads when a test mode finds none. For example, general_bottom_bar_ad_type starts at 1 and
     * native_ads_feed_video_interval at 5.
     */
    public class Ads {
        public int conversation_detail_banner = 0;
        public int conversation_detail_facebook_banner_type = 0;
        public int general_bottom_bar_ad_type = 1;
        public int conversation_inbox_native_ads = 0;
        public int native_ads_background_click = 0;
        public int native_ads_feed_video_interval = 5;
        public int conversation_interstitial_ad_show_back_press_count = 6;
        public int native_ads_feed_batch_size = 1;
        public int native_ads_feed_request_period = 1;
        public int native_ads_feed_open = 0;
        public int interstitial_mode = 0;
        public int music_category_ad_mode = 0;
    }

    public class TopicCategoryTexts {
        public String welcome_text;
        public String post_creation_text;
        public String settings_text;
    }

    public class RecordOptions {
        public float max_duration;
    }

    public class ExtraOptions {
        public boolean show_topic_category_selection;
        public Ads ads;
        public PostCreateButtonFloatingText post_create_button_floating_text;
        public CreatePostOnSwipe create_post_on_swipe;
        public Shuffle shuffle;
        public TopicCategoryTexts topic_category_texts;
        public VersionCheck version_check;
    }

    public class Settings {
        /**
         * Values are whatever Gson makes of JSON when the target type is Object, so a JSON number
         * arrives as a Double and a nested object as a map.
         */
        public HashMap<String, Object> launch_options;
        public ABOptions ab_options;
        public DeviceOptions device_options;
        public ExtraOptions extra_options;
        public RecordOptions record_options;
        public FeedSettings feed_settings;
    }

    private class DeviceOptions {
        public int client_mode;
    }

    /**
     * Static, unlike the other nested classes, so a FeedSetting can be built through this
     * constructor without an enclosing WelcomeResponse.
     */
    public static class FeedSetting {
        public FeedSetting(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int id;
        public String name;

    }

    public class FeedSettings {
        public int landing;
        public List<FeedSetting> feeds;
    }


    private class CgIdToFeeds {
        public List<Integer> turkey;
        public List<Integer> brazil;
        public List<Integer> usa;
        public List<Integer> foreign;
        public List<Integer> german;
        public List<Integer> india_eng;
    }

    public WelcomeResponse(String welcomeResponseString) {
        // Gson returns null for an empty input string, and the field copies below would then throw
        // NullPointerException, so the string must hold a JSON object.
        WelcomeResponse welcomeResponse = new GsonBuilder().create().fromJson(
                welcomeResponseString,
                new TypeToken<WelcomeResponse>() {
                }.getType()
        );

        // A constructor cannot replace this, so every declared field is copied from the parsed
        // instance. A field added to the class keeps its default unless it is also copied here.
        this.user_id = welcomeResponse.user_id;
        this.user = welcomeResponse.user;
        this.fb_connected = welcomeResponse.fb_connected;
        this.has_spent_coins = welcomeResponse.has_spent_coins;
        this.warning_text = welcomeResponse.warning_text;
        this.initial_notification_badge = welcomeResponse.initial_notification_badge;
        this.settings = welcomeResponse.settings;
        this.cg_choices = welcomeResponse.cg_choices;

        // Replaces any server-sent ab_options with three fixed features. Like every test block
        // below, it needs settings to be present in the JSON.
        if (TestConfigurations.isOnABTestMode()) {
            this.settings.ab_options = new ABOptions();
            this.settings.ab_options.features = new HashMap<>();
            this.settings.ab_options.features.put("go_profile_after_follow", 1);
            this.settings.ab_options.features.put("show_play_icon", 2);
            this.settings.ab_options.features.put("fb_invite_imp", 0);
        }
        // Replaces rather than merges the parsed launch options, so the deep link is the only
        // entry left.
        if (TestConfigurations.isOnLaunchOptionsTestMode()) {
            this.settings.launch_options = new HashMap<String, Object>();
            this.settings.launch_options.put(DEEP_LINK_KEY, TestConfigurations.testLink);
        }
        // These writes need settings.extra_options and its create_post_on_swipe object to be
        // present in the JSON; if either is missing, this throws NullPointerException.
        if (TestConfigurations.isOnExtraOptionsTestMode()) {
            this.settings.extra_options.create_post_on_swipe.on = true;
            this.settings.extra_options.create_post_on_swipe.minimum_views = 3;
            this.settings.extra_options.show_topic_category_selection = true;
        }

        // post_create_button_floating_text is written into but never created here, so it too must
        // come from the JSON.
        if (TestConfigurations.isPostCreateButtonFloatingTextMode()) {
            this.settings.extra_options.post_create_button_floating_text.on = true;
            this.settings.extra_options.post_create_button_floating_text.behavior = 2;
        }

        // The two ad test blocks overlap. With both switches on, both fields end at 1. With only
        // the banner switch on, only conversation_detail_banner becomes 1 and
        // conversation_inbox_native_ads keeps its parsed or default value.
        if(TestConfigurations.isOnFacebookBannerOnConversationTestMode()){
            if(this.settings.extra_options.ads==null){
                this.settings.extra_options.ads=new Ads();
            }
            this.settings.extra_options.ads.conversation_detail_banner=1;
            if (TestConfigurations.isOnFacebookNativeOnConversationInboxTestMode()){
                this.settings.extra_options.ads.conversation_inbox_native_ads=1;
            }
        }
        // Mirrors the block above, so the outcome does not depend on which switch is handled
        // first. ads is created only when the JSON left it null.
        if (TestConfigurations.isOnFacebookNativeOnConversationInboxTestMode()){
            if(this.settings.extra_options.ads==null){
                this.settings.extra_options.ads=new Ads();
            }
            this.settings.extra_options.ads.conversation_inbox_native_ads=1;
            if(TestConfigurations.isOnFacebookBannerOnConversationTestMode()){
                this.settings.extra_options.ads.conversation_detail_banner=1;
            }
        }
    }
}

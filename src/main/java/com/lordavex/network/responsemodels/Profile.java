/*
 * Holds a user profile parsed from a JSON response string. The constructor has Gson build a
 * temporary Profile from the whole string and then copies every top-level field onto this
 * instance, so callers get a filled object from a plain new Profile(json). Nested objects such as
 * user, privacy and messaging_permission are taken over by reference from that temporary. The
 * privacy block groups the Share, Comment and Chat holders. Keys missing from the JSON leave
 * numbers at 0, booleans false and objects null.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lordavex.network.responsemodels.conversation.MessagingPermission;

import java.util.List;

/**
 * Profile model based on the profile response.
 */
public class Profile {

    public User user;

    public String small_picture;

    public String profile_picture;

    public int following_count;

    public int follower_count;

    public int view_count;

    public int post_count;

    public int like_count;

    public int received_like_count;

    public String info;

    public String gender;

    public String website;

    public List<String> badges;

    public boolean followed;

    public boolean stalked;

    public String phone_number;

    public String birthdate;

    public boolean blocked_by_user;

    public boolean blocked_by_you;

    public Privacy privacy;

    public MessagingPermission messaging_permission;


    /**
     * Parsing goes through a temporary because a constructor cannot replace this with the object
     * Gson returns. Any field added to the class also needs a copy line below, or it stays at its
     * default.
     */
    public Profile(String json) {
        Profile tmp = new GsonBuilder().create().fromJson(json, new TypeToken<Profile>() {
        }.getType());

        this.user = tmp.user;
        this.small_picture = tmp.small_picture;
        this.profile_picture = tmp.profile_picture;
        this.following_count = tmp.following_count;
        this.follower_count = tmp.follower_count;
        this.view_count = tmp.view_count;
        this.post_count = tmp.post_count;
        this.like_count = tmp.like_count;
        this.received_like_count = tmp.received_like_count;
        this.info = tmp.info;
        this.gender = tmp.gender;
        this.website = tmp.website;
        this.badges = tmp.badges;
        this.followed = tmp.followed;
        this.stalked = tmp.stalked;
        this.phone_number = tmp.phone_number;
        this.birthdate = tmp.birthdate;
        this.blocked_by_user = tmp.blocked_by_user;
        this.blocked_by_you = tmp.blocked_by_you;
        this.privacy = tmp.privacy;
        this.messaging_permission = tmp.messaging_permission;

    }

    public class Privacy {
        public Share share;
        public Comment comment;
        public Chat chat;

    }


    public class Share {
        public String post;
    }

    public class Comment {
        public String create;
    }

    public class Chat {
        public String anonymous_message;
        public String private_message;
    }


}

package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of notifications with its paging meta.
 */
public class NotificationResponse {

    public List<Notification> notifications;

    public JSONObject meta;

    /**
     * Gson fills notifications, and org.json reads meta. A missing meta is printed and leaves meta
     * null.
     */
    public NotificationResponse(String json) {
        NotificationResponse data = new GsonBuilder().create().fromJson(json, new TypeToken<NotificationResponse>() {
        }.getType());

        try {
            JSONObject parent = new JSONObject(json);
            this.meta = parent.getJSONObject("meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.notifications = data.notifications;
    }

    /**
     * One entry; notification_type tells which of the other fields it carries.
     */
    public static class Notification {
        public String notification_type;
        public Owner related_user;
        public Post post;
        public CommentResponse.Comment comment;
    }
}

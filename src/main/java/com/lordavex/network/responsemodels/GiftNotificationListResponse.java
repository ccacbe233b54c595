/*
 * Builds a notification list from a JSON string by parsing it twice: Gson for the notification
 * list and org.json for the meta object.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftNotificationListResponse {

    public ArrayList<GiftNotification> gift_notifications;
    public JSONObject meta;

    public GiftNotificationListResponse(String response) {
        // Gson fills a throwaway instance and only its list is kept; Gson parse errors are not
        // caught here.
        gift_notifications= ((GiftNotificationListResponse) new GsonBuilder()
                .create()
                .fromJson(response, new TypeToken<GiftNotificationListResponse>() {
                }.getType())).gift_notifications;
        // A missing meta key or invalid JSON raises JSONException, which is logged and leaves meta
        // null.
        try {
            JSONObject obj= new JSONObject(response);
            meta= obj.getJSONObject("meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

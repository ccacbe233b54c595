package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of users (likers, followers, followings, Facebook friends) with its paging meta and
 * extra counts.
 */
public class LikersResponse {

    public List<SuggestedUser> users;

    public JSONObject meta;

    public JSONObject extra;

    /**
     * Gson fills users; meta and extra are read with org.json. A missing one is printed and stays
     * null.
     */
    public LikersResponse(String json) {
        LikersResponse data = new GsonBuilder().create().fromJson(json, new TypeToken<LikersResponse>() {
        }.getType());

        this.users = data.users;

        try {
            JSONObject parent = new JSONObject(json);
            this.extra = parent.optJSONObject("extra");
            this.meta = parent.getJSONObject("meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

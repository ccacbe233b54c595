/*
 * Parses a user search reply in two passes over the same string: Gson fills the user list and
 * org.json extracts the raw meta object.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserResponse {

    public List<SuggestedUser> users;

    public JSONObject meta;

    public SearchUserResponse(String json) {
        SearchUserResponse data = new GsonBuilder().create().fromJson(json, new TypeToken<SearchUserResponse>() {
        }.getType());

        // A missing meta key only prints the exception and leaves meta null.
        try {
            JSONObject parent = new JSONObject(json);
            this.meta = parent.getJSONObject("meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.users = data.users;

    }

}

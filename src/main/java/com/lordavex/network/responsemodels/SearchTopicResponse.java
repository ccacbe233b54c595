/*
 * Reads a topic search reply twice from the same string: Gson fills the topic list, and org.json
 * pulls out the raw meta object.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * response object for SearchTopic API
 */
public class SearchTopicResponse {

    public List<Topic> topics;

    public JSONObject meta;

    public SearchTopicResponse(String json) {
        SearchTopicResponse data = new GsonBuilder().create().fromJson(json, new TypeToken<SearchTopicResponse>() {
        }.getType());

        // If the reply has no meta object, the JSONException is only printed and meta stays null,
        // while topics is still taken from the Gson result.
        try {
            JSONObject parent = new JSONObject(json);
            this.meta = parent.getJSONObject("meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.topics = data.topics;

    }
}

/*
 * Query model that adds a fb_token string and a JSON meta object to what QueryModel holds.
 */
package com.lordavex.network.requestmodels;

import org.json.JSONObject;

public class FacebookFriendRequest extends QueryModel {
    public String fb_token;
    public JSONObject meta;
}

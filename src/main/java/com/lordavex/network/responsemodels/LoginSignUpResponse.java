package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Answer of login, sign-up and the Facebook login and connect. A Facebook login without an
 * account gives no token but username suggestions.
 */
public class LoginSignUpResponse {

    public String token;
    public int user_id;
    public boolean success;
    public String username_suggestion;
    public ArrayList<String> username_suggestions;

    public LoginSignUpResponse(String json) {
        LoginSignUpResponse tmp = new GsonBuilder().create().fromJson(json, new TypeToken<LoginSignUpResponse>() {
        }.getType());

        this.token = tmp.token;
        this.user_id = tmp.user_id;
        this.success = tmp.success;
        this.username_suggestion = tmp.username_suggestion;
        this.username_suggestions = tmp.username_suggestions;
    }
}

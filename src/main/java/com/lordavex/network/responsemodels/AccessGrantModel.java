/*
 * Parses a JSON answer with Gson into a throwaway instance and keeps only its access_grant string.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class AccessGrantModel {

    public String access_grant;

    public AccessGrantModel(String json) {
        AccessGrantModel tmp = new GsonBuilder().create().fromJson(json, new TypeToken<AccessGrantModel>() {
        }.getType());

        this.access_grant = tmp.access_grant;
    }
}

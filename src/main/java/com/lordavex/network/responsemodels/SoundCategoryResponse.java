/*
 * Gson target for a list of sound categories plus a meta block holding a next object. The lists
 * field is matched by its own field name.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONObject;

public class SoundCategoryResponse {
    @Expose
    @SerializedName("meta") public Meta meta;
    public ArrayList<SoundCategory> lists;

    public static class Meta {
        @Expose
        @SerializedName("next") public JSONObject next;
    }
}

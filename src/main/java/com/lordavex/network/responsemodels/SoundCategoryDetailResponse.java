/*
 * Gson target for a list of sound track entries plus a meta block holding a next object.
 * audio_tracks has no annotation and is matched by its own field name.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONObject;

public class SoundCategoryDetailResponse {
    @Expose
    @SerializedName("meta") public Meta meta;
    public ArrayList<SoundCategoryDetail> audio_tracks;

    public static class Meta {
        @Expose
        @SerializedName("next") public JSONObject next;
    }
}

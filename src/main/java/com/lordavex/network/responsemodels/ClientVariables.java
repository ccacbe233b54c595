package com.lordavex.network.responsemodels;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * Client variables answer. Only variables is kept; Scorp stores it and reads it back as
 * Variables.
 */
public class ClientVariables {

    public Variables variables;

    public ClientVariables(String json) {
        ClientVariables tmp = new GsonBuilder().create().fromJson(json, new TypeToken<ClientVariables>() {
        }.getType());

        this.variables = tmp.variables;
    }

    /**
     * Server-tunable client settings. Static so that Gson can build it alone from the stored
     * JSON.
     */
    public static class Variables {
        public boolean animate_play_icon;
        /**
         * Shortest recording in milliseconds; 0 keeps the app's own minimum.
         */
        public int camera_min_recordlength;
        public String compress_command;
        public String compress_command_mirrored;
        public int camera_mode;
        public String fb_graph_api_version;
        public String merge_command_error_count_zero;
        public String trim_command_error_count_zero;
        public int signup_mode;
        public int silent_mode_playing;
        public boolean start_appsee;
    }
}

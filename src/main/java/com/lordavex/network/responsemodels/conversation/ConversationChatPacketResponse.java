/*
 * A batch of chat packets parsed from JSON. Meta carries the next and previous entries as JSON
 * objects, a delay value and a flag for erasing existing messages.
 */
package com.lordavex.network.responsemodels.conversation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConversationChatPacketResponse {

    @SerializedName("packets")
    @Expose
    public ArrayList<Packet> packets = null;
    @SerializedName("meta")
    @Expose
    public Meta meta;

    public static class Meta {

        @SerializedName("next")
        @Expose
        public JSONObject next;
        @SerializedName("previous")
        @Expose
        public JSONObject previous;
        @SerializedName("delay")
        @Expose
        public Long delay;
        /**
         * Starts as false, so a response without this key reads as false rather than null.
         */
        @SerializedName("erase_existing_messages")
        @Expose
        public Boolean eraseExistingMessages = false;

    }

}

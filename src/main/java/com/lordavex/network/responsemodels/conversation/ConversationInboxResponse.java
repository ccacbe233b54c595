/*
 * A batch of inbox entries parsed from JSON, each a ConversationStatus, with Meta holding the next
 * entry as a JSON object.
 */
package com.lordavex.network.responsemodels.conversation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConversationInboxResponse {

    @SerializedName("conversation_statuses")
    @Expose
    public ArrayList<ConversationStatus> conversationStatuses = null;
    @SerializedName("meta")
    @Expose
    public Meta meta;

    public static class Meta {

        @SerializedName("next")
        @Expose
        public JSONObject next;

    }

}

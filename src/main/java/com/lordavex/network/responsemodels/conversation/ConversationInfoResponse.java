/*
 * Parsed JSON for one conversation, together with miscellaneous data whose only field is an info
 * text.
 */
package com.lordavex.network.responsemodels.conversation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationInfoResponse {

    @SerializedName("conversation")
    @Expose
    public Conversation conversation;
    @SerializedName("misc_data")
    @Expose
    public MiscData miscData;

    public static class MiscData {

        @SerializedName("info_text")
        @Expose
        public String infoText;

    }

}

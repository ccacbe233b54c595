/*
 * Gson-mapped holder for the conversation JSON carried in a push message; each boxed field stays
 * null when its key is absent.
 */
package com.lordavex.gcm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationPayload {
    @Expose
    @SerializedName("conversation_id")
    public String conversationId;

    @Expose
    @SerializedName("unseen_conversations")
    public Integer unseenConversations;

    @Expose
    @SerializedName("message_time")
    public Long messageTime;
}

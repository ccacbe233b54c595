/*
 * Result of a conversation action parsed from JSON: a success flag and the messaging permission
 * returned with it.
 */
package com.lordavex.network.responsemodels.conversation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationActionResponse {

    @SerializedName("success")
    @Expose
    public Boolean success;
    @SerializedName("messaging_permission")
    @Expose
    public MessagingPermission messagingPermission;

}

/*
 * Describes one conversation as parsed from JSON: the other user, its type, start and
 * initial-action flags and messaging permission. A static check tells whether a type string is one
 * of the three known conversation types.
 */
package com.lordavex.network.responsemodels.conversation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lordavex.network.responsemodels.Owner;

public class Conversation {

    /**
     * Returns true only on an exact, case-sensitive match with one of the three CONVERSATION_TYPE
     * constants. Null, "Private" or any other string gives false, because equals is called on the
     * constant.
     */
    public static boolean isValidConversationType(String conversationType) {
        boolean isValid = false;
        String[] validPacketTypes = new String[]{
                CONVERSATION_TYPE_PRIVATE,
                CONVERSATION_TYPE_USER_ANONYMOUS,
                CONVERSATION_TYPE_SELF_ANONYMOUS
        };
        for (String type : validPacketTypes) {
            if (type.equals(conversationType)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    public static final String CONVERSATION_TYPE_PRIVATE = "private";
    public static final String CONVERSATION_TYPE_USER_ANONYMOUS = "user_anonymous";
    public static final String CONVERSATION_TYPE_SELF_ANONYMOUS = "self_anonymous";

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("user")
    @Expose
    public Owner user;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("must_show_initial_actions")
    @Expose
    public Boolean mustShowInitialActions;
    @SerializedName("is_started")
    @Expose
    public Boolean isStarted;
    @SerializedName("messaging_permission")
    @Expose
    public MessagingPermission messagingPermission;

}

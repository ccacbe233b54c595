/*
 * One inbox entry parsed from JSON: the conversation, its last packet and whether that packet has
 * been seen.
 */
package com.lordavex.network.responsemodels.conversation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationStatus {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("conversation")
    @Expose
    public Conversation conversation;
    @SerializedName("last_packet_seen")
    @Expose
    public Boolean lastPacketSeen;
    @SerializedName("last_packet")
    @Expose
    public Packet lastPacket;

}

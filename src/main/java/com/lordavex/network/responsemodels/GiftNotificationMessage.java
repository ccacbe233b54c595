/*
 * Message payload of a notification: text plus reply flags.
 */
package com.lordavex.network.responsemodels;

public class GiftNotificationMessage
{
    public String message_text;
    public boolean replied;
    public boolean snap_video_sent;
}

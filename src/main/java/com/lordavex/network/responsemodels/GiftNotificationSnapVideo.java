/*
 * Video payload of a notification: video string and status flags.
 */
package com.lordavex.network.responsemodels;

public class GiftNotificationSnapVideo
{
    public String video;
    public boolean snap_video_sent;
    public boolean message_sent;
    public boolean opened;
}

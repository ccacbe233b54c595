/*
 * Payload of a gift-sent notification: the gifts sent, an encoded post string and reply flags.
 */
package com.lordavex.network.responsemodels;

import java.util.ArrayList;

public class GiftNotificationGiftSent
{
    public ArrayList<GiftNotificationGiftData> gift_data;
    public String post_b64;
    public boolean message_sent;
    public boolean snap_video_sent;
    public boolean thanks_sent;
}

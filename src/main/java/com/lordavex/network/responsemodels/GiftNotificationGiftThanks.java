/*
 * Payload of a thanks notification: encoded post string and gifts.
 */
package com.lordavex.network.responsemodels;

import java.util.ArrayList;

public class GiftNotificationGiftThanks
{
    public String post_b64;
    public ArrayList<GiftNotificationGiftData> gift_data;
}

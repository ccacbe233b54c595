/*
 * Gift entry inside sent and thanks notifications: an item count plus a nested gift description.
 */
package com.lordavex.network.responsemodels;

public class GiftNotificationGiftData
{
    public int number_of_items;
    public PostGift gift;

    /**
     * Static nested class, so Gson can create it without an outer instance.
     */
    public static class PostGift
    {
        public int id;
        public String name;
        public int cost;
        public String photo;
        public boolean message_available;
    }
}

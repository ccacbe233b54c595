/*
 * Gson model of a gift: id, name, cost, photo and two availability flags, mapped from same-named
 * JSON keys.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.SerializedName;

public class Gift {
    @SerializedName("id")
    public int id;
    public String name;
    public int cost;
    public String photo;
    public boolean message_available;
    public boolean snap_video_available;
}

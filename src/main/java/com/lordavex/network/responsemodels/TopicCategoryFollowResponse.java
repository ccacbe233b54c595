/*
 * Gson target for a follow reply: a success flag plus the category list mapped from the suggested
 * key.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TopicCategoryFollowResponse {
    public boolean success;
    @Expose
    @SerializedName("suggested") public ArrayList<TopicCategory> suggestedCategories;
}

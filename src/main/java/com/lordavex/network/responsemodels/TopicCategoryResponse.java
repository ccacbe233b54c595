/*
 * Gson target that maps the topic_categories key onto a list of TopicCategory.
 */
package com.lordavex.network.responsemodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TopicCategoryResponse {
    @Expose
    @SerializedName("topic_categories") public ArrayList<TopicCategory> topicCategories;
}

/*
 * Notification query model that adds a JSON meta object to QueryModel's fields.
 */
package com.lordavex.network.requestmodels;

import org.json.JSONObject;

public class NotificationRequest extends QueryModel {
    public JSONObject meta;
}

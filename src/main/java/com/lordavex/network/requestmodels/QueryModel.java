package com.lordavex.network.requestmodels;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;

/**
 * Base of the GET request models: their public fields become the query string.
 */
public class QueryModel {

    public QueryModel() {
    }

    /**
     * Builds "?name=value&..." from the public non-static fields that are set, URL-encoded.
     * Returns "" when no field is set.
     */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value == null) {
                    continue;
                }
                query.append(query.length() == 0 ? "?" : "&");
                query.append(URLEncoder.encode(field.getName(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (IllegalAccessException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return query.toString();
    }
}

/*
 * Search query model that adds the query text q.
 */
package com.lordavex.network.requestmodels;

public class SearchRequest extends QueryModel {
    public String q;
}

package com.lordavex.network.responsemodels;

/**
 * corresponding model of response for Send Post API
 */
public class SendPostResponse {

    public String success_message;

    public Post post;

    /**
     * Per-platform share data returned with the new post.
     */
    public ShareInf share;
}

package com.lordavex.network.responsemodels;

import java.util.List;

/**
 * Body of a failed request: error holds the error codes, message a text for the log.
 */
public class ErrorModel {
    public List<Integer> error;
    public String message;
}

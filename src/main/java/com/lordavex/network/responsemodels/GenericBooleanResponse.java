/*
 * Answer holding only a success flag and a list of detailed errors.
 */
package com.lordavex.network.responsemodels;

import java.util.List;

public class GenericBooleanResponse {
    public boolean success;
    public List<ErrorDetailedModel> errors;
}

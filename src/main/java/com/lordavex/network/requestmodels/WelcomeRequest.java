/*
 * Query model whose lc field is filled from Utils.getRegionInfo(true) when each instance is
 * created.
 */
package com.lordavex.network.requestmodels;

import com.lordavex.utils.Utils;

public class WelcomeRequest extends QueryModel {
    public String lc = Utils.getRegionInfo(true);
}

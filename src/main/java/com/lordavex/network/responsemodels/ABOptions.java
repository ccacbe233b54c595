package com.lordavex.network.responsemodels;

import java.util.HashMap;

/**
 * A/B test options of the welcome settings: each feature name maps to its chosen option.
 */
public class ABOptions {
    public HashMap<String, Integer> features;
}

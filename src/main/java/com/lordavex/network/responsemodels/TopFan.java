package com.lordavex.network.responsemodels;

/**
 * An entry of top_fans in a gift answer. No member of it is read.
 */
public class TopFan {
}

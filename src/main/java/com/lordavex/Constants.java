/*
 * Shared static values: a suffix string, two integer mode codes and three map-key strings. SUFFIX,
 * MODE_A and MODE_B are not final and can be reassigned at runtime.
 */
package com.lordavex;

public class Constants {

    public static String SUFFIX = "s";

    public static int MODE_A = 1;
    public static int MODE_B = 2;

    public static final CharSequence RECORD_KEY = "record";
    public static final CharSequence TID_KEY = "tid";
    public static final CharSequence TYPE_KEY = "_type";
}

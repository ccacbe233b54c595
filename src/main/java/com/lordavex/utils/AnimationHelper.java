/*
 * Holds only an eagerly created private singleton and has no other members.
 */
package com.lordavex.utils;

public class AnimationHelper {

    private static AnimationHelper ourInstance = new AnimationHelper();

    private AnimationHelper() {
    }

}

/*
 * Label text and icon of a button in the boost area.
 */
package com.lordavex.network.responsemodels;

public class BoostButton {
    public String text;
    public String icon;
}

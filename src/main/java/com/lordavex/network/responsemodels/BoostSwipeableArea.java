/*
 * Texts, user list, boost and refresh buttons and current boost status of the boost swipeable
 * area.
 */
package com.lordavex.network.responsemodels;

import java.util.ArrayList;

public class BoostSwipeableArea {
    public String title;
    public String description;
    public String info_text_title;
    public ArrayList<Owner> users;
    public BoostButton boost_button;
    public BoostButton refresh_button;
    public BoostStatus boost_status;
}

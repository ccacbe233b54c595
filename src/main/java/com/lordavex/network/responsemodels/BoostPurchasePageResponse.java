/*
 * Texts, profile picture and current boost status of the boost purchase page, as Gson reads them.
 */
package com.lordavex.network.responsemodels;

public class BoostPurchasePageResponse {
    public BoostStatus boost_status;
    public String informative_title;
    public String informative_text;
    public String profile_picture;
    public String purchase_button_text;
    public String shuffle_started_text;
    public String remaining_time_text;
}

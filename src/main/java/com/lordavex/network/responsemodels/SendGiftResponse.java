/*
 * Result of sending a gift, filled by Gson: success flag and texts, errors, top fans and coin
 * data.
 */
package com.lordavex.network.responsemodels;

import java.util.ArrayList;

public class SendGiftResponse
{
    public boolean success;
    public String success_message_info;
    public String success_message_position;
    /**
     * Boxed Integer, so it stays null when the key is absent.
     */
    public Integer success_animation;
    public ArrayList<ErrorDetailedModel> errors;

    public ArrayList<TopFan> top_fans;
    public CoinData coin_data;

    public SendGiftResponse()
    {
    }
}

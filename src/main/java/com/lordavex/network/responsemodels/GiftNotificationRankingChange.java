/*
 * Profile ranking payload holding only display text.
 */
package com.lordavex.network.responsemodels;

public class GiftNotificationRankingChange
{
    public String text;
}

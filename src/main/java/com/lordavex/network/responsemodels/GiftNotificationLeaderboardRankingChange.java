/*
 * Leaderboard ranking payload with a type string and display text.
 */
package com.lordavex.network.responsemodels;

public class GiftNotificationLeaderboardRankingChange
{
    /**
     * Static, so Gson neither reads nor writes these.
     */
    public static final String SENDERS = "senders";
    public static final String RECEIVERS = "receivers";

    public String leaderboard_type;
    public String text;
}

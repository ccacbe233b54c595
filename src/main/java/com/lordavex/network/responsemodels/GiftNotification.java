/*
 * One entry of a gift notification list, filled by Gson from same-named keys: the user, a type
 * string, a seen flag and nested payload objects.
 */
package com.lordavex.network.responsemodels;

public class GiftNotification
{
    public long elapsed_time;
    public Owner user;
    public long id;
    public String type;
    public boolean seen;
    public GiftNotificationGiftSent gift_sent;
    public GiftNotificationGiftThanks gift_thanks;
    public GiftNotificationMessage message;
    public GiftNotificationSnapVideo snap_video;
    public GiftNotificationRankingChange profile_ranking_change;
    public GiftNotificationLeaderboardRankingChange leaderboard_ranking_change;
}

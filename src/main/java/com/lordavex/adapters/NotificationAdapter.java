/*
 * Displays a notification list in a RecyclerView, with a header row at adapter position 0 and one
 * notification row for each later position. onBindViewHolder resets each recycled row, then picks
 * a layout by matching notification_type: it builds text with a tappable username span, loads the
 * profile picture and post thumbnail, and sets up the follow button. Binding also drives paging:
 * once a row near the end is bound, loadMore sends the stored response.meta through ScorpApi, and
 * onNotificationsLoaded appends the filtered page to the shared notifications list. The isLoading
 * flag keeps a second request from starting until that callback runs. Taps open a profile, the
 * reactions screen or the post screen.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.activities.ReactionsActivity;
import com.lordavex.adapters.likers.NotificationViewHolder;
import com.lordavex.viewholders.HeaderViewHolder;
import com.lordavex.fragments.NewProfileFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.NotificationRequest;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.NotificationResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the list adapter and the ScorpApi listener for the next page, so each response
 * comes back into the same list it displays.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.GetNotificationListener {

    /**
     * View type for notification rows; getItemViewType returns 2 for the header.
     * onCreateViewHolder treats any value other than 1 as a header.
     */
    private static final int TYPE_NOTIFICATION = 1;

    /**
     * Entries are the notification_type values that isSupported accepts. A type missing here is
     * dropped from every page loaded through onNotificationsLoaded.
     */
    public static String[] notificationTypes = {"fb_friend", "mention_post", "follow", "like", "mention_comment",
        "comment", "favorite", "new_post", "new_post_of_stalked", "fb_friend_created_a_post", "mention_new_topic", "record_first_video"};
    /**
     * The reference is final, but its meta and notifications fields are overwritten on each loaded
     * page. meta is the paging cursor sent by loadMore, and a null meta stops paging.
     */
    public final NotificationResponse response;
    public Context context;
    /**
     * Stored as passed to the constructor, and onNotificationsLoaded appends to it with addAll, so
     * the caller's list must be mutable. Notification index i is shown at adapter position i + 1.
     */
    public List<NotificationResponse.Notification> notifications;
    /**
     * True from the moment a page request is sent until onNotificationsLoaded runs; maybeLoadMore
     * checks it so fast scrolling does not send duplicate requests.
     */
    private boolean isLoading;

    /**
     * Returns a new list that keeps the input order and holds only entries whose type isSupported
     * accepts. An empty input gives an empty list, and a null list throws a NullPointerException
     * in the for-each loop.
     */
    public static List<NotificationResponse.Notification> filterSupported(List<NotificationResponse.Notification> notifications) {
        List<NotificationResponse.Notification> supported = new ArrayList<>();
        for (NotificationResponse.Notification notification : notifications) {
            if (isSupported(notification)) {
                supported.add(notification);
            }
        }
        return supported;
    }

    /**
     * Linear scan of notificationTypes with exact, case-sensitive matching. Because the call is
     * f.equals(type) and not the reverse, a null notification_type returns false instead of
     * throwing.
     */
    public static boolean isSupported(NotificationResponse.Notification notification) {
        boolean supported = false;
        for (String f : notificationTypes) {
            if (f.equals(notification.notification_type)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * The initial list is not run through filterSupported here, so any type it holds reaches
     * onBindViewHolder and, if unmatched, the final else branch.
     */
    public NotificationAdapter(Context context, List<NotificationResponse.Notification> notifications, NotificationResponse response) {
        this.context = context;
        this.notifications = notifications;
        this.response = response;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the item_notification layout; every other type, which in practice is the
        // header's 2, gets the header layout.
        if (viewType == NotificationAdapter.TYPE_NOTIFICATION) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
            return NotificationViewHolder.create(itemView);
        } else {
            return createHeaderViewHolder(parent);
        }
    }

    /**
     * The header row inflates recycler_header and is never rebound with data; onBindViewHolder
     * only runs maybeLoadMore for it.
     */
    private RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.recycler_header, parent, false);
        return new HeaderViewHolder(itemView, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 skips all row binding but still falls through to maybeLoadMore at the end.
        if (getItemViewType(position) == NotificationAdapter.TYPE_NOTIFICATION) {
            // Converts the adapter position to a list index, for example position 3 to
            // notifications.get(2).
            final NotificationResponse.Notification notification = notifications.get(toNotificationIndex(position));
            final NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
            // Holders are recycled, so every bind first resets what type branches may have
            // changed. That covers the post click target, the icon (hidden), the follow button
            // (shown) and the userInfoLayout click handler, and it cancels and clears any pending
            // thumbnail. The branches below then set only what their type needs.
            notificationHolder.touchableView.setOnClickListener(new PostClickListener(notification.post));
            notificationHolder.icon.setVisibility(View.GONE);
            notificationHolder.followButton.setVisibility(View.VISIBLE);
            notificationHolder.userInfoLayout.setOnClickListener(null);
            notificationHolder.userInfoLayout.setClickable(false);
            // Cancelling before clearing stops a slow load started for an earlier row from landing
            // in this row's postImage.
            Picasso.with(context).cancelRequest(notificationHolder.postImage);
            notificationHolder.postImage.setImageDrawable(null);
            // Any exception in this block, for example a null related_user or related_user.user
            // reached on the next line, skips the rest of it and hides the follow button.
            try {
                notificationHolder.profileImage.setOnClickListener(new ProfileClickListener(notification.related_user.user.id));
                // The background is picked by adapter position through Utils and stays visible
                // behind the image while Picasso loads it. Later branches reapply the same call.
                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                // An empty or missing picture URL falls back to the profile_dummy drawable, so the
                // row never keeps the previous row's picture.
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                // Shows the follow icon when the user is not yet followed and the unfollow icon
                // when they are, matching the state FollowClickListener toggles.
                if (!notification.related_user.followed) {
                    notificationHolder.followButton.setImageResource(R.drawable.ic_follow_new);
                } else {
                    notificationHolder.followButton.setImageResource(R.drawable.ic_unfollow);
                }

                // Passes the list index, not the adapter position, because FollowClickListener
                // reads and writes notifications directly.
                notificationHolder.followButton.setOnClickListener(new FollowClickListener(notification.related_user.user.id, toNotificationIndex(position), notificationHolder));
            } catch (Exception e) {
                notificationHolder.followButton.setVisibility(View.GONE);
            }

            // Each branch matches one exact type string from notificationTypes. A type not matched
            // here falls to the final else, which shows the raw type.
            if (notification.notification_type.equals("fb_friend")) {
                notificationHolder.postLayout.setVisibility(View.GONE);
                // Taps on the username open that user's profile. The userId field is filled in
                // after construction, and updateDrawState drops the default link underline.
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // The text is the username, then " - ", then the template with __s__ replaced by
                // the full name. For username "ana" and name "Ana Lee" that gives "ana - "
                // followed by the template filled with "Ana Lee".
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " - " + context.getString(R.string.notification_facebook_friend).replace("__s__", notification.related_user.user.first_name + " " + notification.related_user.user.last_name));
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    // The span end is username length + 2, so for "ana" it covers indices 0 to 5,
                    // the text "ana -" with the space and dash. Exceptions from setSpan are
                    // swallowed, so the text still shows, just not tappable.
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                }

                // Repeats the profile picture load from the try block above, so the picture is
                // also set for this type when that block was cut short by an exception.
                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                // Replaces the ProfileClickListener set earlier with an equivalent listener that
                // opens the same related user.
                notificationHolder.profileImage.setOnClickListener(
                    new View.OnClickListener(

                    ) {
                        @Override
                        public void onClick(View view) {
                            openProfile(notification.related_user.user.id);
                        }
                    }
                );

                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("mention_post")) {

                // Post types show postLayout, whose thumbnail was cleared at the top of bind and
                // is reloaded below only if a thumbnail URL exists.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // Builds "username", a space, the mention text, ": " and the post description.
                // Java string concatenation writes a null description as the text "null".
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_mention_post) + ": " + notification.post.description);
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    // The username span covers exactly the username, [0, username length), with no
                    // trailing space.
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // A second span runs from username length + 1 to the end of the text, skipping
                    // the separating space. For username "bo" it covers index 3 onward, so tapping
                    // the mention text or description opens the reactions screen for the post in
                    // dark grey.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openReactions(notification.post);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(context.getResources().getColor(R.color.grey_dark));
                            ds.setUnderlineText(false);
                        }
                    }, notification.related_user.user.username.length() + 1, spannable.length(), 0);
                } catch (Exception e) {
                }
                // The thumbnail loads only when it is non-empty. Otherwise postImage stays
                // empty, as it was cleared at the start of bind.
                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                // Shows the post's topic title beside the thumbnail in postLayout.
                notificationHolder.postTopic.setText(notification.post.topic.title);


                // The same profile picture load as in the try block, repeated for this type so it
                // is set even if that block threw early.
                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("follow")) {
                // A follow notification has no post, so postLayout is hidden and the row is only
                // the username span and the follow text.
                notificationHolder.postLayout.setVisibility(View.GONE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_follow));
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                }
                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("like")) {
                // Same layout as the post types without a content span: the username opens the
                // profile, while the rest of the text is plain and not tappable.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_like));
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    // Unlike most branches, a failure to set the span is printed as a stack trace
                    // here instead of being swallowed silently.
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);
                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("new_post_of_stalked")) {
                // Built like the like branch, using the notification_stalk string for the text
                // after the username.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_stalk));
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);
                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("mention_comment")) {
                // Like mention_post, but the quoted text after ": " is the comment content, and
                // the tappable tail still opens the reactions screen for the post.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // Uses notification.comment.content, so this type relies on the comment object
                // while the reactions link and thumbnail come from notification.post.
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_mention_comment) + ": " + notification.comment.content);
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openReactions(notification.post);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(context.getResources().getColor(R.color.grey_dark));
                            ds.setUnderlineText(false);
                        }
                    }, notification.related_user.user.username.length() + 1, spannable.length(), 0);
                } catch (Exception e) {
                }
                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);


                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("comment")) {
                // Built the same as mention_comment, using the notification_comment string in
                // place of the mention string.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_comment) + ": " + notification.comment.content);
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openReactions(notification.post);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(context.getResources().getColor(R.color.grey_dark));
                            ds.setUnderlineText(false);
                        }
                    }, notification.related_user.user.username.length() + 1, spannable.length(), 0);
                } catch (Exception e) {
                }
                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);


                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("comment")) {
                // unreachable: "comment" is already handled by the branch above
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_comment) + ": " + notification.comment.content);
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openReactions(notification.post);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(context.getResources().getColor(R.color.grey_dark));
                            ds.setUnderlineText(false);
                        }
                    }, notification.related_user.user.username.length() + 1, spannable.length(), 0);
                } catch (Exception e) {
                }
                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);


                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("favorite")) {
                // A favorite row has no username span. It shows a fixed text and swaps the profile
                // background for the scorp_favorite drawable, while the image loaded in the try
                // block stays on top.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);

                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);
                notificationHolder.profileImage.setBackgroundResource(R.drawable.scorp_favorite);
                notificationHolder.notificationText.setText(context.getString(R.string.notification_scorp_favorite));
            } else if (notification.notification_type.equals("new_post")) {
                // The template's __s__ is also replaced with the username, so a template that
                // contains the placeholder shows the username twice, for example "bo" followed by
                // text that names "bo" again.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_new_post).replace("__s__", notification.related_user.user.username));
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                }

                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);
                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("fb_friend_created_a_post")) {
                // Same as new_post, using the facebookfriend_new_post template for the text after
                // the username.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_facebookfriend_new_post).replace("__s__", notification.related_user.user.username));
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                }


                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);
                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("mention_new_topic")) {
                // The text after ": " is the post's video_info field, and the tappable tail opens
                // the reactions screen for the post.
                notificationHolder.postLayout.setVisibility(View.VISIBLE);
                UserClickableSpan clickableSpan = new UserClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openProfile(userId);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // Like other concatenated fields, a null video_info is written as the text "null".
                SpannableString spannable = new SpannableString(notification.related_user.user.username + " " + context.getString(R.string.notification_mention_new_topic) + ": " + notification.post.video_info);
                clickableSpan.userId = notification.related_user.user.id;
                try {
                    spannable.setSpan(clickableSpan, 0, notification.related_user.user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openReactions(notification.post);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(context.getResources().getColor(R.color.grey_dark));
                            ds.setUnderlineText(false);
                        }
                    }, notification.related_user.user.username.length() + 1, spannable.length(), 0);
                } catch (Exception e) {
                }
                if (notification.post != null && notification.post.thumbnail != null && !notification.post.thumbnail.equals("")) {
                    Picasso.with(context).load(notification.post.thumbnail).into(notificationHolder.postImage);
                }

                notificationHolder.postTopic.setText(notification.post.topic.title);


                notificationHolder.profileImage.setBackgroundResource(Utils.getInstance().getUserImageResource(position));
                if (notification.related_user != null && notification.related_user.small_picture != null && !notification.related_user.small_picture.equals("")) {
                    Picasso.with(context).load(notification.related_user.small_picture).into(notificationHolder.profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.profile_dummy).into(notificationHolder.profileImage);
                }

                notificationHolder.notificationText.setText(spannable);
            } else if (notification.notification_type.equals("record_first_video")) {
                // A system row with no related user: it shows the logo, hides the follow button
                // the try block may have shown, and shows the icon reset at the top of bind.
                notificationHolder.postLayout.setVisibility(View.GONE);
                notificationHolder.profileImage.setImageResource(R.drawable.logo);
                notificationHolder.followButton.setVisibility(View.GONE);
                notificationHolder.icon.setVisibility(View.VISIBLE);
                notificationHolder.notificationText.setText(context.getString(R.string.notification_first_video));
                // Taps only do something when the adapter's context is a MainActivity. They log
                // the record-open event with a notification source to Firebase, clear
                // selectedTopic and then call startStopMotion. With any other context the listener
                // does nothing.
                notificationHolder.userInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof MainActivity) {
                            Bundle params = new Bundle();
                            params.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_NOTIFICATION_KEY);
                            AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, params);

                            ((MainActivity) context).selectedTopic = null;
                            MainActivity activity = (MainActivity) context;
                            activity.startStopMotion();
                        }
                    }
                });
            } else {
                // Fallback for types that no branch matches: it shows the raw type string and logs
                // it at debug level, so the row stays visible and readable.
                notificationHolder.notificationText.setText("Unknown Notification Type : " + notification.notification_type);
                LogManager.getInstance().logDebug("UNKNOWN NO EXCEPTION", notification.notification_type);
                notificationHolder.rootView.setVisibility(View.VISIBLE);
            }
            // Without LinkMovementMethod the ClickableSpans would draw but never get tap events.
            // It is set for every type, including the plain-text rows.
            notificationHolder.notificationText.setMovementMethod(LinkMovementMethod.getInstance());

        }
        // Runs for every bound position, including the header, so an empty list, which has only
        // the header, still asks for its first page.
        maybeLoadMore(position);
    }

    // requests the next page when the bound row is close to the end of the list
    private void maybeLoadMore(int position) {
        // Fires once fewer than 8 rows remain past this one. For example, with 20 notifications
        // getItemCount is 21, so binding position 14 gives 21 - 14 = 7, which is under 8, and a
        // page is requested. Binding 13 gives 8 and does not.
        if (!isLoading && getItemCount() - position < 8) {
            loadMore();
        }
    }

    /**
     * Builds a request that carries the last received meta as its cursor. With a null meta it
     * returns before setting isLoading, so later binds call it again and also return.
     */
    private void loadMore() {
        NotificationRequest request = new NotificationRequest();
        if (this.response.meta == null) {
            return;
        }
        request.meta = this.response.meta;
        // The flag is set before the request goes out. It is cleared only in
        // onNotificationsLoaded, so no further page is requested until a response arrives.
        this.isLoading = true;

        // A new ScorpApi is created per request, with this adapter as the listener whose
        // onNotificationsLoaded completes the cycle.
        new ScorpApi().getNotifications(context, request, this);
    }

    /**
     * Inside MainActivity the profile opens as a NewProfileFragment through showFragment. From any
     * other context it starts ProfileActivity with the id in the "user_id" extra.
     */
    final void openProfile(int userId) {
        if (context instanceof MainActivity) {
            NewProfileFragment f = NewProfileFragment.newInstance(userId);
            ((MainActivity) context).showFragment(f, true);
        } else {

            Intent profileIntent = new Intent(context, ProfileActivity.class);
            profileIntent.putExtra("user_id", userId);
            context.startActivity(profileIntent);
        }
    }

    @Override
    public int getItemCount() {
        // one extra row for the header
        return notifications.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            // header row
            return 2;
        }
        return TYPE_NOTIFICATION;
    }

    /**
     * Clears isLoading first so the next bind near the end can page again. Then it moves the
     * cursor to the new meta, appends only supported types and points response.notifications at
     * the same shared list. A null notifications field in the page makes filterSupported throw
     * after meta has already advanced.
     */
    @Override
    public void onNotificationsLoaded(NotificationResponse newResponse) {
        isLoading = false;
        this.response.meta = newResponse.meta;
        notifications.addAll(filterSupported(newResponse.notifications));
        this.response.notifications = notifications;
        // A full refresh rebinds the visible rows, and those binds can request the following page
        // at once if the appended page was short.
        notifyDataSetChanged();
    }

    /**
     * Sends the whole Post object in the "post" extra to ReactionsActivity, opened from the grey
     * tail spans of the mention and comment types.
     */
    private void openReactions(Post post) {
        Intent intent = new Intent(context, ReactionsActivity.class);
        intent.putExtra("post", post);
        context.startActivity(intent);
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    // adapter positions are shifted by one because of the header row
    public int toNotificationIndex(int position) {
        return position - 1;
    }

    /**
     * Abstract so each branch supplies its own onClick and draw style. Branches set userId right
     * after creating the span, before it is attached.
     */
    public abstract class UserClickableSpan extends ClickableSpan {
        public int userId;
    }

    /**
     * Holds the notification index captured at bind time and the holder, so a tap updates the
     * model, the icon and the server together.
     */
    public class FollowClickListener implements View.OnClickListener {
        int userId;
        int position;
        NotificationViewHolder holder;

        public FollowClickListener(int userId, int position, NotificationViewHolder holder) {
            this.userId = userId;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The model is flipped first, so the icon update and the API choice below both read
            // the new state. Because the flag lives on the notification, a later rebind shows the
            // same icon.
            notifications.get(this.position).related_user.followed = !notifications.get(this.position).related_user.followed;

            if (!notifications.get(this.position).related_user.followed) {
                holder.followButton.setImageResource(R.drawable.ic_follow_new);
            } else {
                holder.followButton.setImageResource(R.drawable.ic_unfollow);
            }

            // The new state decides the call: now followed sends a follow, now not followed sends
            // an unfollow. The tapped view goes along to both ScorpApi calls.
            if (notifications.get(this.position).related_user.followed) {
                new ScorpApi().followUserWithView(context, 7, this.userId, view);
            } else {
                new ScorpApi().unfollowUser(context, 7, this.userId, view);
            }
        }
    }

    /**
     * Delegates to the enclosing adapter's openProfile, so profile taps follow the same
     * fragment-or-activity rule as the username spans.
     */
    public class ProfileClickListener implements View.OnClickListener {
        int userId;

        public ProfileClickListener(int userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View view) {
            NotificationAdapter.this.openProfile(userId);
        }
    }

    /**
     * Opens a post by putting it on the Scorp singleton instead of in the intent.
     */
    public class PostClickListener implements View.OnClickListener {
        Post post;

        public PostClickListener(Post post) {
            this.post = post;
        }

        @Override
        public void onClick(View view) {

            // The post is wrapped as a one-item FeedResponse and stored in Scorp.videoPosts, with
            // the source set to FEED_NOTIF. The intent then carries only first_index 0, the
            // position of that single post. This shared state must be set before startActivity,
            // since PostActivity gets no post in its extras.
            Bundle bundle = new Bundle();
            List<Post> postList = new ArrayList<>();
            postList.add(post);
            Scorp.getInstance().videoPosts = new FeedResponse(postList);
            Scorp.getInstance().from = FeedAdapter.FeedType.FEED_NOTIF;
            bundle.putInt("first_index", 0);

            Intent intent = new Intent(NotificationAdapter.this.context, PostActivity.class);
            intent.putExtras(bundle);

            NotificationAdapter.this.context.startActivity(intent);
        }
    }
}

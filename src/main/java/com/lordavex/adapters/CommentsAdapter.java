/*
 * Recycler adapter that shows a header row at position 0, followed by one row per comment, so
 * adapter position p shows comments index p - 1. Binding a comment builds a SpannableString of the
 * owner's username and the content. Clickable spans on the username and on each mention open that
 * user's profile through Navigator. It also loads the owner picture with Picasso and attaches a
 * popup menu. The menu offers delete when canDelete is set or the owner is the saved user, and
 * otherwise offers a spam report. Deleting calls ScorpApi, removes the comment from the comments
 * list and notifies the shifted adapter position.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.R;
import com.lordavex.adapters.likers.CommentViewHolder;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.CommentResponse;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.viewholders.HeaderViewHolder;
import com.squareup.picasso.Picasso;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.shehabic.droppy.DroppyMenuSeparator;

import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;

    /**
     * The caller's list is stored as is and is also shrunk by the delete action. Outside changes
     * need a matching notify call.
     */
    public final List<CommentResponse.Comment> comments;
    private final Context context;
    private final CommentResponse response;
    private boolean canDelete;

    /**
     * canDelete is unboxed into a primitive, so passing null throws a NullPointerException.
     */
    public CommentsAdapter(List<CommentResponse.Comment> comments, CommentResponse response, Context context, Boolean canDelete) {
        this.comments = comments;
        this.context = context;
        this.response = response;
        this.canDelete = canDelete;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any other type builds the header.
        if (viewType == TYPE_ITEM) {
            viewHolder = CommentViewHolder.create(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false));
            return viewHolder;
        } else {
            return createHeaderViewHolder(parent);
        }
    }

    /**
     * Inflates recycler_header for the single row at position 0.
     */
    private RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_header, parent, false);
        return new HeaderViewHolder(view, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, true);
    }
    /**
     * Ids of the two popup items. The click callback compares against them to choose between
     * reporting and deleting.
     */
    private static final int SPAM_ACTION_ID = 2514;
    private static final int DELETE_ACTION_ID = 2516;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_ITEM) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            // Shifts past the header: adapter position 3 shows comments.get(2).
            final CommentResponse.Comment comment = comments.get(toCommentIndex(position));
            final com.lordavex.network.responsemodels.CommentResponse.Comment finalComment = comment;
            String profilePhotoUrl;
            // All three must be non-null to load a picture. Otherwise any pending Picasso request
            // is cancelled, so a recycled view cannot later receive a previous row's image, and
            // the placeholder is shown.
            if(comment.owner != null && comment.owner.user != null && comment.owner.small_picture != null) {
                profilePhotoUrl = comment.owner.small_picture;
                Picasso.with(context)
                        .load(profilePhotoUrl)
                        .error(R.drawable.profile_dummy)
                        .into(viewHolder.profileImage);
            }else {
                Picasso.with(context).cancelRequest(viewHolder.profileImage);
                viewHolder.profileImage.setImageResource(R.drawable.profile_dummy);
            }
            viewHolder.comment.setText(comment.content);
            viewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(finalComment.owner != null){
                        openUserProfile(finalComment.owner.user.id);
                    }

                }
            });
            viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserProfile(finalComment.owner.user.id);
                }
            });
            // The text is the username, one space, then the content. Mention offsets, which count
            // from the start of the content, must therefore be shifted by the username length plus
            // 1.
            SpannableString str = new SpannableString(comment.owner.user.username + " " + comment.content);
            if(comment.mentions != null) {
                for (int i = 0; i < comment.mentions.size(); i++) {
                    CommentResponse.Mention mention = comment.mentions.get(i);
                    MentionSpan clickableSpan = new MentionSpan() {
                        @Override
                        public void onClick(View widget) {
                            openUserProfile(this.userId);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    // The id is stored on the span so the shared onClick override opens the right
                    // profile for each mention.
                    clickableSpan.userId = mention.object.user.id;

                    try{
                        // For username "ann" (3 characters) and a mention at offset 4 with length
                        // 5, the span covers 8 to 13. A range outside the string makes setSpan
                        // throw, and that mention is left unlinked.
                        str.setSpan(clickableSpan, mention.offset + finalComment.owner.user.username.length()+1, mention.offset + mention.length + finalComment.owner.user.username.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }catch(Exception ex){}}
            }
            // The username span covers characters 0 up to the username length. It draws bold and
            // without an underline.
            MentionSpan clickableSpan = new MentionSpan() {

                @Override
                public void onClick(View widget) {
                    openUserProfile(this.userId);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));

                }
            };
            clickableSpan.userId = comment.owner.user.id;
            str.setSpan(clickableSpan, 0, comment.owner.user.username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.comment.setText(str);
            // Without LinkMovementMethod, taps on the ClickableSpans are not delivered.
            viewHolder.comment.setMovementMethod(LinkMovementMethod.getInstance());
            // A new popup is built on every bind and anchored to moreOptions, so it always
            // reflects the comment currently bound.
            DroppyMenuPopup.Builder menuBuilder = new DroppyMenuPopup.Builder(context, viewHolder.moreOptions);
            // Add a separator view
            menuBuilder.addMenuItem(new DroppyMenuSeparator());
            try {
                // If getSavedUserId throws, neither item is added and the menu holds only the
                // separator.
                if(canDelete || comment.owner.user.id == Scorp.getInstance().getSavedUserId(context)) {
                    menuBuilder.addMenuItem(new DroppyMenuItem(context.getString(R.string.delete)).setId(DELETE_ACTION_ID));
                }else {
                    menuBuilder.addMenuItem(new DroppyMenuItem(context.getString(R.string.spam)).setId(SPAM_ACTION_ID));
                }
            } catch (Exception e) {

            }

            viewHolder.moreOptions.setClickable(true);
            // Set an action item listener
            menuBuilder.setOnClick(new DroppyClickCallbackInterface() {
                @Override
                public void call(View view, int itemId) {
                    if(itemId == SPAM_ACTION_ID) {
                        ScorpApi api = new ScorpApi();
                        api.reportComment(context, finalComment.id, null);
                    }else if(itemId == DELETE_ACTION_ID) {
                        ScorpApi api = new ScorpApi();
                        api.deleteComment(context, finalComment.id, null);
                        // The comment is looked up in the list rather than using the bound
                        // position, because earlier deletions may have moved it. The header
                        // offsets the notified position by 1: the comment at index 0 is removed at
                        // adapter position 1.
                        int index = comments.indexOf(finalComment);
                        if(index > -1){
                            comments.remove(index);
                            notifyItemRemoved(index + 1);
                        }
                    }

                }
            });
            final DroppyMenuPopup menu = menuBuilder.build();
            viewHolder.moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.show();
                }
            });
            viewHolder.userName.setText(comment.owner.user.username);
            viewHolder.elapsedTime.setText(Utils.getInstance().formatElapsedTime(comment.elapsed_time, context));
        }
    }
    /**
     * Inner abstract span that carries the user id its onClick overrides open.
     */
    public abstract class MentionSpan extends ClickableSpan {
        public int userId;
    }

    final void openUserProfile(int userId) {
        Navigator.getInstance().openProfile(context, userId);
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty list still shows one row.
        return comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private int toCommentIndex(int position) {
        return position - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }
}

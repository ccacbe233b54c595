/*
 * Renders a profile header from a Profile and drives its follow, stalk, message, block and
 * navigation actions. bind() must run first: it looks up the child views and fills text and
 * images, then calls updateFollowButton, setClickListeners and updateBlockState in that order.
 * Every later handler reads the shared profile field and changes its followed and stalked flags in
 * place. Follow and stalk taps update the flags and buttons at once and then call ScorpApi; a
 * follow started from the stalk button is remembered in stalkPending and finished in the follow
 * success callback. Block choices are passed to actionListener.
 */
package com.lordavex.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.ui.NetworkImageView;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuPopup;
import com.shehabic.droppy.DroppyMenuSeparator;
import com.lordavex.R;
import com.lordavex.activities.FollowerActivity;
import com.lordavex.activities.FollowingsActivity;
import com.lordavex.activities.GenericFragmentActivity;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.ImageViewerActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.MessageDetailActivity;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.fragments.FacebookFriendsFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.ToolTipQueue;
import com.lordavex.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile header view.
 * Contains profile user's pic, like count, follower count and following count.
 *
 */

public class NewProfileHeaderVIew extends RelativeLayout implements View.OnClickListener {
    private RelativeLayout photoArea;
    private RelativeLayout collapsingToolbar, rootLayout;
    private NetworkImageView headerBackImage;
    private CircleImageView profileImage;
    private TextView usernameHandleText, nameText, bioText, likesText,
            viewCountText, followerCountText,
            followingCountText;

    private ImageView settingsButton, fbInviteButton, partnerButton, badgeImage, stalkButton, messageButton, moreButton;
    private LinearLayout likeContainer, viewsContainer, followersContainer, followButtonContainer, followingContainer;
    public Button followButton;
    /**
     * Profile being shown. bind() sets it, and the follow and stalk handlers change its followed
     * and stalked flags in place, so any caller holding the same object sees those changes.
     */
    public Profile profile;
    /**
     * Notified on every follow toggle before the network call is made; may be null.
     */
    public LikeListener likeListener;
    private Context context;
    /**
     * Set when the stalk button is tapped on a user who is not yet followed; the follow success
     * callback then starts the stalk, and enableStalk() clears the flag.
     */
    private boolean stalkPending;
    /**
     * Receives block, unblock and block-and-report choices. Its methods are called directly, so it
     * must be set before the more menu is used.
     */
    public ProfileActionListener actionListener;

    /**
     * Parent in which ToolTipQueue shows the stalk hints; read by updateFollowButton during bind()
     * and by the stalk handler.
     */
    public ViewGroup tooltipContainer;
    /**
     * Set by toggleFollow so the next updateFollowButton on a followed, unstalked profile shows
     * the stalk hint, after which it is cleared.
     */
    public boolean tooltipPending = false;
    /**
     * When true, following needs a confirmation dialog, and the message button always opens a
     * conversation instead of finishing the activity.
     */
    public boolean isAnonymousViewer = false;
    /**
     * With a non-anonymous viewer, tapping message finishes the host Activity instead of opening
     * MessageDetailActivity.
     */
    public boolean cameFromMessages = false;
    /**
     * Last block-and-report dialog, kept so that a second one is not created while it is showing.
     */
    private AlertDialog dialog;


    /**
     * Fired by toggleFollow whenever the follow state flips, whatever the network outcome.
     */
    public interface LikeListener {
        void onFollowToggled();
    }

    /**
     * Block choices from the more menu; this view only reads profile.blocked_by_you to decide
     * whether onBlock or onUnblock is called.
     */
    public interface ProfileActionListener {
        void onBlockAndReport();
        void onBlock();
        void onUnblock();
    }

    /**
     * Both constructors inflate the same layout into this view; child references are looked up
     * later, in bindViews().
     */
    public NewProfileHeaderVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.view_profile_header_alternative, this);
    }

    public NewProfileHeaderVIew(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.view_profile_header_alternative, this);
    }

    public void setLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }

    /**
     * Caches child views from the inflated layout. It runs at the start of every bind(), so
     * rebinding refreshes the references.
     */
    private void bindViews() {
        photoArea = (RelativeLayout) findViewById(R.id.photoArea);
        collapsingToolbar = (RelativeLayout) findViewById(R.id.collapsing_toolbar);
        headerBackImage = (NetworkImageView) findViewById(R.id.headerBackImage);
        profileImage = (CircleImageView) findViewById(R.id.imgUserProfile);
        usernameHandleText = (TextView) findViewById(R.id.txUsrName);
        nameText = (TextView) findViewById(R.id.txUserName);
        bioText = (TextView) findViewById(R.id.txUserBio);
        likesText = (TextView) findViewById(R.id.txHarts);
        followButton = (Button) findViewById(R.id.btnFollow);
        settingsButton = (ImageView) findViewById(R.id.btnSettings);
        fbInviteButton = (ImageView) findViewById(R.id.btnFbInvite);
        partnerButton = (ImageView) findViewById(R.id.btnPartnerProgram);
        likeContainer = (LinearLayout) findViewById(R.id.lytLike);
        viewsContainer = (LinearLayout) findViewById(R.id.lytViews);
        viewCountText = (TextView) findViewById(R.id.txViewCount);
        followersContainer = (LinearLayout) findViewById(R.id.lytFollowers);
        followerCountText = (TextView) findViewById(R.id.txFollowerCount);
        followingContainer = (LinearLayout) findViewById(R.id.lytFollowing);
        moreButton = (ImageView) findViewById(R.id.btnMore);
        followingCountText = (TextView) findViewById(R.id.txFollowingCount);
        badgeImage = (ImageView) findViewById(R.id.imgBadge);
        stalkButton = (ImageView) findViewById(R.id.btnStalk);
        messageButton = (ImageView) findViewById(R.id.btnMessage);
        rootLayout = (RelativeLayout) findViewById(R.id.lytRoot);
        followButtonContainer = (LinearLayout) findViewById(R.id.lytFollowButtonContainer);
    }

    /**
     * Must run before any click handler or update method, since they all read profile and the
     * views cached by bindViews().
     */
    public void bind(Profile newProfile) {
        bindViews();
        profile = newProfile;

        profileImage.setBorderWidth((int) getResources().getDimension(R.dimen.profle_user_photo_border_width));
        profileImage.setBorderColor(getResources().getColor(R.color.white));

        // Both loads use the same picture URL. Only the circular image records success in
        // imageLoaded, which controls whether the full-size viewer can open. An exception here is
        // printed and the rest of the binding still runs.
        try {
            Picasso.with(context)
                    .load(newProfile.profile_picture)
                    .into(headerBackImage);

            Picasso.with(context).load(newProfile.profile_picture).into(profileImage, new Callback() {
                @Override
                public void onSuccess() {
                    imageLoaded = true;
                }

                @Override
                public void onError() {
                    // On failure the placeholder drawable is shown and imageLoaded stays false, so
                    // tapping the picture does nothing.
                    imageLoaded = false;
                    profileImage.setImageResource(R.drawable.profile_d);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty first name hides the name row entirely, even when last_name is set.
        if (null != newProfile.user.first_name && !newProfile.user.first_name.equals("")) {
            nameText.setText(newProfile.user.first_name + " " + newProfile.user.last_name);
        } else {
            nameText.setVisibility(GONE);
        }
        if (null != newProfile.info && !newProfile.info.equals("")) {
            bioText.setText(newProfile.info);
        } else {
            bioText.setVisibility(GONE);
        }

        viewCountText.setText(Utils.formatCompactNumber(newProfile.view_count));
        followerCountText.setText(Utils.formatCompactNumber(newProfile.follower_count));
        followingCountText.setText(Utils.formatCompactNumber(newProfile.following_count));

        // A like count of zero hides the text. Any other value is shown in full, e.g. 12345 stays
        // "12345", unlike the compact form used for the other counts.
        if (newProfile.like_count != 0) {
            likesText.setText("" + newProfile.like_count);
            likesText.setVisibility(View.VISIBLE);
        } else
            likesText.setVisibility(View.GONE);

        // Settings, invite and partner buttons belong only to the logged-in user's own profile,
        // found by comparing user ids with Scorp.getInstance().getProfile().
        if (newProfile.user.id != Scorp.getInstance().getProfile(context).user.id) {
            settingsButton.setVisibility(View.GONE);
            fbInviteButton.setVisibility(View.GONE);
            partnerButton.setVisibility(View.GONE);
        } else {
            WelcomeResponse response = Scorp.getInstance().getWelcomeResponse(getContext());

            // The partner button is shown only when the cached welcome response marks the user as
            // eligible. Each link in the chain is null-checked, so a missing response leaves the
            // button's visibility unchanged.
            if (null != response &&
                    null != response.user &&
                    null != response.user.settings &&
                    response.user.settings.partner_program_eligible) {
                partnerButton.setVisibility(View.VISIBLE);
                partnerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // hybridLogin returns a body whose "url" value is opened in
                        // GenericWebViewActivity. A body without that key, or a failed request,
                        // shows a short error toast.
                        new ScorpApi().hybridLogin(getContext(), new ScorpApi.GenericResponseListener() {
                            @Override
                            public void GenericResponseSuccess(String body) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    String link = jsonObject.getString("url");

                                    Intent intent = new Intent(getContext(), GenericWebViewActivity.class);
                                    intent.putExtra("url", link);
                                    intent.putExtra("title", localizedString(R.string.profile_settings_partner_program));
                                    getContext().startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getContext(), R.string.error_warning, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void GenericResponseFailed() {
                                Toast.makeText(getContext(), R.string.error_warning, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }

        usernameHandleText.setText("@" + newProfile.user.username);
        // Only the first badge counts: "scorp" and "verified" get their icons, and any other value
        // hides the badge. A null or empty list leaves the badge's visibility unchanged.
        if (null != newProfile.badges) {
            if (newProfile.badges.size() > 0)
                if (newProfile.badges.get(0).equals("scorp")) {
                    badgeImage.setImageResource(R.drawable.ic_scorp);
                    badgeImage.setVisibility(VISIBLE);
                } else if (newProfile.badges.get(0).equals("verified")) {
                    badgeImage.setImageResource(R.drawable.ic_verified);
                    badgeImage.setVisibility(VISIBLE);
                } else {
                    badgeImage.setVisibility(GONE);
                }
        }

        // Order matters. updateBlockState runs last, so for a blocked profile it hides what the
        // earlier calls made visible: setClickListeners forces likeContainer visible, and
        // updateStalkButton shows the stalk and message buttons.
        updateFollowButton();
        setClickListeners();
        updateBlockState();
    }

    /**
     * A block in either direction hides follow, name, likes, stalk and message, and replaces the
     * bio with a block notice. blocked_by_user is checked first, so its notice wins when both
     * flags are set. profile.stalked is cleared locally, with no network call.
     */
    private void updateBlockState() {
        if (profile.blocked_by_user) {
            followButton.setVisibility(GONE);
            usernameHandleText.setVisibility(VISIBLE);
            nameText.setVisibility(GONE);
            likeContainer.setVisibility(GONE);
            followButton.setVisibility(GONE);
            bioText.setVisibility(VISIBLE);
            bioText.setText(context.getString(R.string.profile_block_by_user));
            stalkButton.setVisibility(GONE);
            profile.stalked = false;
            messageButton.setVisibility(GONE);
        } else if (profile.blocked_by_you) {
            followButton.setVisibility(GONE);
            usernameHandleText.setVisibility(VISIBLE);
            nameText.setVisibility(GONE);
            likeContainer.setVisibility(GONE);


            followButton.setVisibility(GONE);

            bioText.setVisibility(VISIBLE);
            bioText.setText(context.getString(R.string.profile_block_by_you));
            stalkButton.setVisibility(GONE);
            profile.stalked = false;
            messageButton.setVisibility(GONE);

        } else {
            // Not blocked: restores the rows hidden above. The stalk and message buttons keep the
            // state updateStalkButton gave them.
            followButton.setVisibility(VISIBLE);
            usernameHandleText.setVisibility(VISIBLE);
            // The name is restored only when first_name is non-empty, matching the check in bind().
            if (profile.user.first_name != null && !profile.user.first_name.equals(""))
                nameText.setVisibility(VISIBLE);
            likeContainer.setVisibility(VISIBLE);
            followButton.setVisibility(VISIBLE);
            // The bio is only restored when info is non-empty; otherwise it stays hidden as bind()
            // left it.
            if (profile.info != null && !profile.info.equals(""))
                bioText.setVisibility(VISIBLE);
        }

    }

    /**
     * Sets the follow button label from ownership and profile.followed. On the own profile it
     * shows the edit label and returns early, so the tooltip logic is skipped.
     */
    private void updateFollowButton() {
        if (isOwnProfile()) {
            followButton.setText(getResources().getString(R.string.profile_edit));
            return;
        } else if (!profile.followed) {
            followButton.setText(getResources().getString(R.string.profile_btn_follow));
        } else {
            followButton.setText(getResources().getString(R.string.profile_btn_following));
        }

        // A followed but unstalked profile queues a stalk hint anchored at the stalk button. The
        // hint only appears when a follow toggle has set tooltipPending, and the flag is then
        // cleared.
        if (!isOwnProfile() && profile.followed && !profile.stalked) {
            ToolTipQueue toolTipQueue = new ToolTipQueue(context, tooltipContainer);
            toolTipQueue.addToolTip(localizedString(R.string.stalk_text), stalkButton, 3);

            if (tooltipPending) {
                toolTipQueue.showFirstToolTip();

                tooltipPending = false;
            }
        }

    }

    /**
     * The follow, settings, invite, stalk and message buttons share onClick(View); the containers,
     * the picture and the more button get their own listeners.
     */
    private void setClickListeners() {
        stalkButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        fbInviteButton.setOnClickListener(this);


        followersContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user is wrapped in a SuggestedUser, which is passed as the "user"
                // extra.
                Profile prof = profile;
                SuggestedUser sUser = new SuggestedUser();
                sUser.user = prof.user;
                final Intent intent = new Intent(getContext(), FollowerActivity.class);
                intent.putExtra("user", sUser);
                getContext().startActivity(intent);
            }
        });

        followingContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Profile prof = profile;
                SuggestedUser sUser = new SuggestedUser();
                sUser.user = prof.user;
                final Intent intent = new Intent(getContext(), FollowingsActivity.class);
                intent.putExtra("user", sUser);
                getContext().startActivity(intent);
            }
        });

        profileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer opens only after the Picasso callback has reported success. The
                // bitmap is handed over through Scorp.getInstance().userProfile, and context is
                // cast to Activity for the transition.
                if (imageLoaded) {
                    Drawable drawable = profileImage.getDrawable();
                    if (null != drawable) {
                        Bitmap bitmap = ((BitmapDrawable) (drawable)).getBitmap();
                        if (null != bitmap) {
                            Scorp.getInstance().userProfile = bitmap;
                            ImageViewerActivity.start((Activity) context, 0, profileImage);
                        }
                    }
                }
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is rebuilt on each tap, so its items follow the current blocked_by_you
                // flag.
                DroppyMenuPopup.Builder menu = createMoreMenu();
                menu.build().show();
            }
        });
        // Forced visible here; updateBlockState, which runs after this in bind(), hides it again
        // for blocked profiles.
        likeContainer.setVisibility(VISIBLE);
        updateStalkButton();
    }

    /**
     * On the own profile this hides more, stalk and message. Otherwise stalk and message are shown
     * and the stalk icon reflects profile.stalked. It is called after every stalk or follow change
     * so the icon follows the flag.
     */
    public void updateStalkButton() {

        if (isOwnProfile()) {
            moreButton.setVisibility(View.GONE);
            stalkButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);

        } else {
            stalkButton.setVisibility(VISIBLE);
            messageButton.setVisibility(VISIBLE);

            if (!profile.stalked) {
                stalkButton.setImageResource(R.drawable.stalk);
            } else {
                stalkButton.setImageResource(R.drawable.stalked);
            }
        }
    }

    /**
     * Compares user ids with the logged-in profile held by Scorp; profile must already be set by
     * bind().
     */
    public boolean isOwnProfile() {
        return profile.user.id == Scorp.getInstance().getProfile(context).user.id;
    }

    /**
     * Written by the Picasso callback in bind() and read by the picture click handler; false until
     * a load succeeds.
     */
    private boolean imageLoaded;

    /**
     * The callback maps position 0 to handleBlockAction and position 1 to the block-and-report
     * dialog. When blocked_by_you is set, only the unblock item is added.
     */
    private DroppyMenuPopup.Builder createMoreMenu() {
        final DroppyMenuPopup.Builder menu = new DroppyMenuPopup.Builder(context, moreButton);
        menu.addMenuItem(new DroppyMenuSeparator());
        if (!profile.blocked_by_you) {
            menu.addMenuItem(new DroppyMenuItem(context.getString(R.string.block_user)));
            menu.addMenuItem(new DroppyMenuItem(context.getString(R.string.block_and_report_user)));
        } else {
            menu.addMenuItem(new DroppyMenuItem(context.getString(R.string.unblock_user)));
        }

        menu.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View view, int position) {
                if (position == 0) {
                    handleBlockAction();
                } else if (position == 1) {
                    showBlockDialog();
                }

            }
        });
        return menu;
    }

    /**
     * Only the yes button reaches actionListener.onBlockAndReport; cancel just closes the dialog.
     * The dialog cannot be cancelled by back or outside taps. A new one is created only when none
     * is showing, so repeated menu taps don't stack dialogs.
     */
    private void showBlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(localizedString(R.string.yes_lowercase), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                actionListener.onBlockAndReport();
            }
        });
        builder.setNegativeButton(localizedString(R.string.cancel_lowercase), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(localizedString(R.string.block_and_report_confirmation_dialog)).setTitle(localizedString(R.string.warning));

        if (null == dialog || !dialog.isShowing()) {
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Chooses unblock or block from the current blocked_by_you flag.
     */
    private void handleBlockAction() {
        if (profile.blocked_by_you) {
            actionListener.onUnblock();
        } else {
            actionListener.onBlock();
        }
    }


    /**
     * Shared handler for the follow, settings, invite, stalk and message buttons, dispatched by
     * view identity.
     */
    @Override
    public void onClick(View view) {
        if (view == followButton) {

            // On the own profile the follow button acts as the edit-profile button.
            if (isOwnProfile()) {
                Navigator.getInstance().openEditProfile(context);
                return;
            } else if (isAnonymousViewer) {
                AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_DIALOG_SEEN_AFTER_FOLLOW_ACTION, null);
                if (!profile.followed) {
                    DialogManager.getInstance().showTwoButtonDialog(getContext().getString(R.string.profile_anon_follow_warning), R.string.profile_btn_follow, R.string.cancel, context, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_DIALOG_CONFIRMED_AFTER_FOLLOW_ACTION, null);
                            toggleFollow();
                        }
                    }, null);
                } else {
                    toggleFollow();
                }
            } else {
                toggleFollow();
            }
        } else if (view == settingsButton) {
            final Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
        } else if (view == fbInviteButton) {
            // Inside MainActivity the fragment is shown in place. From other hosts a
            // GenericFragmentActivity is started with the "FacebookFriendsFragment" extra set to
            // true.
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).showFragment(FacebookFriendsFragment.newInstance(false), true);
            } else {
                Intent intent = new Intent(getContext(), GenericFragmentActivity.class);
                intent.putExtra("FacebookFriendsFragment", true);
                getContext().startActivity(intent);
            }
        } else if (view == stalkButton) {
            // Stalking needs following. If the user is not followed, stalkPending is set and the
            // follow runs through performClick, so the anonymous confirmation applies too.
            // follow()'s success callback then finishes the stalk.
            if (!profile.stalked) {
                if (!profile.followed) {
                    stalkPending = true;
                    followButton.performClick();
                } else {
                    // Already followed: the confirmation hint is shown and the stalk request is
                    // sent. The flag and icon flip at once, without waiting for the response.
                    ToolTipQueue toolTipQueue = new ToolTipQueue(context, tooltipContainer);
                    toolTipQueue.addToolTip(localizedString(R.string.stalk_confirmation), stalkButton, 3);
                    toolTipQueue.showFirstToolTip();
                    tooltipPending = false;

                    enableStalk();
                    profile.stalked = !profile.stalked;
                    updateStalkButton();
                }
            } else {
                // Unstalking works the same way: the request is sent and the flag and icon flip at
                // once.
                disableStalk();
                profile.stalked = !profile.stalked;
                updateStalkButton();
            }
        } else if (view == messageButton) {
            // Messaging depends on the permission carried in the profile. When it is denied, the
            // reason is toasted if present; otherwise nothing happens.
            if (profile != null && profile.messaging_permission != null) {
                if (profile.messaging_permission.allowed) {
                    if (cameFromMessages && !isAnonymousViewer) {
                        ((Activity) getContext()).finish();
                    } else {
                        final Intent intent = new Intent(context, MessageDetailActivity.class);
                        intent.putExtra("userId", profile.user.id);
                        intent.putExtra("userName", profile.user.username);
                        intent.putExtra("photo", profile.small_picture);
                        intent.putExtra("through", 0);

                        context.startActivity(intent);

                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_DM_TAPPED_ON_PROFILE, null);
                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_REAL_CONVERSATION_FROM_PROFILE_OPENED, null);
                    }
                } else if (profile.messaging_permission.reason != null) {
                    Toast.makeText(getContext(), profile.messaging_permission.reason, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * followed is flipped first, so the listener and the follow/unfollow choice see the new state.
     * Unfollowing also ends any stalk, because stalking needs following. tooltipPending is then
     * set so that updateFollowButton can show the stalk hint right after a follow.
     */
    private void toggleFollow() {
        profile.followed = !profile.followed;
        if (likeListener != null)
            likeListener.onFollowToggled();

        if (profile.followed) {
            follow();
        } else {
            unfollow();
            if (profile.stalked) {
                profile.stalked = !profile.stalked;
                disableStalk();
            }
        }

        tooltipPending = true;

        updateFollowButton();

        updateStalkButton();
    }

    private String localizedString(@StringRes int stringResource) {
        return getResources().getString(stringResource);
    }

    /**
     * Clears stalkPending and disables the stalk button until the request ends, whether it
     * succeeds or fails, so repeated taps can't send more requests. Callers flip profile.stalked
     * themselves.
     */
    private void enableStalk() {
        stalkPending = false;
        stalkButton.setEnabled(false);

        new ScorpApi().stalkUser(context, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String body) {
                stalkButton.setEnabled(true);
            }

            @Override
            public void GenericResponseFailed() {
                stalkButton.setEnabled(true);
            }
        }, profile.user.id);
    }

    /**
     * Same pattern as enableStalk, but stalkPending is left untouched.
     */
    private void disableStalk() {
        stalkButton.setEnabled(false);
        new ScorpApi().unstalkUser(context, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String body) {
                stalkButton.setEnabled(true);
            }

            @Override
            public void GenericResponseFailed() {
                stalkButton.setEnabled(true);
            }
        }, profile.user.id);
    }

    /**
     * Only a successful response broadcasts "update_follow_status" with followed=false and the
     * user id to any registered receivers. On failure nothing runs, and the flag already flipped
     * by toggleFollow stays as it is.
     */
    private void unfollow() {
        final ScorpApi scorpApi = new ScorpApi();
        scorpApi.unfollowUserWithCallback(context, 3, profile.user.id, followButton, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String body) {
                Intent intent = new Intent("update_follow_status");
                intent.putExtra("followed", false);
                intent.putExtra("userId", profile.user.id);
                getContext().sendBroadcast(intent);
            }

            @Override
            public void GenericResponseFailed() {

            }
        });
    }

    /**
     * On success this relabels the button, broadcasts followed=true, and completes a stalk that
     * was requested before the follow. On failure nothing runs, so stalkPending stays set.
     */
    private void follow() {
        final ScorpApi scorpApi = new ScorpApi();
        scorpApi.followUser(context, 3, profile.user.id, followButton, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String body) {
                updateFollowButton();

                Intent intent = new Intent("update_follow_status");
                intent.putExtra("followed", true);
                intent.putExtra("userId", profile.user.id);
                getContext().sendBroadcast(intent);

                if (stalkPending) {
                    enableStalk();
                    profile.stalked = !profile.stalked;
                    updateStalkButton();
                }
            }

            @Override
            public void GenericResponseFailed() {
            }
        });
    }
}

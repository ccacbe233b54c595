/*
 * Feeds a RecyclerView with a paged list of posts laid out as a header row at position 0, a
 * suggested row whose position comes from the response's suggested meta, and one card per post
 * everywhere else. Binding a card wires its clicks to the video, topic, profile and reactions
 * screens. When a bind falls within the last eight rows of a list longer than ten, loadMore picks
 * an API call from feedType and requestKind. This adapter then receives the next page in
 * onFeedLoaded, which appends it to posts and shares that list with response. The context field is
 * taken from the parent in onCreateViewHolder, so binding, paging and navigation need a view
 * holder to have been created first.
 */
package com.lordavex.adapters;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lordavex.R;
import com.lordavex.activities.ExternalSoundFeedActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.activities.ReactionsActivity;
import com.lordavex.activities.TopicDetailActivity;
import com.lordavex.adapters.likers.PostViewHolder;
import com.lordavex.adapters.likers.SuggestedViewHolder;
import com.lordavex.viewholders.HeaderViewHolder;
import com.lordavex.fragments.NewProfileFragment;
import com.lordavex.fragments.TopicDetailFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FeedRequest;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.Post;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.ABTestHelper;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.utils.VideoOpenLeaveMethodEnums;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONObject;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.FeedListener {

    /**
     * Which screen the feed belongs to; it picks the header style, which card fields are hidden,
     * where the options button shows and which endpoint loadMore pages from.
     */
    public static enum FeedType {
        FEED_MAIN,
        FEED_TOPIC_DETAIL,
        FEED_PROFILE_LIKED,
        FEED_PROFILE,
        FEED_NOTIF,
        FEED_EXTERNAL_AUDIO_DETAIL
    }

    private Context context;
    /**
     * Shared list of posts: onFeedLoaded appends to it and assigns it to response.posts, and the
     * delete action removes from it, so every row mapping is computed against its current size.
     */
    public List<Post> posts;
    /**
     * Fallback adapter position of the suggested row; suggestedPosition overwrites it from
     * response.suggested.meta.location whenever that value is present.
     */
    public int suggestedLocation = 1;
    /**
     * Result of Utils.getFeedCode(feedType, requestKind), passed along when opening the camera or
     * a topic.
     */
    public int enumeration;
    /**
     * Raw constructor argument that loadMore switches on to choose the endpoint and that openVideo
     * publishes as Scorp.feedId.
     */
    private final int requestKind;
    private int topicId;
    private Topic topic;
    /**
     * Response of the first page; its meta is the paging cursor sent with each loadMore, and its
     * posts field is pointed at posts after each page.
     */
    public FeedResponse response;
    public FeedType feedType;
    /**
     * True from the moment a page request is sent until onFeedLoaded runs; while it is true,
     * maybeLoadMore sends nothing.
     */
    private boolean loading;
    private int soundCategoryId;
    private SoundCategoryDetail soundCategory;
    private int userId;

    /**
     * Used for feeds that need neither a topic, a user nor a sound category; the ids stay 0 and
     * topic stays null.
     */
    public FeedAdapter(List<Post> posts, int enumeration, FeedResponse response, FeedType feedType) {
        this.posts = posts;
        this.requestKind = enumeration;
        this.response = response;
        this.feedType = feedType;
        computeEnumeration();
    }

    /**
     * Topic feeds: topicId is sent with the topic endpoints in loadMore, and topic is handed to
     * the camera by the header's record button.
     */
    public FeedAdapter(List<Post> posts, int enumeration, FeedResponse response, FeedType feedType, int topicId, Topic topic) {
        this.posts = posts;
        this.requestKind = enumeration;
        this.response = response;
        this.feedType = feedType;
        this.topicId = topicId;
        this.topic = topic;
        computeEnumeration();

    }

    /**
     * Profile feeds: userId is sent with getUserPosts or getUserLikes and published by openVideo.
     */
    public FeedAdapter(List<Post> posts, int enumeration, FeedResponse response, FeedType feedType, int userId, int topicId) {
        this.posts = posts;
        this.requestKind = enumeration;
        this.response = response;
        this.feedType = feedType;
        this.userId = userId;
        computeEnumeration();

    }

    /**
     * Sound category feeds; category must not be null, since its id is read here and sent with the
     * audio endpoints.
     */
    public FeedAdapter(List<Post> posts, int enumeration, FeedResponse response, FeedType feedType,SoundCategoryDetail category) {
        this.posts = posts;
        this.requestKind = enumeration;
        this.response = response;
        this.feedType = feedType;
        this.soundCategory = category;
        this.soundCategoryId = category.id;
        computeEnumeration();
    }

    /**
     * Receives a page requested by loadMore: clears loading, moves the cursor to the new meta,
     * appends the posts and redraws every row, since a longer list can also move the suggested row
     * and shift card positions.
     */
    @Override
    public void onFeedLoaded(FeedResponse response) {
        loading = false;
        this.response.meta = response.meta;
        posts.addAll(response.posts);
        // Points the shared response at the same list, so openVideo hands over every loaded post
        // and not only the first page.
        this.response.posts = posts;
        notifyDataSetChanged();
    }

    private void computeEnumeration() {
        enumeration = Utils.getFeedCode(feedType, requestKind);
        LogManager.getInstance().logDebug("ENUMERATION", enumeration + "");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // The context is only set here, and it is the one used later by binding, paging and
        // navigation.
        context = parent.getContext();
        // View type 1 is a post card, 2 the header and anything else (3) the suggested row, as
        // decided by getItemViewType.
        if (viewType == 1)
            return PostViewHolder.create(LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false));

        else if (viewType == 2) {
            RecyclerView.ViewHolder holder = createHeader(parent);
            if(holder instanceof HeaderViewHolder){
                ((HeaderViewHolder) holder).recordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        // Logs the record-open event to Firebase, tagged as opened from a topic,
                        // before the camera opens.
                        bundle.putString(AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_KEY, AnalyticsHelper.ANALYTIC_RECORD_OPEN_FROM_PARAM_FROM_TOPIC_KEY);
                        AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_RECORD_OPEN, bundle);
                        openSourceFeed();
                    }
                });
            }
            return holder;
        } else {
            // The suggested row receives the whole response rather than a post, since no post
            // index maps to its position.
            return SuggestedViewHolder.create(LayoutInflater.from(context).inflate(R.layout.item_suggested, parent, false), FeedAdapter.this.response);
        }
    }

    /**
     * Opens the camera for the header's record button according to the hosting screen: in
     * MainActivity a sound category wins over the topic, TopicDetailActivity uses the topic and
     * ExternalSoundFeedActivity the sound category; any other host does nothing.
     */
    private void openSourceFeed() {
        if (context instanceof MainActivity && soundCategory != null) {
            ((MainActivity) context).startStopMotionWithSound(soundCategory, enumeration);
        } else if (context instanceof MainActivity) {
            ((MainActivity) context).startStopMotionWithTopic(topic, enumeration);
        } else if (context instanceof TopicDetailActivity) {
            ((TopicDetailActivity) context).startStopMotionWithTopic(topic, enumeration);
        }else if (context instanceof ExternalSoundFeedActivity) {
            ((ExternalSoundFeedActivity) context).openStopMotionCamera(soundCategory,enumeration);
        }
    }

    /**
     * Header style by feed type: the main feed and both profile feeds get no header, with the main
     * feed the only one passed true, and every other type gets the header whose record button is
     * wired in onCreateViewHolder.
     */
    private RecyclerView.ViewHolder createHeader(ViewGroup parent) {
        View rootView = LayoutInflater.from(context).inflate(
                R.layout.recycler_header, parent, false);
        if (feedType == FeedType.FEED_MAIN) {
            return new HeaderViewHolder(rootView, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, true);

        } else if (feedType == FeedType.FEED_PROFILE || feedType == FeedType.FEED_PROFILE_LIKED) {
            return new HeaderViewHolder(rootView, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, false);
        }else {
            return new HeaderViewHolder(rootView, HeaderViewHolder.HeaderType.TYPE_HEADER_WITH_SCORP_BUTTON, context, false);

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == 1) {
            final PostViewHolder viewHolder = (PostViewHolder) holder;
            // The card position is mapped to a post index that skips the header and, past it, the
            // suggested row; with the suggested row at 3, position 4 reads posts[2].
            final Post post = posts.get(toPostIndex(position));

            Picasso.with(context).
                    load(post.thumbnail).into(viewHolder.backImage);
            viewHolder.backImage.setBackgroundColor(Color.BLACK);
            viewHolder.headerText.setText(post.topic.title);
            // Topic detail feeds hide the topic title and share count; as feedType never changes
            // for an adapter, recycled cards need no reset.
            if (feedType == FeedType.FEED_TOPIC_DETAIL) {
                viewHolder.headerText.setVisibility(View.GONE);
                viewHolder.shareCount.setVisibility(View.GONE);
            }



            if (ABTestHelper.getInstance().shouldShowPlayIcon(context)) {

                // The flag lives on the Post, so each loaded post animates its play icon at most
                // once, half a second after its first bind, however often its card is rebound.
                if (!post.isPlayIconAnimated) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            animatePlayIcon(viewHolder.playIcon);

                        }
                    };
                    handler.postDelayed(runnable, 500);
                    post.isPlayIconAnimated = true;
                }
            } else {
                viewHolder.playIcon.setVisibility(View.GONE);

            }


            // With an owner, the card starts from the placeholder and loads the small picture only
            // when both the user and the picture are present; a missing user shows the anonymous
            // label as the name.
            if (post.owner != null) {
                viewHolder.profileImage.setImageResource(R.drawable.profile_dummy);

                if (post.owner != null && post.owner.user != null && post.owner.small_picture != null) {
                    Picasso.with(context)
                            .load(post.owner.small_picture)

                            .error(R.drawable.profile_dummy)
                            .into(viewHolder.profileImage);
                } else {
                    viewHolder.profileImage.setImageResource(R.drawable.profile_dummy);
                }

                viewHolder.profileImage.setBorderOverlay(false);
                viewHolder.profileImage.setVisibility(View.VISIBLE);
                viewHolder.profileImage.setBorderWidth((int) context.getResources().getDimension(R.dimen.feed_card_profile_photo_border_width));
                viewHolder.profileImage.setBorderColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.userName.setText(post.owner.user != null ? post.owner.user.username : context.getString(R.string.anonymus));
                viewHolder.userName.setVisibility(View.VISIBLE);
                if (feedType == FeedType.FEED_PROFILE) {

                    viewHolder.userName.setVisibility(View.VISIBLE);
                    viewHolder.profileImage.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.userName.setVisibility(View.VISIBLE);
                    viewHolder.profileImage.setVisibility(View.VISIBLE);
                }
            } else {
                // Without an owner, the photo is hidden and the name reads as anonymous.
                viewHolder.profileImage.setVisibility(View.GONE);
                viewHolder.userName.setVisibility(View.VISIBLE);
                viewHolder.userName.setText(context.getString(R.string.anonymus));
            }

            // The share count is the topic's post_count, not a count for this post.
            viewHolder.shareCount.setText((post.topic.post_count) + " " + context.getResources().getString(R.string.sharing));
            viewHolder.shareHour.setText(Utils.getInstance().formatElapsedTime(post.elapsed_time, context));
            viewHolder.featuredText.setVisibility(View.GONE);
            // The options menu is rebuilt on every bind; after the separator it holds delete when
            // the owner is the saved user, spam otherwise or when the lookup throws, and no item
            // when the owner or user is missing.
            final com.shehabic.droppy.DroppyMenuPopup.Builder dropdownMenuBuilder = new com.shehabic.droppy.DroppyMenuPopup.Builder(context, viewHolder.moreOptions);
            dropdownMenuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuSeparator());
            try {
                if (post.owner != null && post.owner.user != null) {
                    if (post.owner.user.id != Scorp.getInstance().getSavedUserId(context)) {
                        dropdownMenuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(context.getString(R.string.spam)));
                    } else {
                        dropdownMenuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(context.getString(R.string.delete)));
                    }
                }
            } catch (Exception e) {
                dropdownMenuBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(context.getString(R.string.spam)));
            }

            // The options button is visible only on the user's own posts in FEED_PROFILE, so the
            // menu can only be opened there.
            viewHolder.moreOptions.setClickable(true);
            if (post.owner != null && post.owner.user != null && feedType == FeedType.FEED_PROFILE) {
                if (post.owner.user.id == Scorp.getInstance().getSavedUserId(context)) {
                    viewHolder.moreOptions.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.moreOptions.setVisibility(View.GONE);
                }
            } else {
                viewHolder.moreOptions.setVisibility(View.GONE);

            }

            // The tapped item's tag is ignored: ownership is checked again against the stored
            // profile, deleting own posts and reporting any other.
            dropdownMenuBuilder.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
                @Override
                public void call(View view, int tag) {

                    //delete
                    if (post.owner != null && post.owner.user != null && post.owner.user.id == Scorp.getInstance().getProfile(context).user.id) {
                        ScorpApi api = new ScorpApi();
                        api.deletePost(context, post.id, null);

                        // The post is looked up at click time rather than by the bind position,
                        // which earlier removals may have made stale.
                        int deletedPostPostion = posts.indexOf(post);
                        if (deletedPostPostion != -1) {

                            // The adapter position is taken before removing because
                            // toAdapterPosition depends on posts.size() through suggestedPosition;
                            // with three posts and location 5 the last post sits at row 4, but
                            // after removal the suggested row moves to 2.
                            int deletedAdapterPosition = FeedAdapter.this.toAdapterPosition(deletedPostPostion);
                            posts.remove(deletedPostPostion);
                            notifyItemRemoved(deletedAdapterPosition);
                        }


                    } else {
                        //spam
                        ScorpApi api = new ScorpApi();
                        api.reportPost(context, post.id, null);
                    }
                }
            });

            final com.shehabic.droppy.DroppyMenuPopup dropdownMenu = dropdownMenuBuilder.build();

            viewHolder.backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo(post.id);


                }
            });

            viewHolder.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTopic(post.topic);
                }
            });

            bindCounts(viewHolder, post);

            viewHolder.moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Scorp.getInstance().droppyMenu = dropdownMenu;
                    dropdownMenu.show();
                }
            });

            viewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (post.owner != null && post.owner.user != null)
                        openProfile(post.owner.user.id);
                }
            });

            viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (post.owner != null && post.owner.user != null)
                        openProfile(post.owner.user.id);
                }
            });

            // The like icon and like count open reactions with from_like true; the comment count,
            // comment icon and comment layout open it with false.
            viewHolder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReactions(post, true);
                }
            });

            viewHolder.likeCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReactions(post, true);
                }
            });

            viewHolder.commentCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReactions(post, false);

                }
            });

            viewHolder.commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReactions(post, false);

                }
            });

            viewHolder.commentWithTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReactions(post, false);

                }
            });


            // Badges are bound on every bind so the name row drops a badge left by a previous
            // post.
            bindBadges(post, holder);



        } else {
            if (feedType != FeedType.FEED_PROFILE) {
            }
        }

        // Runs for every row type, header and suggested row included.
        maybeLoadMore(position);
    }

    /**
     * Plays a RubberBand animation on the icon only when client variables exist and enable
     * animate_play_icon.
     */
    private void animatePlayIcon(ImageView icon) {
        if (Scorp.getInstance().getClientVariables(context) != null)
            if (Scorp.getInstance().getClientVariables(context).animate_play_icon) {
                YoYo.with(Techniques.RubberBand)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                };
                                handler.postDelayed(runnable, 1000);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .playOn(icon);
            }

    }

    /**
     * Keeps at most one badge after the name: a child at index 1 left from an earlier bind is
     * removed, then a favorite badge is added if post.favorited, otherwise a featured badge if
     * post.featured; both use the same icon and differ only in text.
     */
    private void bindBadges(Post post, RecyclerView.ViewHolder holder) {
        PostViewHolder viewHolder = (PostViewHolder) holder;
        //initbadges
        if (viewHolder.nameLayout.getChildCount() > 1) {
            viewHolder.nameLayout.removeViewAt(1);
        }

        if (post.favorited){
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            viewHolder.nameLayout.addView(linearLayout);
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_favorited_20dp);
            linearLayout.addView(imageView);
            TextView textView = new TextView(context);
            textView.setText(context.getResources().getString(R.string.news_feed_scorp_favorite));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.feed_card_view_count_text_size_featured));
            textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            linearLayout.addView(textView);
        }else if (post.featured){
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            viewHolder.nameLayout.addView(linearLayout);
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_favorited_20dp);
            linearLayout.addView(imageView);
            TextView textView = new TextView(context);
            textView.setText(context.getResources().getString(R.string.news_feed_featured));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.feed_card_view_count_text_size_featured));
            textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            linearLayout.addView(textView);
        }
    }

    /**
     * Requests the next page when the list has more than ten rows, no request is pending and the
     * bound position is within the last eight rows; with 20 rows, position 12 leaves 8 and waits,
     * position 13 leaves 7 and loads.
     */
    private void maybeLoadMore(int position) {
        if (getItemCount() > 10 && !loading && getItemCount() - position < 8) {
            loadMore();
        }
    }

    /**
     * Sends the next-page request with the current meta as cursor and this adapter as listener,
     * chosen first by feedType and then, for main, topic detail and external audio feeds, by
     * requestKind; FEED_NOTIF and unlisted requestKind values send nothing.
     */
    private void loadMore() {
        FeedRequest request = new FeedRequest(context);
        // No meta means no cursor, so nothing is sent and loading stays false.
        if (response.meta == null) return;
        request.meta = response.meta;
        // Set before dispatch so the binds that follow do not send duplicate page requests.
        loading = true;
        if (feedType == FeedType.FEED_MAIN || feedType == FeedType.FEED_TOPIC_DETAIL||feedType==FeedType.FEED_EXTERNAL_AUDIO_DETAIL) {

            switch (requestKind) {
                case 0:
                    ScorpApi api = new ScorpApi();
                    api.getHomeFeed(context, request, this);
                    break;
                case 1:
                    ScorpApi newApi = new ScorpApi();
                    newApi.getAdvancedFeed(context, request, this);
                    break;
                case 2:
                    ScorpApi trendingApi = new ScorpApi();
                    trendingApi.getFeaturedFeed(context, request, this);
                    break;
                case 11:
                    ScorpApi category = new ScorpApi();
                    category.getTopicPopularPosts(context, request, topicId, this);
                    break;
                case 12:
                    ScorpApi categoryTrending = new ScorpApi();
                    categoryTrending.getTopicRecentPosts(context, request, topicId, this);
                    break;
                case 15:
                    ScorpApi externalAudioFeed = new ScorpApi();
                    externalAudioFeed.getAudioPopularPosts(context, request, soundCategoryId, this);
                    break;
                case 16:
                    ScorpApi externalAudioFeedRecommended = new ScorpApi();
                    externalAudioFeedRecommended.getAudioRecentPosts(context, request, soundCategoryId, this);
                    break;
                case 17:
                    ScorpApi externalAudioFeedTrending = new ScorpApi();
                    externalAudioFeedTrending.getAudioTrendingPosts(context, request, soundCategoryId, this);
                    break;
                case 18:
                    ScorpApi  topicDetailRelated= new ScorpApi();
                    topicDetailRelated.getTopicTrendingPosts(context, request,topicId, this);
                    break;
                case 19:
                    ScorpApi  searchFeed= new ScorpApi();
                    searchFeed.getFeed(context, request,  this);
                    break;
            }

        } else if (feedType == FeedType.FEED_PROFILE) {
            ScorpApi profileApi = new ScorpApi();
            profileApi.getUserPosts(context, request,userId,  this);

        } else if (feedType == FeedType.FEED_PROFILE_LIKED) {
            ScorpApi profileLikedApi = new ScorpApi();
            profileLikedApi.getUserLikes(context, request,userId,  this);

        }

    }

    /**
     * Publishes this feed's state, including the shared response with every loaded post, to the
     * Scorp singleton and then opens the tapped post, marking the open as a tap.
     */
    private void openVideo(int postId) {
        Scorp.getInstance().videoPosts = response;
        Scorp.getInstance().feedType = feedType;
        Scorp.getInstance().feedId = requestKind;
        Scorp.getInstance().topicId = topicId;
        Scorp.getInstance().externalAudioId = soundCategoryId;
        Scorp.getInstance().userId = userId;
        Scorp.getInstance().from = feedType;
        Scorp.getInstance().feedOpenMethod = VideoOpenLeaveMethodEnums.VIDEO_OPEN_METHOD_TAP;
        Navigator.getInstance().openPost(context, response, postId);
    }

    /**
     * Same hand-over as openVideo but marked automatic, using the caller's context rather than the
     * field, and skipped while no posts are loaded.
     */
    public void autoPlayVideo(int postId, Context context) {
        if (posts.size() > 0) {
            Scorp.getInstance().videoPosts = response;
            Scorp.getInstance().feedType = feedType;
            Scorp.getInstance().feedId = requestKind;
            Scorp.getInstance().topicId = topicId;
            Scorp.getInstance().externalAudioId = soundCategoryId;
            Scorp.getInstance().userId = userId;
            Scorp.getInstance().from = feedType;
            Scorp.getInstance().feedOpenMethod = VideoOpenLeaveMethodEnums.VIDEO_OPEN_METHOD_AUTOMATIC;
            Navigator.getInstance().openPost(context, response, postId);
        }
    }

    /**
     * Inside MainActivity the profile opens as a fragment; elsewhere ProfileActivity starts with
     * the id under user_id.
     */
    private void openProfile(int id) {

        if (context instanceof MainActivity) {
            NewProfileFragment followerFragment = NewProfileFragment.newInstance(id);
            ((MainActivity) context).showFragment(followerFragment, true);

        } else {
            Intent profileIntent = new Intent(context, ProfileActivity.class);
            profileIntent.putExtra("user_id", id);
            context.startActivity(profileIntent);
        }
    }


    /**
     * e is sent as from_like: true for the like controls, false for the comment controls; the Post
     * itself travels as an intent extra.
     */
    private void openReactions(Post post, boolean e) {
        Intent intent = new Intent(context, ReactionsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("from_like", e);
        context.startActivity(intent);

    }


    /**
     * Fills the comment, view and like counts with comma grouping and picks the liked or unliked
     * heart; a null post hides the three counts instead.
     */
    private void bindCounts(PostViewHolder viewHolder, Post post) {
        if (post != null) {
            viewHolder.commentCountText.setText(Utils.formatWithCommas(post.comment_count));
            viewHolder.watchCountText.setText(Utils.formatWithCommas(post.view_count));
            viewHolder.likeCountText.setText(Utils.formatWithCommas(post.like_count));


            if (post.liked) {
                viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_active_liked);
            } else {
                viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_active);

            }

        } else {
            viewHolder.likeCountText.setVisibility(View.GONE);
            viewHolder.watchCountText.setVisibility(View.GONE);
            viewHolder.commentCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Inverse of toAdapterPosition: positions before the suggested row lose one for the header,
     * later ones lose two; it only makes sense for card positions, as position 0 gives -1.
     */
    public int toPostIndex(int adapterPosition) {
        if (adapterPosition < suggestedPosition()) return adapterPosition - 1;
        return adapterPosition - 2;
    }

    // Position of the suggested row, kept within the loaded posts and never below 1.
    private int suggestedPosition() {

        // A value in the response wins over the field whenever present and is written back into
        // suggestedLocation.
        if (response.suggested != null && response.suggested.meta != null ) {

            suggestedLocation = response.suggested.meta.location;

        }
        // Clamps down to the post count so the suggested row never lands past the last card:
        // location 5 with 3 posts gives 3, and location 0, a negative value or an empty list gives
        // 1.
        int position = suggestedLocation;
        while (position > 1) {
            if (position <= posts.size()) return position;
            position--;
        }
        return 1;
    }

    public int getPostCount() {
        return posts == null ? 0 : posts.size();
    }

    /**
     * The header and suggested row are always counted, so an empty feed still has two rows.
     */
    @Override
    public int getItemCount() {
        return getPostCount() + 2;

    }

    /**
     * Maps a post index to its adapter row: indexes whose row would come before the suggested row
     * shift by one for the header, the rest by two; with the suggested row at 3, post 1 goes to 2
     * and post 2 to 4.
     */
    public int toAdapterPosition(int postPosition) {
        if (postPosition + 1 < suggestedPosition()) return postPosition + 1;
        return postPosition + 2;
    }

    /**
     * The header test runs first, and suggestedPosition is at least 1, so position 0 is always the
     * header.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) return 2;
        if (isSuggestedPosition(position)) return 3;
        return 1;
    }

    private boolean isSuggestedPosition(int position) {
        return position == suggestedPosition();
    }

    /**
     * In MainActivity the topic is fetched again and shown as a TopicDetailFragment on the tab
     * named by landing_tab_enum, while a parse error or failed request leaves the screen
     * unchanged; elsewhere TopicDetailActivity starts with the topic as passed, the same 4 and the
     * enumeration under f.
     */
    private void openTopic(final Topic topic) {

        if (context instanceof MainActivity) {
            final MainActivity mainActivity = ((MainActivity) context);
            ScorpApi api = new ScorpApi();
            api.getTopic(context, topic.id, 4,enumeration,  new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {


                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject latestDetail = jsonObject.getJSONObject("topic");
                        int tabId = jsonObject.getInt("landing_tab_enum");
                        Gson gson = new GsonBuilder().create();
                        // Gson builds the detailed Topic from the nested topic object of the
                        // reply.
                        Topic detailedTopic = gson.fromJson((latestDetail.toString()), Topic.class);
                        TopicDetailFragment frag = TopicDetailFragment.newInstance(detailedTopic, context);
                        frag.selectTab(tabId);
                        mainActivity.showFragment(frag, true);
                    } catch (Exception e) {

                    }


                }

                @Override
                public void GenericResponseFailed() {

                }
            });
        } else {
            Intent intent = new Intent(context, TopicDetailActivity.class);
            intent.putExtra("topic_id", topic.id);
            intent.putExtra("topic", topic);
            intent.putExtra("topicEnumeration", 4);
            intent.putExtra("f", enumeration);
            context.startActivity(intent);

        }
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }


}

/*
 * Shows a topic's sound categories as a paged three-column grid, searches tracks across the
 * library, and hands a chosen track back to the caller. The topic id arrives as an intent extra
 * and scopes both the category list and the detail screen it opens. Typing in the search view is
 * debounced, then replaces the grid with a one-column list of tracks that each play a preview
 * through one shared audio player. Fields chooseButton, playProgress and playButtonImage point at
 * the views of the row currently previewing, and the progress bar's tag holds that track's id. A
 * pick made here or on the detail screen is returned with RESULT_OK and this screen finishes.
 */
package com.lordavex.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SoundCategory;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.SoundCategoryDetailResponse;
import com.lordavex.network.responsemodels.SoundCategoryResponse;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SoundCategoryActivity extends BaseActivityWithProgress {

    /**
     * Request code used when opening the detail screen; onActivityResult does not compare against
     * it.
     */
    private static int SOUND_DETAIL_REQUEST_CODE = 5423;
    private RecyclerView recyclerView;
    private CategoryAdapter categoryAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * One preview player shared by every search row; onDestroy releases it.
     */
    private com.devbrackets.android.exomedia.core.audio.ExoAudioPlayer player;
    /**
     * Stays -1 only when the intent lacks "topicId", in which case the screen finishes at once.
     */
    private int topicId = -1;
    /**
     * Views of the row whose track is loaded in the player; null when no row is active. Adapters,
     * search handlers and the player callbacks all read and reset these.
     */
    private Button chooseButton;
    private ProgressBar playProgress;
    private ImageView playButtonImage;
    private SearchView searchView;
    private TextView searchResultText;
    private LinearLayout searchProgress;
    /**
     * Created on the first search call and reused so a pending runnable can be cancelled by the
     * next keystroke.
     */
    private Handler searchHandler;
    private Runnable searchRunnable;
    /**
     * Query most recently sent, used to skip duplicates; null means the next query is always sent,
     * and query.equals(null) is false.
     */
    private String lastQuery = "";
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_category);
        initViews();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.music_library);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Pull-to-refresh reloads page one and builds a fresh CategoryAdapter, dropping any
        // appended pages.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories();
            }
        });

        player = new com.devbrackets.android.exomedia.core.audio.ExoAudioPlayer(this);
        player.setListenerMux(new com.devbrackets.android.exomedia.core.ListenerMux(new com.devbrackets.android.exomedia.core.ListenerMux.Notifier() {
            // Returning false leaves completion handling to onMediaPlaybackEnded.
            @Override
            public boolean shouldNotifyCompletion(long waitTime) {
                return false;
            }

            // Resets the active row's icon to play so it can be started again.
            @Override
            public void onMediaPlaybackEnded() {
                player.stopPlayback();
                if (playButtonImage != null) {
                    playButtonImage.setImageResource(R.drawable.ic_sound_playbutton);
                }
            }

            // Shows the underlying cause's message when there is one, else the exception's own.
            @Override
            public void onExoPlayerError(com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer errorType, Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                Toast.makeText(SoundCategoryActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Runs after prepareAsync from a row tap: starts at full volume, swaps the row's
            // spinner for its icon and shows pause.
            @Override
            public void onPrepared() {
                super.onPrepared();

                if (player != null) {
                    player.setVolume(1.0f, 1.0f);
                    player.start();
                    hidePlayProgress();
                    if (playButtonImage != null) {
                        playButtonImage.setImageResource(R.drawable.ic_sound_pausebutton);
                    }
                }
            }
        }));

        searchResultText = (TextView) findViewById(R.id.txSearchResult);
        searchProgress = (LinearLayout) findViewById(R.id.prgsSearch);

        // Categories and search are set up only with a topic; without one the caller gets
        // RESULT_CANCELED.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("topicId")) {
            topicId = getIntent().getExtras().getInt("topicId");
            refreshLayout.setRefreshing(true);
            loadCategories();
            initSearch();
        } else {
            Toast.makeText(SoundCategoryActivity.this, R.string.error_warning, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }

        WelcomeResponse response = Scorp.getInstance().getWelcomeResponse(this);
        if (response != null && response.settings != null && response.settings.extra_options != null) {
            // A banner that opens a fixed link in a viewer appears only when the welcome settings
            // set the music category ad mode to 1.
            if (response.settings.extra_options.ads.music_category_ad_mode == 1) {
                findViewById(R.id.img_banner_ad).setVisibility(View.VISIBLE);
                findViewById(R.id.img_banner_ad).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.adjust.com/YOUR_TRACKER_TOKEN"));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    private void initSearch() {
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setVisibility(View.VISIBLE);

        // Returning false lets the search view run its own collapse after the layout rule is
        // dropped and the grid is restored.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                searchView.setLayoutParams(params);
                resetSearch();
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pull-to-refresh is off while searching so a pull cannot reload categories under
                // the results; resetSearch turns it back on.
                refreshLayout.setEnabled(false);
                showSearchIntro();

                // Aligning to the parent's left lets the expanded search view stretch across the
                // toolbar.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                searchView.setLayoutParams(params);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Any edit stops the preview and forgets the active row, since the list it belongs
                // to is about to be replaced.
                if (player != null) {
                    player.stopPlayback();
                    player.seekTo(0L);
                }

                if (chooseButton != null) {
                    chooseButton.setVisibility(View.GONE);
                    chooseButton = null;
                }
                playProgress = null;
                playButtonImage = null;

                // Clearing lastQuery on empty text means retyping the previous query is treated as
                // new.
                if (query == null || query.isEmpty())
                    lastQuery = null;

                search(query);
                return false;
            }
        });
    }

    /**
     * Shared by closing the search view and the back key: restores the grid and the last
     * CategoryAdapter, silences the player and clears lastQuery.
     */
    private void resetSearch() {
        refreshLayout.setEnabled(true);
        hideSearchStatus();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(categoryAdapter);
        if (player != null) {
            player.stopPlayback();
            player.seekTo(0L);
        }
        lastQuery = null;
    }

    private void search(String query) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SEARCH", this);
        // Skips a repeat of the query that is in flight; submitting the same text while its
        // request runs does nothing.
        if (query.equals(lastQuery))
            return;

        // Each call cancels the runnable from the previous keystroke, so only the last query is
        // sent.
        if (searchHandler != null)
            searchHandler.removeCallbacks(searchRunnable);
        else
            searchHandler = new Handler();

        // Two characters or fewer show the intro hint and send nothing; e.g. "ro" stops here and
        // "roc" goes on.
        if (query.length() <= 2) {
            showSearchIntro();
            return;
        }

        // Debounce typing: the request is only sent once the query stays unchanged for a moment
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                lastQuery = query;
                sendSearch(query);
            }
        };
        // Example: typing "roc" then "rock" within 500 ms cancels the "roc" runnable, so only
        // "rock" is sent 500 ms after the last key.
        searchHandler.postDelayed(searchRunnable, 500);
    }

    /**
     * Repeats the length check because it is called from the delayed runnable; the request passes
     * null paging meta to get page one.
     */
    private void sendSearch(final String query) {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SEND_SEARCH", this);
        if (query.length() > 2) {
            LogManager.getInstance().logDebug("SEARCH", query);
            showSearchLoading();
            new ScorpApi().searchSoundTracks(this, query, null, new ScorpApi.SoundCategoryDetailResponseListener() {
                @Override
                public void onSoundCategoryDetailLoaded(SoundCategoryDetailResponse response) {
                    // Drops the reply if the search view has been collapsed meanwhile, so results
                    // never replace the restored category grid.
                    if (recyclerView == null || searchView.isIconified()) {
                        return;
                    }
                    
                    hideSearchStatus();
                    // Non-empty results swap in a one-column list with its own adapter, which
                    // keeps the query for paging.
                    if (response != null && response.audio_tracks != null && response.audio_tracks.size() > 0) {
                        SoundDetailAdapter soundDetailAdapter = new SoundDetailAdapter(response, SoundCategoryActivity.this, query);
                        recyclerView.setLayoutManager(new LinearLayoutManager(SoundCategoryActivity.this));
                        recyclerView.setAdapter(soundDetailAdapter);
                        // Cleared after results arrive so submitting the same query again sends a
                        // fresh request.
                        lastQuery = null;
                    } else {
                        showNoResults();
                    }
                }
            });
        }
    }

    /**
     * Also empties the list and forgets the active row, since its views are no longer shown.
     */
    public void showSearchIntro() {
        searchResultText.setVisibility(View.VISIBLE);
        searchProgress.setVisibility(View.GONE);
        searchResultText.setText(R.string.search_intro_text_audio);
        recyclerView.setAdapter(null);
        if (chooseButton != null) {
            chooseButton.setVisibility(View.GONE);
            chooseButton = null;
        }
        playProgress = null;
        playButtonImage = null;
    }

    /**
     * Keeps whatever adapter is set; only the message and spinner change.
     */
    public void showNoResults() {
        searchResultText.setVisibility(View.VISIBLE);
        searchResultText.setText(getResources().getString(R.string.search_people_warning));
        searchProgress.setVisibility(View.GONE);
    }

    public void showSearchLoading() {
        searchResultText.setVisibility(View.GONE);
        searchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both the hint text and the search spinner.
     */
    public void hideSearchStatus()
    {
        searchResultText.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
    }

    /**
     * Pauses the preview while the screen is in the background; onResume calls start again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.start();
        }
    }

    /**
     * Frees the player's resources when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    /**
     * Back first closes an open search, restoring the grid as the close button does; only a
     * collapsed search leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
            toolbar.collapseActionView();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            searchView.setLayoutParams(params);

            resetSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Requests page one (null meta) for the topic; the reply replaces the adapter and stops the
     * refresh spinner.
     */
    private void loadCategories() {
        new ScorpApi().getSoundCategories(this, topicId, null, new ScorpApi.SoundCategoryResponseListener() {
            @Override
            public void onSoundCategoriesLoaded(SoundCategoryResponse response) {
                // Skips the update if the list view is gone when the reply arrives.
                if (recyclerView != null) {
                    categoryAdapter = new CategoryAdapter(response, SoundCategoryActivity.this, topicId);
                    recyclerView.setAdapter(categoryAdapter);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Passes a child's RESULT_OK and its data straight through to this screen's caller and closes;
     * other results keep the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Shows the active row's spinner instead of its play icon; does nothing when no row is active.
     */
    private void showPlayProgress() {
        if (playProgress != null) {
            playProgress.setVisibility(View.VISIBLE);
            playButtonImage.setVisibility(View.GONE);
        }
    }

    private void hidePlayProgress() {
        if (playProgress != null) {
            playProgress.setVisibility(View.GONE);
            playButtonImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grid adapter for the categories; each cell opens the detail screen, and binding near the end
     * fetches the next page into the same list.
     */
    public class CategoryAdapter extends RecyclerView.Adapter implements ScorpApi.SoundCategoryResponseListener {

        private ArrayList<SoundCategory> categories;
        private Context context;
        private SoundCategoryResponse response;
        /**
         * True while a page request is out, so repeated binds do not send duplicates.
         */
        private boolean loading;
        private int topicId = -1;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Keeps the response's own list and appends later pages to it; the response's meta drives
         * the next page request.
         */
        public CategoryAdapter(SoundCategoryResponse response, Context context, int topicId) {
            this.categories = response.lists;
            this.context = context;
            this.response = response;
            this.topicId = topicId;
        }

        public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            View linearLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.soundcategory_item_layout, parent, false);

            CategoryViewHolder vh = new CategoryViewHolder(linearLayout);
            return vh;
        }

        /**
         * Each bind hooks a fresh click handler to the captured category, so recycled cells open
         * the right one.
         */
        public void bindItem(CategoryViewHolder localHolder, int position) {
            final SoundCategory category = categories.get(position);
            localHolder.titleText.setText(category.name);

            Picasso.with(context)
                    .load(category.photo)
                    .placeholder(R.drawable.ic_sound_placeholder)
                    .into(localHolder.imageView);

            // Logs the choice, then opens the detail screen for a result carrying the category's
            // name, id and this adapter's topic id.
            localHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle params = new Bundle();
                    params.putInt(AnalyticsHelper.ANALYTIC_SOUND_CATEGORY_SELECTED_ID_PARAM_KEY, category.id);
                    AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SOUND_CATEGORY_SELECTED, params);
                    Intent intent = new Intent(SoundCategoryActivity.this, SoundCategoryDetailActivity.class);
                    intent.putExtra("categoryName", category.name);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("topicId", topicId);
                    startActivityForResult(intent, SOUND_DETAIL_REQUEST_CODE);
                }
            });

            // Binding is the trigger for paging; no scroll listener is used.
            checkLoadMore(position);
        }

        /**
         * Fires when binding the third item from the end; e.g. with 20 items, binding position 17
         * loads more. With fewer than 3 items the target is negative and never matches.
         */
        private void checkLoadMore(int position) {
            if (!loading && position == getItemCount()-3) {
                loadNextPage();
            }
        }

        /**
         * A missing meta or null next link marks the last page, and no request is made.
         */
        private void loadNextPage() {
            if (response.meta == null || response.meta.next == null) {
                return;
            }

            // The adapter itself is the listener, so the reply lands in onSoundCategoriesLoaded
            // below.
            loading = true;
            refreshLayout.setRefreshing(true);
            new ScorpApi().getSoundCategories(context, topicId, response.meta, this);
        }

        /**
         * Replaces the stored response so the next request uses the newest meta, then appends and
         * redraws the whole list.
         */
        @Override
        public void onSoundCategoriesLoaded(SoundCategoryResponse response) {
            loading = false;
            refreshLayout.setRefreshing(false);
            this.response = response;
            categories.addAll(response.lists);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout rootLayout;
            public ImageView imageView;
            public TextView titleText;

            public CategoryViewHolder(View layoutView) {
                super(layoutView);
                rootLayout = layoutView.findViewById(R.id.root);
                imageView = layoutView.findViewById(R.id.imageView);
                titleText = layoutView.findViewById(R.id.textView);
            }
        }
    }

    /**
     * One-column list of search results; tapping a row previews its track, and the Choose button
     * returns it to the caller.
     */
    public class SoundDetailAdapter extends RecyclerView.Adapter implements ScorpApi.SoundCategoryDetailResponseListener {

        private ArrayList<SoundCategoryDetail> tracks;
        private Context context;
        private SoundCategoryDetailResponse response;
        private boolean loading;
        /**
         * Kept so next pages repeat the same search.
         */
        private String query;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SoundDetailViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Appends later pages to the first response's track list.
         */
        public SoundDetailAdapter(SoundCategoryDetailResponse response, Context context, String query) {
            this.tracks = response.audio_tracks;
            this.context = context;
            this.response = response;
            this.query = query;
        }

        public SoundDetailViewHolder createHolder(ViewGroup parent, int viewType) {
            View linearLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.soundcategorydetail_item_layout, parent, false);

            SoundDetailViewHolder vh = new SoundDetailViewHolder(linearLayout);
            return vh;
        }

        public void bindItem(final SoundDetailViewHolder localHolder, final int position) {
            final SoundCategoryDetail detail = tracks.get(position);

            localHolder.titleText.setText(detail.name);
            localHolder.artistText.setText(detail.description);

            Picasso.with(context)
                    .load(detail.photo)
                    .placeholder(R.drawable.ic_sound_placeholder)
                    .into(localHolder.imageView);

            // Every bind resets the row to idle first, since recycled views may still show the
            // state of another track.
            localHolder.progressBar.setVisibility(View.GONE);
            localHolder.playImage.setVisibility(View.VISIBLE);
            localHolder.chooseButtonView.setVisibility(View.GONE);
            localHolder.playImage.setImageResource(R.drawable.ic_sound_playbutton);

            // Restore the active state for the track currently loaded in the player
            if (playProgress != null && (int) playProgress.getTag() == detail.id) {
                // A row scrolled back into view for the active track shows pause only while audio
                // is playing, but its Choose button shows either way.
                if (player != null && player.isPlaying()) {
                    localHolder.playImage.setImageResource(R.drawable.ic_sound_pausebutton);
                }

                localHolder.chooseButtonView.setVisibility(View.VISIBLE);
            }

            // Choose
            localHolder.chooseButtonView.setOnClickListener(new View.OnClickListener() {
                // Choosing stops and releases the player before returning the track as the
                // "soundCategoryDetail" extra with RESULT_OK.
                @Override
                public void onClick(View view) {
                    if (player != null) {
                        player.stopPlayback();
                        player.release();
                    }

                    Bundle params = new Bundle();
                    params.putInt(AnalyticsHelper.ANALYTIC_SOUND_ITEM_SELECTED_ID_PARAM_KEY, detail.id);
                    AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SOUND_ITEM_SELECTED, params);
                    Intent intent = new Intent();
                    intent.putExtra("soundCategoryDetail", detail);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            // Play
            localHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                // Tapping toggles: a playing track stops, a tap on that same track ends there, and
                // any other tap starts this row's track.
                @Override
                public void onClick(View view) {
                    // Nothing happens if the player is gone.
                    if (player == null) {
                        return;
                    }

                    // Already playing
                    if (player.isPlaying() && playButtonImage != null) {
                        // Stops whatever is playing and resets the old row's icon before checking
                        // whether it was this row.
                        hidePlayProgress();
                        player.stopPlayback();
                        playButtonImage.setImageResource(R.drawable.ic_sound_playbutton);

                        // Same track, ignore selection
                        if (playProgress != null && (int) playProgress.getTag() == detail.id) {
                            // The active track's tag matches this row, so the tap only stops it.
                            return;
                        }
                    }

                    // Remove the selectable state if needed
                    if (chooseButton != null) {
                        // Hides the previous row's Choose button and resets its icon before this
                        // row takes over.
                        hidePlayProgress();
                        chooseButton.setVisibility(View.GONE);
                        playButtonImage.setImageResource(R.drawable.ic_sound_playbutton);
                    }


                    // Points the shared fields at this row and tags it with the track id, so later
                    // binds and taps can find it.
                    setActivePlayback(localHolder, detail.id);

                    player.setDataSource(Uri.parse(detail.file));
                    // Loads in the background; playback starts in the player's onPrepared
                    // callback, which also hides the spinner.
                    player.prepareAsync();

                    Bundle params = new Bundle();
                    params.putInt(AnalyticsHelper.ANALYTIC_SOUND_ITEM_SELECTED_ID_PARAM_KEY, detail.id);
                    AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SOUND_ITEM_PLAYED, params);
                }
            });

            checkLoadMore(position);
        }

        /**
         * Same trigger as category paging: binding the third item from the end, unless a request
         * is pending.
         */
        private void checkLoadMore(int position) {
            if (!loading && position == getItemCount()-3) {
                loadNextPage();
            }
        }

        /**
         * Stops when no next link exists; no refresh spinner is shown while this page loads.
         */
        private void loadNextPage() {
            if (response.meta == null || response.meta.next == null) {
                return;
            }

            loading = true;
            new ScorpApi().searchSoundTracks(context, query, response.meta, this);
        }

        /**
         * Clears the loading flag, keeps the newest meta, appends the tracks and redraws the list.
         */
        @Override
        public void onSoundCategoryDetailLoaded(SoundCategoryDetailResponse response) {
            loading = false;
            this.response = response;
            tracks.addAll(response.audio_tracks);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        /**
         * Shows the Choose button and spinner at once; the spinner is swapped back for the icon
         * once the track is prepared.
         */
        private void setActivePlayback(SoundDetailViewHolder holder, int id) {
            chooseButton = holder.chooseButtonView;
            chooseButton.setVisibility(View.VISIBLE);
            playProgress = holder.progressBar;
            playButtonImage = holder.playImage;
            // The tag lets bindItem and the click handlers tell whether a row shows the active
            // track.
            playProgress.setTag(id);

            showPlayProgress();
        }

        /**
         * Holds the row's views: artwork, play icon and spinner, title, artist line and Choose
         * button.
         */
        public static class SoundDetailViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout rootLayout;
            public ImageView imageView;
            public ImageView playImage;
            public ProgressBar progressBar;
            public TextView titleText;
            public TextView artistText;
            public Button chooseButtonView;

            public SoundDetailViewHolder(View layoutView) {
                super(layoutView);
                rootLayout = layoutView.findViewById(R.id.root);
                imageView = layoutView.findViewById(R.id.imageView);
                playImage = layoutView.findViewById(R.id.imgPlay);
                progressBar = layoutView.findViewById(R.id.progress);
                titleText = layoutView.findViewById(R.id.txtSong);
                artistText = layoutView.findViewById(R.id.txtArtist);
                chooseButtonView = layoutView.findViewById(R.id.btnChoose);
            }
        }
    }
}

/*
 * The activity loads the first page of tracks and builds a fresh TrackAdapter from each such
 * response; the adapter then fetches later pages itself and appends them. Playback state lives in
 * the activity (player, activeTrackId, playing, prepared), and the adapter reads it on every bind
 * to pick each row's spinner, play or pause icon and choose button. play, the row taps, onPause
 * and stopPlayback change that state and then ask the adapter to rebind. Choosing a track stops
 * playback and ends the screen with the track as its result.
 */
package com.lordavex.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lordavex.R;
import com.lordavex.activities.SoundCategoryActivity.SoundDetailAdapter.SoundDetailViewHolder;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.network.responsemodels.SoundCategoryDetailResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists the tracks of one sound category ("categoryId", titled with "categoryName", filtered by
 * "topicId"). Tapping a row plays a preview and offers its choose button. A chosen track goes back
 * as RESULT_OK with the "soundCategoryDetail" extra, which SoundCategoryActivity passes on.
 */
public class SoundCategoryDetailActivity extends BaseActivityWithProgress implements ScorpApi.SoundCategoryDetailResponseListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private int categoryId;
    /**
     * Stays -1 when no "topicId" extra is given; the same value goes into every page request.
     */
    private int topicId = -1;
    private MediaPlayer player;
    /**
     * Id of the track loaded in the player, or -1. Its row shows the choose button.
     */
    private int activeTrackId = -1;
    /**
     * True only while the player is running; the row icons and the pause branch of a tap depend on
     * it.
     */
    private boolean playing;
    /**
     * Set once prepareAsync has finished, so a paused or finished track can start again without
     * being prepared anew.
     */
    private boolean prepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_category_detail);

        categoryId = getIntent().getExtras().getInt("categoryId");
        topicId = getIntent().getExtras().getInt("topicId", -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getExtras().getString("categoryName"));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTracks();
            }
        });

        // The spinner is turned on by hand for the first load; the response callback turns it off,
        // as it does after a swipe refresh.
        refreshLayout.setRefreshing(true);
        loadTracks();
    }

    private void loadTracks() {
        LogManager.getInstance().logCrash(getCrashlyticsName(), "LOAD_TRACKS", this);
        // A null meta asks for the first page, and the activity as listener replaces the whole
        // adapter with the result.
        new ScorpApi().getSoundCategoryTracks(this, categoryId, topicId, null, this);
    }

    @Override
    public void onSoundCategoryDetailLoaded(SoundCategoryDetailResponse response) {
        refreshLayout.setRefreshing(false);
        // Playback stops because the rows are rebuilt; activeTrackId is kept, so a track with the
        // same id in the new list still shows its choose button.
        stopPlayback();
        // A new adapter replaces the old one on every refresh, so paging starts again from the
        // first page.
        recyclerView.setAdapter(new TrackAdapter(response, this));
    }

    private void play(final SoundCategoryDetail track, final TrackAdapter adapter) {
        stopPlayback();
        activeTrackId = track.id;
        // Rows rebind on a later layout pass, by which time player below is set, so the active row
        // shows the spinner until onPrepared runs.
        adapter.notifyDataSetChanged();

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Set before start, so after completion a tap on the same row takes the resume
                // branch: playing is false and prepared true, so start plays the track again.
                prepared = true;
                mediaPlayer.start();
                playing = true;
                adapter.notifyDataSetChanged();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playing = false;
                adapter.notifyDataSetChanged();
            }
        });
        try {
            player.setDataSource(track.file);
            player.prepareAsync();
        } catch (Exception e) {
            // On failure only a toast is shown, and activeTrackId still points at this track.
            e.printStackTrace();
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player; the row of the active track keeps its choose button.
     */
    private void stopPlayback() {
        // activeTrackId is left untouched, so the last tapped row keeps its choose button after
        // the player is released.
        playing = false;
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running player is paused; prepared stays true, so tapping the row on return
        // resumes it.
        if (player != null && playing) {
            player.pause();
            playing = false;
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayback();
    }

    @Override
    public String getCrashlyticsName() {
        return "SOUND_CATEGORY_DETAIL_ACTIVITY";
    }

    /**
     * The adapter is its own listener for later pages, so their responses append to this list
     * instead of replacing the adapter.
     */
    public class TrackAdapter extends RecyclerView.Adapter implements ScorpApi.SoundCategoryDetailResponseListener {

        private ArrayList<SoundCategoryDetail> tracks;
        private Context context;
        private SoundCategoryDetailResponse response;
        private boolean loading;

        public TrackAdapter(SoundCategoryDetailResponse response, Context context) {
            // A null track list becomes an empty one; later pages are appended into whichever list
            // is kept here.
            this.tracks = response.audio_tracks != null ? response.audio_tracks : new ArrayList<SoundCategoryDetail>();
            this.context = context;
            this.response = response;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.soundcategorydetail_item_layout, parent, false);
            return new SoundDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SoundDetailViewHolder holder = (SoundDetailViewHolder) viewHolder;
            final SoundCategoryDetail track = tracks.get(position);

            holder.titleText.setText(track.name);
            holder.artistText.setText(track.description);
            Picasso.with(context)
                    .load(track.photo)
                    .placeholder(R.drawable.ic_sound_placeholder)
                    .into(holder.imageView);

            boolean active = track.id == activeTrackId;
            // The spinner shows for the active row whenever a player exists and is not running,
            // which covers preparing as well as paused or finished; otherwise the play image
            // shows, with the pause icon only while playing.
            holder.progressBar.setVisibility(active && player != null && !playing ? View.VISIBLE : View.GONE);
            holder.playImage.setVisibility(holder.progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            holder.playImage.setImageResource(active && playing ? R.drawable.ic_sound_pausebutton : R.drawable.ic_sound_playbutton);
            holder.chooseButtonView.setVisibility(active ? View.VISIBLE : View.GONE);

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the playing track pauses it; any other tap plays the tapped one.
                    if (track.id == activeTrackId && playing) {
                        player.pause();
                        playing = false;
                        notifyDataSetChanged();
                        return;
                    }
                    // Resumes a prepared player without preparing it again; a track whose player
                    // is still preparing falls through and is loaded anew.
                    if (track.id == activeTrackId && player != null && prepared) {
                        player.start();
                        playing = true;
                        notifyDataSetChanged();
                        return;
                    }

                    // Reached for a different track, or for the active track with no prepared
                    // player; the play event is logged only here, not on pause or resume.
                    play(track, TrackAdapter.this);

                    Bundle params = new Bundle();
                    params.putInt(AnalyticsHelper.ANALYTIC_SOUND_ITEM_SELECTED_ID_PARAM_KEY, track.id);
                    AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SOUND_ITEM_PLAYED, params);
                }
            });

            holder.chooseButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The player is released before the screen finishes, so no preview keeps
                    // playing after the result is returned.
                    stopPlayback();

                    Bundle params = new Bundle();
                    params.putInt(AnalyticsHelper.ANALYTIC_SOUND_ITEM_SELECTED_ID_PARAM_KEY, track.id);
                    AnalyticsHelper.getInstance().logToDestination(context, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_SOUND_ITEM_SELECTED, params);
                    Intent intent = new Intent();
                    intent.putExtra("soundCategoryDetail", track);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            // The next page is requested when the third-from-last row is bound, as in the
            // category list.
            if (!loading && position == getItemCount() - 3) {
                loadNextPage();
            }
        }

        private void loadNextPage() {
            // A missing meta or next link means there are no more pages; loading stays false and
            // nothing is requested.
            if (response.meta == null || response.meta.next == null) {
                return;
            }

            loading = true;
            // The current meta is passed on so the next page is requested, and loading blocks
            // further requests until the answer arrives.
            new ScorpApi().getSoundCategoryTracks(context, categoryId, topicId, response.meta, this);
        }

        @Override
        public void onSoundCategoryDetailLoaded(SoundCategoryDetailResponse response) {
            loading = false;
            // The response is kept so the next loadNextPage reads the newest meta and its next
            // link.
            this.response = response;
            if (response.audio_tracks != null)
                tracks.addAll(response.audio_tracks);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

/*
 * Wraps an existing RecyclerView adapter and inserts a Facebook native ad row after every
 * adInterval data items, translating positions between the combined list and the wrapped adapter.
 * The interval is read from the welcome settings held by Scorp each time an adapter is
 * constructed, and kept in a static field, so item count, ad checks and both position conversions
 * use one value. Ads come from Scorp's shared supply and are cached per adapter position in
 * loadedAds. The Scorp listener registered in the constructor triggers a full rebind through
 * onAdsLoaded until the adapter is detached. Ad rows use view type 900 and their own holder, which
 * plays muted, looping video with a volume toggle.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewVideoRenderer;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.facebook.ads.VideoStartReason;
import com.recyclerwrapper.adapter.RecyclerViewAdapterWrapper;
import com.lordavex.R;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NativeAdInsertAdapter extends RecyclerViewAdapterWrapper implements NativeAdsManager.Listener {

    /**
     * Ads keyed by adapter position, so a slot shows the same ad after scrolling away and back; an
     * entry is only replaced while it holds null.
     */
    private SparseArrayCompat<NativeAd> loadedAds;
    private AdAdapterConfig config;
    /**
     * Static, so the interval resolved by the most recently constructed adapter is the one every
     * instance and the static toAdapterPosition use; 5 is the fallback.
     */
    private static int adInterval = 5;

    private NativeAdInsertAdapter(AdAdapterConfig config) {
        super(config.adapter);
        this.config = config;
        try {
            // Any missing link in this settings chain throws and lands in the catch, so both a
            // zero value and absent settings give 5 items between ads.
            adInterval = Scorp.getInstance().getWelcomeResponse(this.config.context).settings.extra_options.ads.native_ads_feed_video_interval;
            if (adInterval == 0) {
                adInterval = 5;
            }
        } catch (Exception e) {
            adInterval = 5;
        }
        loadedAds = new SparseArrayCompat<>();
        // Both grid steps need adInterval already resolved above, and each returns at once when no
        // GridLayoutManager is configured.
        validateSpanCount();
        setupSpanSizeLookup();
        // Registration lets onAdsLoaded refresh this adapter; onDetachedFromRecyclerView undoes
        // it.
        Scorp.getInstance().addNativeAdsListener(this);
    }

    private void validateSpanCount() {
        if (config.layoutManager == null) {
            return;
        }
        int spanCount = config.layoutManager.getSpanCount();
        // Throws unless the interval is a whole number of grid rows: interval 6 with 3 columns
        // passes, interval 5 with 2 columns throws.
        if (adInterval % spanCount != 0) {
            throw new IllegalArgumentException(String.format(
                    "The adItemInterval (%d) is not divisible by number of columns in GridLayoutManager (%d)",
                    adInterval, spanCount));
        }
    }

    /**
     * Subtracts the number of ad rows before this position. With interval 5 the ads sit at 5, 11,
     * 17, so adapter position 6 gives 6 - 7/6 = 5 and position 4 gives 4 - 5/6 = 4; callers pass
     * only non-ad positions.
     */
    private int toDataPosition(int adapterPosition) {
        if (!Scorp.IS_NATIVE_AD_FOR_POSTS_ENABLED) {
            return adapterPosition;
        }
        return adapterPosition - (adapterPosition + 1) / (adInterval + 1);
    }

    /**
     * Inverse of toDataPosition for data rows: one ad precedes every full block of adInterval
     * items, so with interval 5 data position 5 maps to 5 + 1 = 6 and data position 4 stays 4.
     */
    public static int toAdapterPosition(int dataPosition) {
        if (!Scorp.IS_NATIVE_AD_FOR_POSTS_ENABLED) {
            return dataPosition;
        }
        return dataPosition + (dataPosition / adInterval);
    }

    @Override
    public int getItemCount() {
        int adapterCount = super.getItemCount();
        // Guards the division below against a zero interval.
        if (adInterval == 0)
            adInterval = 5;

        if (!Scorp.IS_NATIVE_AD_FOR_POSTS_ENABLED) {
            return adapterCount;
        } else if (adapterCount <= adInterval) {
            return adapterCount;
        }
        // One ad row per full block: 12 items with interval 5 give 12 + 2 = 14 rows, with ads at
        // positions 5 and 11.
        return adapterCount + adapterCount / adInterval;
    }

    @Override
    public int getItemViewType(int position) {
        if (isAdPosition(position)) {
            // 900 is the ad view type that onCreateViewHolder and onBindViewHolder test for, so
            // the wrapped adapter must not use it for its own rows.
            return 900;
        } else {
            return super.getItemViewType(toDataPosition(position));
        }
    }

    private boolean isAdPosition(int position) {
        if (position <= 0) return false;
        // Every (interval + 1)-th row is an ad: with interval 5, positions 5, 11 and 17 match.
        // Position 0 is excluded above, and the check is off entirely when native ads for posts
        // are disabled.
        return Scorp.IS_NATIVE_AD_FOR_POSTS_ENABLED && (position + 1) % (adInterval + 1) == 0;
    }

    private void bindAdView(RecyclerView.ViewHolder viewHolder, int position) {
        final NativeAdViewHolder adHolder = (NativeAdViewHolder) viewHolder;
        // Reuses the ad already given to this slot, or else takes the next one from Scorp. A null
        // result is stored too, and since get then returns null, the next bind asks again.
        NativeAd ad = loadedAds.get(position);
        if (ad == null) {
            ad = Scorp.getInstance().getNextNativeAd();
            loadedAds.put(position, ad);
        }
        // Until an ad has loaded there is none to show: the slot stays empty, and onAdsLoaded binds
        // it again.
        if (ad == null) {
            adHolder.container.setVisibility(View.GONE);
            return;
        }
        adHolder.container.setVisibility(View.VISIBLE);

        adHolder.title.setText(ad.getAdTitle());
        adHolder.socialContext.setText(ad.getAdSocialContext());
        // A null social context or body is hidden so it takes no space.
        adHolder.socialContext.setVisibility(ad.getAdSocialContext() == null ? View.GONE : View.VISIBLE);
        adHolder.body.setText(ad.getAdBody());
        adHolder.body.setVisibility(ad.getAdBody() == null ? View.GONE : View.VISIBLE);
        adHolder.callToAction.setText(ad.getAdCallToAction());

        NativeAd.Image adIcon = ad.getAdIcon();
        try {
            // If the SDK download throws, the icon URL is loaded with Picasso instead.
            NativeAd.downloadAndDisplayImage(adIcon, adHolder.icon);
        } catch (Exception e) {
            Picasso.with(adHolder.getContext())
                    .load(adIcon.getUrl())
                    .into(adHolder.icon);
        }

        // 200dp is the fixed media height when video setup fails, and the minimum height when it
        // succeeds.
        int adHeight = Utils.getInstance().dpToPx(200, adHolder.getContext());

        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
        adHolder.media.setLayoutParams(params);

        adHolder.media.setNativeAd(ad);
        // Hidden first, so the button only appears when every video step up to the line that shows
        // it succeeds; an exception before then leaves it hidden.
        adHolder.volumeButton.setVisibility(View.GONE);
        try {
            adHolder.videoRenderer.setNativeAd(ad);
            // Video starts muted, matched by the volume-off icon; the listener below toggles
            // between volume 0 and 1 and swaps the icon to match.
            adHolder.videoRenderer.setVolume(0);
            ((NativeAdViewHolder) viewHolder).volumeButton.setImageDrawable(
                    ((NativeAdViewHolder) viewHolder).getContext().getResources().
                            getDrawable(R.drawable.ic_volume_off));

            adHolder.volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adHolder.videoRenderer.getVolume() == 0F) {
                        adHolder.videoRenderer.setVolume(1F);
                        ((NativeAdViewHolder) viewHolder).volumeButton.setImageDrawable(
                                ((NativeAdViewHolder) viewHolder).getContext().getResources().
                                        getDrawable(R.drawable.ic_volume_on));
                    } else {
                        adHolder.videoRenderer.setVolume(0F);
                        ((NativeAdViewHolder) viewHolder).volumeButton.setImageDrawable(
                                ((NativeAdViewHolder) viewHolder).getContext().getResources().
                                        getDrawable(R.drawable.ic_volume_off));
                    }
                }
            });
            adHolder.volumeButton.setVisibility(View.VISIBLE);
            adHolder.videoRenderer.play(VideoStartReason.AUTO_STARTED);
            // Hands this renderer and its button to Scorp as the current native ad video player.
            Scorp.getInstance().setNativeAdVideoPlayer(adHolder.videoRenderer, adHolder.volumeButton);
            ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // With video, the media view wraps its content but keeps at least the 200dp height.
            adHolder.media.setLayoutParams(params2);
            adHolder.media.setMinimumHeight(adHeight);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the media view keeps the fixed 200dp height.
            ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
            adHolder.media.setLayoutParams(params2);
        }

        AdChoicesView choicesView = new AdChoicesView(adHolder.getContext(), ad, true);
        // Holders are recycled, so the previous ad's choices view is removed before the new one is
        // added.
        adHolder.adChoicesContainer.removeAllViews();
        adHolder.adChoicesContainer.addView(choicesView);

        List<View> clickableViews = new ArrayList<>();
        // The call-to-action is always clickable. The whole container joins it only when the
        // native_ads_background_click setting is 1, and missing settings leave just the button.
        clickableViews.add(adHolder.callToAction);
        try {
            if (Scorp.getInstance().getWelcomeResponse(adHolder.getContext()).settings.extra_options.ads.
                    native_ads_background_click == 1) {
                clickableViews.add(adHolder.container);
            }
        } catch (Exception e) {

        }

        // Registers the container and the chosen clickable views with the ad SDK.
        ad.registerViewForInteraction(adHolder.container, clickableViews);

        adHolder.bound = true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 900) {
            // Ad rows are bound by adapter position, the key in loadedAds; data rows go to the
            // wrapped adapter at their data position.
            bindAdView(holder, position);
        } else {
            super.onBindViewHolder(holder, toDataPosition(position));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Undoes the listener registration made in the constructor.
        Scorp.getInstance().removeNativeAdsListener(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    private RecyclerView.ViewHolder createAdViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_facebook_native_ad, parent, false);

        // The layout's root must be a CardView, or the cast throws.
        return NativeAdViewHolder.fromView((CardView) view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 900) {
            return createAdViewHolder(parent);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    private void setupSpanSizeLookup() {
        if (config.layoutManager == null) {
            return;
        }

        final GridLayoutManager.SpanSizeLookup originalLookup = config.layoutManager.getSpanSizeLookup();
        config.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad rows take whatever span the grid's previous lookup gives for that position;
                // every data row spans one column.
                if (isAdPosition(position)) return originalLookup.getSpanSize(position);
                return 1;
            }
        });
    }

    private static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView socialContext;
        TextView body;
        ImageButton volumeButton;
        Button callToAction;
        MediaView media;
        LinearLayout adChoicesContainer;
        LinearLayout container;
        MediaViewVideoRenderer videoRenderer;
        boolean bound;

        public NativeAdViewHolder(View adView, ImageView icon, TextView title, MediaView media,
                                  MediaViewVideoRenderer videoRenderer, TextView socialContext, TextView body, ImageButton volumeButton,
                                  Button callToAction, LinearLayout adChoicesContainer,
                                  LinearLayout container, boolean bound) {

            super(adView);
            this.icon = icon;
            this.title = title;
            this.media = media;
            this.socialContext = socialContext;
            this.body = body;
            this.volumeButton = volumeButton;
            this.callToAction = callToAction;
            this.adChoicesContainer = adChoicesContainer;
            this.container = container;
            this.videoRenderer = videoRenderer;
            this.bound = bound;
        }

        public static NativeAdViewHolder fromView(View adView) {
            LinearLayout container = (LinearLayout) adView.findViewById(R.id.fb_native_ad_container);
            ImageView icon = (ImageView) adView.findViewById(R.id.native_ad_icon);
            ImageButton volumeButton = (ImageButton) adView.findViewById(R.id.native_ad_media_volume_button);
            TextView title = (TextView) adView.findViewById(R.id.native_ad_title);
            MediaView media = (MediaView) adView.findViewById(R.id.native_ad_media);
            TextView socialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            TextView body = (TextView) adView.findViewById(R.id.native_ad_body);

            Button callToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);
            Utils.tintButton(callToAction, ContextCompat.getColorStateList(adView.getContext(), R.color.emerald));
            LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.ad_choices_container);
            // Anonymous renderer whose onCompleted replays the video, so ads loop; any exception
            // from the replay is swallowed.
            MediaViewVideoRenderer videoRenderer = new MediaViewVideoRenderer(adView.getContext()) {
                @Override
                public void setNativeAd(NativeAd nativeAd) {
                    super.setNativeAd(nativeAd);
                }

                @Override
                public boolean shouldAutoplay() {
                    return super.shouldAutoplay();
                }

                @Override
                public void onCompleted() {
                    try {
                        super.onCompleted();
                        this.play(VideoStartReason.AUTO_STARTED);
                    } catch (Exception e) {
                    }
                }
            };
            // Attaches the renderer to the media view; bindAdView later gives this same renderer
            // the ad.
            media.setVideoRenderer(videoRenderer);
            return new NativeAdViewHolder(adView, icon, title, media, videoRenderer, socialContext, body, volumeButton, callToAction, adChoicesContainer,
                    container, false);
        }

        /**
         * Taken from the container view and used for resources, dp conversion and image loading.
         */
        public Context getContext() {
            return container.getContext();
        }
    }

    public static class NativeAdAdapterBuilder {
        private final AdAdapterConfig config;

        private NativeAdAdapterBuilder(AdAdapterConfig config) {
            this.config = config;
        }

        /**
         * Only the wrapped adapter and context are set here; build passes them to the constructor,
         * which reads the ad interval through this context.
         */
        public static NativeAdAdapterBuilder create(RecyclerView.Adapter originalAdapter, Context context) {
            AdAdapterConfig config = new AdAdapterConfig();
            config.adapter = originalAdapter;
            config.context = context;
            return new NativeAdAdapterBuilder(config);
        }

        public NativeAdInsertAdapter build() {
            return new NativeAdInsertAdapter(config);
        }
    }

    private static class AdAdapterConfig {
        RecyclerView.Adapter adapter;
        GridLayoutManager layoutManager;
        Context context;
    }

    @Override
    public void onAdsLoaded() {
        // Rebinds every row, so ad slots that bound before an ad was available can now pick one
        // up.
        notifyDataSetChanged();
    }

    @Override
    public void onAdError(AdError adError) {

    }
}

/*
 * Shows one native ad from the Facebook Audience Network SDK as a card. It fills in the text
 * fields and icon, plays media through a video renderer that loops and starts muted, adds a volume
 * toggle and the AdChoices view, then registers the clickable views. When the ad has a cover image
 * URL, Picasso loads it and a blurred copy becomes the card's background. The ad is held only in a
 * field, so an instance created without newInstance has no ad and leaves the card hidden.
 */
package com.lordavex.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewVideoRenderer;
import com.facebook.ads.NativeAd;
import com.facebook.ads.VideoStartReason;
import com.lordavex.R;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAdFragment extends Fragment {


    /**
     * Never stored in the arguments; when it is null, bindViews returns before the card is made
     * visible.
     */
    private NativeAd nativeAd;
    private ImageView backgroundView;


    public static FacebookNativeAdFragment newInstance(NativeAd nativeAd) {

        FacebookNativeAdFragment fragmentFirst = new FacebookNativeAdFragment();
        fragmentFirst.setRetainInstance(false);
        fragmentFirst.nativeAd = nativeAd;
        return fragmentFirst;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_native_ad, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        CardView facebookNativeAd=(CardView) view.findViewById(R.id.post_fb_native_ad_container);
        ImageView icon = (ImageView) view.findViewById(R.id.post_native_ad_icon);
        TextView title = (TextView) view.findViewById(R.id.post_native_ad_title);
        TextView subtitle = (TextView) view.findViewById(R.id.post_native_ad_subtitle);
        MediaView media = (MediaView) view.findViewById(R.id.post_native_ad_media);
        TextView socialContext = (TextView) view.findViewById(R.id.post_native_ad_social_context);
        TextView body = (TextView) view.findViewById(R.id.post_native_ad_body);
        final ImageButton volumeButton= (ImageButton) view.findViewById(R.id.post_native_ad_media_volume_button);

        final Button cta = (Button) view.findViewById(R.id.post_native_ad_call_to_action);
        Utils.tintButton(cta, ContextCompat.getColorStateList(view.getContext(), R.color.emerald));
        LinearLayout adChoicesContainer = (LinearLayout) view.findViewById(R.id.post_ad_choices_container);
        // onCompleted starts playback again, so the video loops; any exception from either call is
        // ignored.
        final MediaViewVideoRenderer videoRenderer = new MediaViewVideoRenderer(view.getContext()) {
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

        media.setVideoRenderer(videoRenderer);
        // backgroundView is assigned only in this branch, which is the only one that starts the
        // load whose callback uses it.
        if (nativeAd != null && nativeAd.getAdCoverImage() != null && nativeAd.getAdCoverImage().getUrl() != null) {
            backgroundView = (ImageView) view.findViewById(R.id.post_fb_native_background);
            Picasso.with(getContext())
                    .load(nativeAd.getAdCoverImage().getUrl())
                    .into(imageLoadCallback);
        }

        if (nativeAd == null) {
            return;
        }
        facebookNativeAd.setVisibility(View.VISIBLE);
        title.setText(nativeAd.getAdTitle());
        subtitle.setText(nativeAd.getAdSubtitle());
        socialContext.setText(nativeAd.getAdSocialContext());
        // A null social context or body hides its view instead of showing an empty line.
        socialContext.setVisibility(nativeAd.getAdSocialContext() == null ? View.GONE : View.VISIBLE);
        body.setText(nativeAd.getAdBody());
        body.setVisibility(nativeAd.getAdBody() == null ? View.GONE : View.VISIBLE);
        cta.setText(nativeAd.getAdCallToAction());
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);
        media.setNativeAd(nativeAd);
        // The button becomes visible only after every renderer step below succeeds; if one throws,
        // it stays hidden.
        volumeButton.setVisibility(View.GONE);
        try {
            //VideoRenderer
            videoRenderer.setNativeAd(nativeAd);
            // Playback starts muted, and the icon set next matches that state.
            videoRenderer.setVolume(0f);
            volumeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_off));
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an exact 0 counts as muted; any other volume is set to 0 by the next
                    // tap.
                    if(videoRenderer.getVolume() ==0.0f){
                        videoRenderer.setVolume(1.0f);
                        volumeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_on));
                    }else{
                        videoRenderer.setVolume(0.0f);
                        volumeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_off));
                    }
                }
            });
            volumeButton.setVisibility(View.VISIBLE);
            videoRenderer.play(VideoStartReason.AUTO_STARTED);
            // The renderer and button are handed to the shared Scorp instance.
            Scorp.getInstance().setNativeAdVideoPlayer(videoRenderer,volumeButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);

        // Clearing first ensures the container holds one AdChoices view even if this runs again.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView);

        List<View> clickableViews = new ArrayList<View>();

        // The call-to-action button is always clickable. The whole card becomes clickable only
        // when the welcome settings set native_ads_background_click to 1. An exception anywhere in
        // that lookup leaves only the button clickable.
        clickableViews.add(cta);

        try {
            if (Scorp.getInstance().getWelcomeResponse(getContext()).settings.extra_options.ads.native_ads_background_click == 1) {
                clickableViews.add(facebookNativeAd);
            }
        } catch (Exception e) {

        }
        nativeAd.registerViewForInteraction(facebookNativeAd, clickableViews);
    }


    private Target imageLoadCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The load can finish after the fragment is detached. The check avoids blurring and
            // setting the image without a context; the blur radius is 3.
            if (isAdded()) {
                Bitmap blurred = Utils.getInstance().blurBitmap(getContext(), bitmap, 3f);
                backgroundView.setImageBitmap(blurred);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    @Override
    public void onDestroy() {
        // Cancelling the request here stops the callback from running for a destroyed fragment.
        Picasso.with(getContext()).cancelRequest(imageLoadCallback);
        super.onDestroy();
    }
}

/*
 * Shows one sound category: a header with its name, an optional description, a cover image and
 * optional external-link buttons, above three pages of feed sections. A ScrollableLayout ties the
 * collapse of the header to the scrolling of the current page, which it queries through the pager
 * adapter. The category arrives through newInstance as fields and as an argument, and onCreate
 * restores it from the arguments when the fields are empty. onCreateView binds the views, then
 * builds the pager, then adds the scroll listeners, which need that pager. selectTab and
 * categoryTag only take effect if they are set before the view is created.
 */
package com.lordavex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.ScrollToTopFragment;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.network.responsemodels.SoundCategoryDetail;
import com.lordavex.ui.ScrollPagerAdapter;
import com.lordavex.ui.ScrollablePageFragment;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.noties.scrollable.CanScrollVerticallyDelegate;
import ru.noties.scrollable.OnFlingOverListener;
import ru.noties.scrollable.OnScrollChangedListener;
import ru.noties.scrollable.ScrollableLayout;

public class ExternalSoundFeedFragment extends ScrollToTopFragment {
    private ScrollableLayout scrollableLayout;
    private ScrollPagerAdapter pagerAdapter;
    private Context hostContext;
    private ViewPager viewPager;
    private TextView descriptionView;
    private TextView titleView;
    private ImageView coverView;
    private TabLayout tabLayout;
    private FrameLayout headerLayout;
    /**
     * The tab index used when the pager is built; 0 unless selectTab was called.
     */
    private int selectedTab;
    /**
     * Set by the caller and passed as redirectUrl to the initially selected page, once only.
     */
    public String categoryTag;
    /**
     * Because the instance is retained, this stays true across configuration changes, so the
     * redirect is not applied again when the view is rebuilt.
     */
    private Boolean initialized=false;

    /**
     * Maps 0, 1 and 2 to themselves and every other value to 0, so the index stays within the
     * three pages. For example, 5 gives 0 and -1 gives 0.
     */
    private int tabIndexFor(int sort_type) {
        switch (sort_type) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return 0;
    }

    private SoundCategoryDetail categoryDetail;

    private void bindViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.fragmentContainer);
        descriptionView = (TextView) view.findViewById(R.id.txDescription);
        titleView = (TextView) view.findViewById(R.id.txTitle);
        coverView = (ImageView) view.findViewById(R.id.imgCover);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        headerLayout = (FrameLayout) view.findViewById(R.id.header);
        scrollableLayout = (ScrollableLayout) view.findViewById(R.id.scrollable_layout);

        // Dragging on the tab strip scrolls the whole layout.
        scrollableLayout.setDraggableView(tabLayout);
        titleView.setText(categoryDetail.name);
        // The description view is made visible only for a non-empty description; otherwise it
        // keeps the visibility set in the layout.
        if (categoryDetail.description != null && !categoryDetail.description.isEmpty()) {
            descriptionView.setText(categoryDetail.description);
            descriptionView.setVisibility(View.VISIBLE);
        }


        Picasso.with(getContext())
                .load(categoryDetail.photo)
                .placeholder(R.drawable.ic_sound_placeholder)
                .into(coverView);
        // Each button is shown only when its link is non-empty. The codes 0 and 1 passed below
        // pick the link in openExternalLink.
        if (categoryDetail.external_links != null) {
            if (categoryDetail.external_links.spotify != null && !categoryDetail.external_links.spotify.isEmpty()) {
                //Enable button and set click listener
                view.findViewById(R.id.btnSpotify).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openExternalLink(0);
                    }
                });
                view.findViewById(R.id.btnSpotify).setVisibility(View.VISIBLE);
            }

            if (categoryDetail.external_links.youtube != null && !categoryDetail.external_links.youtube.isEmpty()) {
                //Enable button and set click listener
                view.findViewById(R.id.btnYoutube).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openExternalLink(1);
                    }
                });
                view.findViewById(R.id.btnYoutube).setVisibility(View.VISIBLE);
            }

        }

    }

    private void openExternalLink(int type) {
        // An empty description is sent as null, so the web view activity never receives an empty
        // subtitle.
        String description = categoryDetail.description != null && !categoryDetail.description.isEmpty() ? categoryDetail.description : null;
        Intent externalLinkIntent = new Intent(getContext(), GenericWebViewActivity.class);
        externalLinkIntent.putExtra("title", categoryDetail.name);
        externalLinkIntent.putExtra("subtitle", description);
        // Type 1 opens the youtube link; any other value opens the spotify link.
        externalLinkIntent.putExtra("url", type == 1 ? categoryDetail.external_links.youtube : categoryDetail.external_links.spotify);
        startActivity(externalLinkIntent);
    }
    /**
     * The category and context are kept in plain fields; the category is also kept in the
     * arguments, so a fragment restored after process death has it. category must be non-null
     * because its id is read here.
     */
    public static ExternalSoundFeedFragment newInstance(SoundCategoryDetail category, Context context) {

        ExternalSoundFeedFragment soundFeedFragment = new ExternalSoundFeedFragment();
        soundFeedFragment.hostContext = context;
        soundFeedFragment.categoryDetail = category;
        soundFeedFragment.categoryId = category.id;
        Bundle args = new Bundle();
        args.putParcelable("categoryDetail", category);
        soundFeedFragment.setArguments(args);
        return soundFeedFragment;
    }



    /**
     * Stores the mapped index only. It is read just in setupTabs, so a call after the view exists
     * takes effect only when the view is next created.
     */
    public void selectTab(int tab) {
        LogManager.getInstance().logCrash(getLogTag(), "SET_SELECTED_TAB", getContext());
        selectedTab = tabIndexFor(tab);
    }

    private int categoryId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so categoryDetail, hostContext and the flags survive configuration changes.
        setRetainInstance(true);
        // The fields are empty only when the fragment was created without newInstance, for example
        // when the system restores it. The arguments then supply the category and its id.
        if (categoryDetail == null && getArguments() != null) {
            categoryDetail = getArguments().getParcelable("categoryDetail");
            categoryId = categoryDetail.id;
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_externalsound_feed, null);

        bindViews(view);
        // setupTabs must come first: the scroll callbacks below call into pagerAdapter.
        setupTabs();
        setupScrollListeners();
        return view;
    }

    private void setupScrollListeners() {
        // The layout asks whether the current page can still scroll in the given direction, and
        // pagerAdapter.canScrollPage gives the answer.
        scrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                LogManager.getInstance().logDebug("CANSCROLL", String.valueOf(pagerAdapter.canScrollPage(viewPager.getCurrentItem(), direction)));
                return pagerAdapter.canScrollPage(viewPager.getCurrentItem(), direction);
            }
        });

        scrollableLayout.setOnFlingOverListener(new OnFlingOverListener() {
            @Override
            public void onFlingOver(int velocityY, long duration) {
                // Hands the leftover fling velocity and duration to the current page.
                pagerAdapter.getPage(viewPager.getCurrentItem()).onFlingOver(velocityY, duration);
            }
        });

        scrollableLayout.setOnScrollChangedListener(new OnScrollChangedListener() {

            @Override
            public void onScrollChanged(int y, int oldY, int maxY) {
                // The tabs move only after the header is fully scrolled: y=300 with maxY=250 gives
                // 50, and any y up to 250 gives 0. The header moves at half speed through integer
                // division, so y=15 gives 7.
                float tabsTranslationY = 0;
                if (y >= maxY) {
                    tabsTranslationY = y - maxY;
                }
                tabLayout.setTranslationY(tabsTranslationY);
                headerLayout.setTranslationY(y / 2);
            }
        });
    }

    private void setupTabs() {
        // Page order is tab order: hot, trending, new. Each page gets its own numeric value, the
        // same category id and detail, and its title string.
        pagerAdapter = new ScrollPagerAdapter(getChildFragmentManager(), getResources(), new ArrayList<ScrollablePageFragment>() {{
            add(FeedSectionScrollableFragment.newInstance("DENEME", 15, categoryId, categoryDetail, getString(R.string.topic_hot)));
            add(FeedSectionScrollableFragment.newInstance("DENEME", 17, categoryId, categoryDetail, getString(R.string.topic_trending)));
            add(FeedSectionScrollableFragment.newInstance("DENEME", 16, categoryId, categoryDetail, getString(R.string.topic_new)));
        }});
        if(!initialized){
            ((FeedSectionScrollableFragment) pagerAdapter.getPage(selectedTab)).redirectUrl = categoryTag;
            initialized=true;
        }

        // With three pages, a limit of 2 keeps every page alive whichever one is current.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Selecting after setupWithViewPager also moves the pager to that page.
        tabLayout.getTabAt(selectedTab).select();
        // The listener is added after the initial selection, so only later tab changes mute the
        // native ad video.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
               Scorp.getInstance().muteNativeAdVideo(getContext());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    @Override
    public void onScrollToTop() {
        LogManager.getInstance().logCrash(getLogTag(), "SCROLL_TO_TOP", getContext());
        // Scrolling to 0 brings the header fully back into view.
        scrollableLayout.scrollTo(0, 0);
    }



    @Override
    public String getLogTag() {
        return "EXTERNAL_SOUND_FEED_FRAGMENT";
    }
}

/*
 * Shows one topic with a header and three feed tabs. On each resume it records the topic and its
 * last post time in the local topics database, then broadcasts "topic_db_changed". newInstance
 * puts the topic straight into fields, and setRetainInstance keeps the instance and those fields
 * across configuration changes. selectTab and query must be set before the view is built, because
 * setupViewPager reads them there. The selected index picks the tab shown first, and on the first
 * build only, query becomes the title of that tab's feed.
 */
package com.lordavex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.cache.TopicsDatabaseHelper;
import com.lordavex.cache.model.Topic2;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;

import java.util.ArrayList;
import java.util.List;

public class TopicDetailFragment extends BaseFragment {

    public String query;
    private Toolbar topicToolbar;
    private AppBarLayout appBar;
    private ViewPager viewPager;
    private TextView postCountText;
    private TextView titleText;
    private TabLayout tabLayout;
    private Topic topic;
    private int topicId;
    private TopicPagerAdapter pagerAdapter;
    private Context hostContext;
    private int selectedTab;
    /**
     * Set after the first view build, so the title from query is given only once, even when the
     * retained fragment builds its view again.
     */
    private Boolean initialized = false;

    private void bindViews(View root) {
        appBar = (AppBarLayout) root.findViewById(R.id.app_bar);
        topicToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        viewPager = (ViewPager) root.findViewById(R.id.fragmentContainer);

        postCountText = (TextView) root.findViewById(R.id.txPostCount);
        titleText = (TextView) root.findViewById(R.id.txTitle);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
    }

    public static TopicDetailFragment newInstance(Topic topic, Context context) {
        TopicDetailFragment instance = new TopicDetailFragment();
        instance.hostContext = context;
        instance.topic = topic;
        instance.topicId = topic.id;
        return instance;
    }

    /**
     * Maps the id through toTabIndex; it only affects the tab chosen in the next setupViewPager.
     */
    public void selectTab(int tabId) {


        LogManager.getInstance().logCrash(getLogTag(), "SET_SELECTED_TAB", getContext());


        selectedTab = toTabIndex(tabId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure while saving the topic or sending the broadcast is ignored, so resuming
        // continues.
        try {
            if (topic != null) {
                TopicsDatabaseHelper databaseHelper = new TopicsDatabaseHelper(getContext());
                // The last post time is stored as text.
                Topic2 topic2 = new Topic2(topic.id, "" + topic.last_post_added);
                databaseHelper.saveTopic(topic2);
                broadcastDbChanged();
            }
        } catch (Exception ignored) {
        }
    }

    private void broadcastDbChanged() {

        LogManager.getInstance().logCrash(getLogTag(), "BROADCAST_DB_CHANGED", getContext());

        Intent intent = new Intent("topic_db_changed");

        getContext().sendBroadcast(intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());


        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_topic_detail, null);
        bindViews(root);
        setupToolbar();
        setupViewPager();

        return root;
    }

    private void setupViewPager() {
        pagerAdapter = new TopicPagerAdapter(getChildFragmentManager());
        // Pages go in hot, trending, new order, so indexes 0, 1 and 2 match the values toTabIndex
        // returns.
        pagerAdapter.addPage(FeedSectionFragment.newInstance("DENEME", 11, topicId, topic, topicToolbar), getString(R.string.topic_hot));
        pagerAdapter.addPage(FeedSectionFragment.newInstance("DENEME", 18, topicId, topic, topicToolbar), getString(R.string.topic_trending));
        pagerAdapter.addPage(FeedSectionFragment.newInstance("DENEME", 12, topicId, topic, topicToolbar), getString(R.string.topic_new));


        if (!initialized) {
            // The page at selectedTab gets the title before the pager is attached, so the feed
            // shown first carries query.
            FeedSectionFragment fragment = (FeedSectionFragment) pagerAdapter.getItem(selectedTab);
            fragment.title = query;
            initialized = true;

        }

        // A limit of 2 with three pages keeps every page alive whichever one is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // selectedTab is always 0 to 2, from toTabIndex or its default 0, so a tab exists at that
        // index.
        TabLayout.Tab currentTab = tabLayout.getTabAt(selectedTab);
        currentTab.select();


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab switch mutes native ad video.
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

    private void setupToolbar() {
        LogManager.getInstance().logCrash(getLogTag(), "INIT_TOOL_BAR", getContext());
        // Without a topic, the toolbar title and post count are left empty and the title text is
        // not set.
        if (topic != null) {
            topicToolbar.setTitle("");
            ((AppCompatActivity) getActivity()).setSupportActionBar(topicToolbar);
            postCountText.setText(topic.post_count + " " + getResources().getString(R.string.sharing));
            topicToolbar.setTitle("");
            titleText.setText(topic.title);
        } else {
            topicToolbar.setTitle("");
            postCountText.setText("");


        }
    }

    /**
     * Ids 0, 1 and 2 keep their value and anything else falls back to 0, so 5 selects the first
     * tab.
     */
    private int toTabIndex(int topicType) {
        switch (topicType) {
            case 0:
                return 0;   // por
            case 1:
                return 1;//tre
            case 2:
                return 2;//new
            default:
                return 0;//por
        }
    }

    @Override
    public String getLogTag() {
        return "TOPIC_DETAIL_FRAGMENT";
    }


    /**
     * Keeps fragments and titles in two lists filled together by addPage, so the same index gives
     * a page and its tab title. getItem returns the stored instance instead of creating one.
     */
    class TopicPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TopicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}

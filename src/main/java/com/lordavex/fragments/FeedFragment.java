/*
 * Hosts the main feed as swipeable tabs under a toolbar, with one FeedSectionFragment per tab.
 * onCreateView binds the views, installs the toolbar as the activity's action bar and builds tabs
 * from the feed settings in the welcome response. Only ids 0, 1 and 2 are kept, and a single
 * following tab is the fallback when none match. FeedPagerAdapter keeps each tab's fragment, title
 * and id in step, and setSelection maps a tab id to its position, storing the id when called
 * before the view exists. The options menu is rebuilt whenever the fragment becomes visible to the
 * user.
 */
package com.lordavex.fragments;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends BaseFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AppBarLayout appBar;
    private Toolbar feedToolbar;
    private SearchFragment searchFragment;

    /**
     * Title that setSelection hands to the fragment of the first tab it selects.
     */
    public String tabName;
    public int toolbarHeight;
    public FeedPagerAdapter pagerAdapter;

    /**
     * Set once the first successful setSelection has passed tabName to its tab's fragment; later
     * selections only switch tabs.
     */
    private Boolean tabsInitialized = false;
    /**
     * Tab id requested before the tab layout existed; -1 means no request is waiting.
     */
    private int pendingSelection = -1;

    private WelcomeResponse welcomeResponse;

    private void bindViews(View view) {
        appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        feedToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.fragmentContainer);
        // The tag reads as idle before any scroll happens.
        viewPager.setTag(ViewPager.SCROLL_STATE_IDLE);

        // The pager's tag holds its current scroll state
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout){
            @Override
            public void onPageScrollStateChanged(final int state) {
                viewPager.setTag(state);
            }
        });

        // Keeps up to three pages on each side of the current one alive, instead of the default of
        // one.
        viewPager.setOffscreenPageLimit(3);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, null);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        bindViews(view);
        initToolbar();
        welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());
        // Runs after initToolbar because every section fragment is given feedToolbar.
        initTabs(welcomeResponse);
        return view;
    }

    private void initToolbar() {
        LogManager.getInstance().logCrash(getLogTag(), "INIT_TOOL_BAR", getContext());
        ((AppCompatActivity) getActivity()).setSupportActionBar(feedToolbar);
        feedToolbar.setTitle(null);
        // The logo takes the title's place, and the action bar's title display is turned off as
        // well.
        feedToolbar.setLogo(R.drawable.ic_scorp_logo);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);


        toolbarHeight = appBar.getHeight();
    }

    private void initTabs(WelcomeResponse response) {
        LogManager.getInstance().logCrash(getLogTag(), "INIT_TAB_LAYOUT", getContext());
        List<FeedTab> tabs = new ArrayList<>();
        // Settings are walked in their given order, so tab order follows the settings, and any id
        // other than 0, 1 or 2 is dropped. Example: settings with ids 2, 5, 0 give two tabs, 2
        // then 0.
        for (WelcomeResponse.FeedSetting setting : Scorp.getInstance().getFeedSettings(getContext(), response)) {
            if (setting.id == 0 ||
                    setting.id == 1 ||
                    setting.id == 2) {
                FeedTab tab = new FeedTab();
                tab.tabId = setting.id;
                tab.tabName = setting.name;
                tab.fragment = FeedSectionFragment.newInstance(tab.tabName, tab.tabId , feedToolbar);
                tabs.add(tab);
            }
        }

        // With no matching setting the feed still gets one tab, id 1, labelled with the
        // following-tab string.
        if (tabs.size() == 0) {
            FeedTab tab = new FeedTab();
            tab.tabId = 1;
            tab.tabName = getString(R.string.feed_following_tab);
            tab.fragment = FeedSectionFragment.newInstance(tab.tabName, tab.tabId, feedToolbar);
            tabs.add(tab);
        }
        pagerAdapter = new FeedPagerAdapter(getChildFragmentManager());

        // Swiping is enabled on every section, and each tab is registered with its title and id in
        // list order, so pager positions match the tab list.
        for (FeedTab tab : tabs) {
            ((FeedSectionFragment)tab.fragment).setSwipeDisabled(false);
            pagerAdapter.addTab(tab.fragment, tab.tabName, tab.tabId);
        }

        viewPager.setAdapter(pagerAdapter);

        // The tabs and their labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Applies a selection requested before the view existed; pendingSelection is never reset,
        // so a recreated view applies it again. setSelection hands tabName to the tab once and
        // ignores an id that no built tab has.
        if (pendingSelection != -1) {
            setSelection(pendingSelection);
        }

        // Each tab selection mutes native ad video.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for this fragment to receive onPrepareOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PREPARE_OPTIONS_MENU", getContext());
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and rebuilt on each call. The Facebook friends and search items are
        // then removed, and the rest of that menu stays.
        menu.clear();

        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_feed_with_discover, menu);
            menu.removeItem(R.id.action_facebook_friends);
            menu.removeItem(R.id.action_search);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_OPTIONS_ITEM_SELECTED", getContext());
        // Casts the context to MainActivity, which shows the chosen screen; the search screen is
        // opened with the label Newsfeed.
        if (item.getItemId() == R.id.action_search) {
            searchFragment = SearchFragment.newInstance("Newsfeed");
            ((MainActivity) getContext()).showFragment(searchFragment, true);
        } else if (item.getItemId() == R.id.action_facebook_friends) {
            final FacebookFriendsFragment dialog = FacebookFriendsFragment.newInstance(false);
            ((MainActivity) getContext()).showFragment(dialog, true);
        }
        // Returns the base result even when this method handled the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, both the support and the framework menus are invalidated, so
        // onPrepareOptionsMenu runs again.
        if (isVisibleToUser) {
            getActivity().supportInvalidateOptionsMenu();
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setSelection(int tabId) {
        LogManager.getInstance().logCrash(getLogTag(), "SET_SELECTION", getContext());
        // A null tabLayout means the view has not been created yet, so the id is stored for
        // initTabs to apply.
        if (this.tabLayout != null) {
            // Example: tabs built with ids 2 and 0 give position 1 for id 0, while an id with no
            // tab gives -1 and nothing happens.
            int position = pagerAdapter.getPositionForId(tabId);
            if (position != -1) {
                // Only the first successful call passes tabName to the selected fragment's title.
                if (!this.tabsInitialized) {
                    FeedSectionFragment fragment = (FeedSectionFragment) pagerAdapter.getItem(position);
                    fragment.title = this.tabName;
                    this.tabsInitialized = true;
                }
                TabLayout.Tab tab = this.tabLayout.getTabAt(position);
                tab.select();
            }
        } else{
            this.pendingSelection = tabId;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getLogTag() { return "FEED_FRAGMENT"; }

    /**
     * Three parallel lists are filled together by addTab, so one index gives a tab's fragment,
     * title and id. getItem returns these prebuilt fragments rather than creating new ones.
     */
    public class FeedPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> tabIds = new ArrayList<>();

        public FeedPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addTab(Fragment fragment, String title, int tabId) {
            fragments.add(fragment);
            titles.add(title);
            tabIds.add(tabId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public int getPositionForId(int tabId) {
            for (int i = 0; i < tabIds.size(); i++) {
                // The Integer from the list is unboxed for the comparison, so ids are compared by
                // value. The lookup reads the fragment's pagerAdapter field, which initTabs sets
                // to this adapter before adding any tab.
                if (FeedFragment.this.pagerAdapter.tabIds.get(i) == tabId) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * Holds one tab's id, name and section fragment while initTabs builds the tab list.
     */
    public class FeedTab {
        String tabName;
        int tabId;
        Fragment fragment;
    }


}

/*
 * Runs a two-tab search screen, people first and headlines second, with each tab a
 * SearchSectionFragment page in a ViewPager under a toolbar SearchView. Typed text, submits and
 * page changes all go through search. search skips repeats, resets both pages to their intro for
 * texts of two characters or fewer, and otherwise schedules performSearch 500 ms later on a shared
 * Handler. performSearch calls the user or topic API for the selected tab, and the success
 * callbacks fill the matching page only if that tab is still selected. lastQuery and
 * lastTabPosition are the shared state that decides when a search repeats.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.SuggestedUserAdapter;
import com.lordavex.adapters.TopicAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SearchTopicResponse;
import com.lordavex.network.responsemodels.SearchUserResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ScorpApi.TopicSearchListener, ScorpApi.UserSearchListener {

    private AppBarLayout appBar;
    private Toolbar searchToolbar;
    public int appBarHeight;
    private TabLayout tabLayout;
    /**
     * This field is separate from the typed text: search and performSearch take a parameter with
     * the same name that shadows it, so only this.query reads this field.
     */
    public String query;
    private SearchPagerAdapter pagerAdapter;
    private View fragmentView;
    private ViewPager viewPager;
    private SearchSectionFragment peopleFragment;
    private SearchSectionFragment topicFragment;
    private SearchView searchView;
    /**
     * The Handler is created on the first search and then reused. searchRunnable holds the one
     * pending debounced search, and every new search call cancels it.
     */
    private Handler searchHandler;
    private Runnable searchRunnable;
    /**
     * Holds the last text that was either reset to the intro or actually sent. Together with
     * lastTabPosition it lets search drop a call that would repeat the same text on the same tab.
     * lastTabPosition changes only when a sent text differs from lastQuery, or when a success
     * callback for a tab that is no longer selected sets it to -1.
     */
    String lastQuery = "";
    int lastTabPosition = 0;

    private void bindViews(View view) {
        appBar = view.findViewById(R.id.app_bar);
        searchToolbar = view.findViewById(R.id.toolbar);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.fragmentContainer);
        // There are only two pages, so a limit of 3 keeps both section fragments alive. Their
        // views stay bound while the other tab is shown, so showIntro and showLoading can still
        // reach them.
        viewPager.setOffscreenPageLimit(3);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_search, null);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        // Order matters here: views must be bound before the toolbar and pager use them, and the
        // section fragments must exist before setupViewPager adds them as pages.
        bindViews(fragmentView);
        setupToolbar();
        createSearchFragments();
        setupViewPager();
        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The activity's bottom navigation and floating button stay hidden while this screen is
        // resumed, and onPause brings them back.
        setMainViewsHidden(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setMainViewsHidden(false);
    }

    private void setupViewPager() {
        viewPager.setAdapter(null);
        // The adapter is built on the child fragment manager, so this fragment owns the two
        // section pages.
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());
        // The order of addPage calls fixes the tab indices: 0 is people and 1 is headlines.
        // performSearch and both success callbacks compare against these indices through
        // getSelectedTabPosition.
        pagerAdapter.addPage(peopleFragment, getResources().getString(R.string.search_people));
        pagerAdapter.addPage(topicFragment, getResources().getString(R.string.search_headline));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // onPageSelected re-sends the last text for the newly shown tab.
        viewPager.addOnPageChangeListener(this);
    }

    private void createSearchFragments() {
        peopleFragment = SearchSectionFragment.newInstance(SearchSectionFragment.SearchType.TYPE_USER);
        topicFragment = SearchSectionFragment.newInstance(SearchSectionFragment.SearchType.TYPE_TOPIC);

    }

    /**
     * fragments and titles are parallel lists filled by addPage, so one position indexes both.
     * Pages must be added before the adapter is set on the pager, because getCount reads the list
     * size.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SearchPagerAdapter(FragmentManager manager) {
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

        public void addPage(Fragment fragment, String pageTitle) {
            fragments.add(fragment);
            titles.add(pageTitle);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }


     /**
      * The query is kept only in this field and is sent as the first argument of every logSearch
      * call.
      */
     public static SearchFragment newInstance(String query) {
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.query = query;
        return searchFragment;
    }


    @Override
    public String getLogTag() {
        return "SEARCH_FRAGMENT";
    }


    /**
     * Installs the search toolbar as the activity's action bar, which is where onCreateOptionsMenu
     * puts the search item. The casts assume the host is an AppCompatActivity.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(searchToolbar);
        searchToolbar.setTitle(null);
        searchToolbar.setLogo(R.drawable.ic_scorp_logo);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        appBarHeight = appBar.getHeight();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the SearchView is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_OPTIONS_MENU", getContext());
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search_bar);
        // searchView is reset first, so a menu without the search item leaves it null instead of
        // holding a view from an earlier menu.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            // A max width of Integer.MAX_VALUE leaves SearchView without a width cap, so it can fill the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            setupSearchView();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Acts only when the host is a MainActivity. Hiding happens at once, while showing is posted
     * to a new Handler and runs 200 ms later.
     */
    public void setMainViewsHidden(boolean isShouldHide) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (!isShouldHide) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.bottomNavigation.setVisibility(View.VISIBLE);
                        activity.floatingButtonContainer.setVisibility(View.VISIBLE);

                    }
                }, 200);
            } else {
                activity.bottomNavigation.setVisibility(View.GONE);
                activity.floatingButtonContainer.setVisibility(View.GONE);

            }
        }

    }





    private void setupSearchView() {
        LogManager.getInstance().logCrash(getLogTag(), "SET_SEARCH_VIEW", getContext());
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogManager.getInstance().logDebug("FOCUS_CHANGE", String.valueOf(hasFocus));

            }
        });

        // Opens the search field already expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search field leaves the screen through the activity's back handling.
                // Returning false keeps the SearchView's own close behaviour.
                if (getContext() != null)
                    ((AppCompatActivity) getContext()).onBackPressed();
                return false;
            }
        });

        // Submitted and typed text both go through search. A submit that comes after the debounced
        // search for the same text has run is dropped as a repeat. A submit that comes before it
        // starts the 500 ms wait again.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {


                search(newText);
                return false;

            }
        });


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PAGE_SCROLLED", getContext());
    }

    @Override
    public void onPageSelected(int position) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PAGE_SELECTED", getContext());
        // Re-sends lastQuery for the tab now selected. Example: after "cat" is sent on tab 0,
        // moving to tab 1 searches again. Moving back to tab 0 is then skipped, because
        // lastTabPosition still holds 0, and the people page keeps its earlier results.
        search(lastQuery);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_PAGE_SCROLL_STATE_CHANGED", getContext());
    }


    private void search(String query) {
        LogManager.getInstance().logCrash(getLogTag(), "SEARCH", getContext());

        // A call counts as a repeat only when both the text and the tab match the last ones. query
        // must not be null.
        if (query.equals(lastQuery) && lastTabPosition == tabLayout.getSelectedTabPosition())
            return;
        if (searchHandler != null) {
            searchHandler.removeCallbacks(searchRunnable);
        } else {
            searchHandler = new Handler();
        }
        // The pending search is already cancelled above, so a query of 2 characters or fewer also
        // drops a queued longer search. It resets both sections to the intro and records the short
        // query as lastQuery.
        if (query.length() <= 2) {
            peopleFragment.showIntro();
            topicFragment.showIntro();
            lastQuery = query;
            return;
        }
        // Debounce: only send the search once typing pauses
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // lastTabPosition is updated only when the text changes. Re-sending the same text
                // for another tab therefore leaves it at the tab where that text was first sent.
                if (!lastQuery.equals(query))
                    lastTabPosition = tabLayout.getSelectedTabPosition();
                // lastQuery is set only when the search actually fires, so text that is typed and
                // replaced within 500 ms never becomes lastQuery.
                lastQuery = query;
                performSearch(query);
            }
        };
        // Each new call cancels this runnable before it runs. If keystrokes come less than 500 ms
        // apart, only the last text is sent: typing "cats" right after "cat" sends only "cats".
        searchHandler.postDelayed(searchRunnable, 500);


    }


    private void performSearch(String query) {
        LogManager.getInstance().logCrash(getLogTag(), "SEND_SEARCH", getContext());
        // Uses the same three-character minimum as search.
        if (query.length() > 2) {
            LogManager.getInstance().logDebug("SEARCH", query);
            if (tabLayout.getSelectedTabPosition() == 0) {
                AnalyticsHelper.getInstance().logSearch(this.query, query, "people");
                // Order matters: showResults with an empty adapter clears the old rows and shows
                // the list, then showLoading replaces the list with the progress bar until a
                // success callback calls showList.
                if (getContext() != null) {
                    peopleFragment.showResults(new SuggestedUserAdapter(getContext(), new ArrayList<>(), false));
                    peopleFragment.showLoading();
                }
                // The result comes back through UserSearchSucceed, because this fragment is the
                // listener.
                new ScorpApi().searchUsers(getContext(), query, this);
            } else {
                AnalyticsHelper.getInstance().logSearch(this.query, query, "headline");
                if (getContext() != null) {
                    topicFragment.showResults(new TopicAdapter(getContext(), new ArrayList<>()));
                    topicFragment.showLoading();
                    new ScorpApi().searchTopics(getContext(), query, this);
                }
            }

        }
    }

    @Override
    public void UserSearchSucceed(SearchUserResponse searchUserResponse) {
        LogManager.getInstance().logCrash(getLogTag(), "USER_SEARCH_SUCCESSED", getContext());
        if (getContext() == null)
            return;
        // The result is dropped if the user switched tabs while the request was in flight.
        // showList hides the spinner first, and an empty result then switches to the empty-state
        // text.
        if (tabLayout.getSelectedTabPosition() == 0) {
            peopleFragment.showList();
            if (searchUserResponse.users.size() == 0) {
                peopleFragment.showEmptyState();
                return;
            }
            SuggestedUserAdapter adapter = new SuggestedUserAdapter(getContext(), searchUserResponse.users, false);
            peopleFragment.showResults(adapter);
            // The keyboard is hidden only when there are rows to see.
            hideKeyboard();
        } else {
            // Returning to the people tab then searches again.
            lastTabPosition = -1;
        }

    }

    @Override
    public void TopicSearchSucceed(SearchTopicResponse searchTopicResponse) {
        LogManager.getInstance().logCrash(getLogTag(), "TOPIC_SEARCH_SUCCESSED", getContext());
        if (getContext() == null)
            return;
        if (tabLayout.getSelectedTabPosition() == 1) {
            topicFragment.showList();

            if (searchTopicResponse.topics.size() == 0) {
                topicFragment.showEmptyState();
                return;
            }

            TopicAdapter adapter = new TopicAdapter(getContext(), searchTopicResponse.topics);
            topicFragment.showResults(adapter);
            hideKeyboard();
        } else {
            // Returning to the topics tab then searches again.
            lastTabPosition = -1;
        }

    }

    /**
     * Hides the keyboard through the window's soft input mode, and relies on the context being the
     * hosting AppCompatActivity.
     */
    public void hideKeyboard() {
        LogManager.getInstance().logCrash(getLogTag(), "HIDE_KEYBOARD", getContext());
        ((AppCompatActivity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}

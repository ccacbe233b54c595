/*
 * Shows a Facebook connect screen until a Facebook access token exists, then sends that token to
 * the server and, once the server accepts it, fills a tabbed pager with a follow page and an
 * invite page. onCreateView binds the views, prepares the SDK callback manager and the toolbar,
 * then branches on hasAccessToken. With a token it goes straight to sendTokenToServer; without one
 * it shows the login layout, whose button starts loginWithFacebook, and a successful login also
 * ends in sendTokenToServer. The signUp flag decides tab order, which pager is used, the toolbar
 * titles and which menu items show. In sign-up mode the Next menu item walks through the pages
 * using the step counter.
 */
package com.lordavex.fragments.interfaces;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.facebook.FacebookInviteAdapter;
import com.lordavex.fragments.FacebookFriendsFragment2;
import com.lordavex.fragments.FacebookInviteFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;
import com.lordavex.views.NotSwipableViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsFragment extends BaseFragment implements ScorpApi.LikerListener{


    private RelativeLayout facebookLayout;
    private ImageView facebookButton;
    private TextView connectWithText;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private MenuItem nextItem;
    private MenuItem addItem;
    private CallbackManager callbackManager;
    private MenuItem passItem;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FacebookFriendsFragment2 followFragment;
    private FacebookInviteFragment inviteFragment;
    private NotSwipableViewPager notSwipableViewPager;
    /**
     * Read in onCreateView, the tab callbacks, the menu and the visibility listener, so it must be
     * set through newInstance or setSignUp before the view is created.
     */
    private boolean signUp;
    private FragmentListAdapter pagerAdapter;
    /**
     * Counts Next presses in sign-up mode. At 0 a press moves from the invite page to the follow
     * page. At 1 it also sends the invite request with the excluded ids, leaves the screen and
     * resets to 0.
     */
    private int step = 0;

    private void bindViews(View view) {
        facebookLayout = (RelativeLayout) view.findViewById(R.id.lytFacebook);
        facebookButton = (ImageView) view.findViewById(R.id.btnFacebook);
        connectWithText = (TextView) view.findViewById(R.id.txConnectWith);
        notSwipableViewPager = (NotSwipableViewPager) view.findViewById(R.id.fragmentContainerNotSwipable);
        appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Starts hidden; showFacebookLogin, a login error or cancel, or a server failure make it
        // visible again.
        facebookLayout.setVisibility(View.GONE);


        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Outside sign-up, tab 0 is the follow page and tab 1 is the invite page, so Add
                // shows only on tab 1 and only if the invite page says adding is possible. In
                // sign-up the tab only sets the toolbar title, with position 0 being the invite
                // page.
                if (!signUp) {
                    if (tab.getPosition() == 0) {
                        addItem.setVisible(false);
                    } else {
                        addItem.setVisible(inviteFragment.isAddAvailable());
                    }
                } else {
                    toolbar.setTitle(tab.getPosition() == 0 ? R.string.toolbar_title_fb_friends_signup_invite : R.string.toolbar_title_fb_friends_signup_follow);
                }
                Utils.getInstance().hideKeyboard(FacebookFriendsFragment.this);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager = (ViewPager) view.findViewById(R.id.fragmentContainer);
        // With only two pages, a limit of 2 keeps both alive, so switching tabs does not recreate
        // the follow or invite page.
        viewPager.setOffscreenPageLimit(2);


    }

    public static FacebookFriendsFragment newInstance(boolean signUp) {
        FacebookFriendsFragment fragment = new FacebookFriendsFragment();
        fragment.signUp = signUp;
        return fragment;
    }

    public void setSignUp(boolean signUp) {
        this.signUp = signUp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_friends, null);
        bindViews(view);
        // Must run before the token check because it attaches the login button listener and
        // creates the callbackManager that loginWithFacebook and onActivityResult use.
        initFacebook();

        setupToolbar();

        if (hasAccessToken()) {
            sendTokenToServer();
        } else {
            showFacebookLogin();
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The bottom navigation is hidden only while this screen is resumed inside MainActivity;
        // onPause shows it again.
        if (getContext() instanceof MainActivity) {
            MainActivity activity = ((MainActivity) getContext());
            activity.bottomNavigation.setVisibility(View.GONE);
        }
    }

    @Override
    public String getLogTag() {
        return "FACEBOOK_FRIENDS_FRAGMENT";
    }

    private void initFacebook() {
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebook();
            }
        });
        // The SDK is initialised before the CallbackManager is created and before any login
        // starts.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() instanceof MainActivity) {
            MainActivity activity = ((MainActivity) getContext());
            activity.bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    private void loginWithFacebook() {
        facebookLayout.setVisibility(View.GONE);
        // The callback is registered after the login is started, but the result only comes back
        // later through onActivityResult, which forwards it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                onLoginSuccess((LoginResult) o);
            }

            public void onLoginSuccess(LoginResult loginResult) {
                sendTokenToServer();
            }

            @Override
            public void onError(FacebookException e) {
                // On an error or a cancel the connect layout comes back so the user can try again,
                // and any spinner is cleared.
                facebookLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                facebookLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Posts the current token as fb_token while the progress bar shows. Success builds the pager.
     * Failure hides the progress bar, shows the connect layout and logs out of Facebook, so
     * hasAccessToken is false on the next try. An exception while building the request, such as
     * when there is no current token, is only printed.
     */
    private void sendTokenToServer() {
        try {

            progressBar.setVisibility(View.VISIBLE);
            JSONObject param = new JSONObject();
            String accessToken = AccessToken.getCurrentAccessToken().getToken();
            param.put("fb_token", accessToken);
            new ScorpApi().connectFacebook(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    setupViewPager();
                }

                @Override
                public void GenericResponseFailed() {
                    progressBar.setVisibility(View.GONE);
                    facebookLayout.setVisibility(View.VISIBLE);
                    try {
                        LoginManager.getInstance().logOut();
                    } catch (Exception ex) {

                    }
                }
            }, param);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setupViewPager() {
        // Skipped when the fragment has no context, because the server reply can arrive after the
        // fragment is detached and resources would then be unavailable.
        if (getContext() != null) {

            // Sign-up uses the non-swipable pager with the tab strip hidden, invite first and
            // follow second, so pages change only through Next. Otherwise the swipable pager with
            // visible tabs puts follow first and invite second.
            if (signUp) {
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                notSwipableViewPager.setVisibility(View.VISIBLE);
                pagerAdapter = new FragmentListAdapter(getChildFragmentManager());
                followFragment = FacebookFriendsFragment2.newInstance(signUp);
                inviteFragment = FacebookInviteFragment.newInstance(tabVisibilityListener);
                pagerAdapter.addPage(inviteFragment, getResources().getString(R.string.profile_invite));
                pagerAdapter.addPage(followFragment, getContext().getResources().getString(R.string.profile_btn_follow));
                notSwipableViewPager.setAdapter(pagerAdapter);
                // The hidden tab strip is still linked to the pager so that page changes select
                // tabs and fire the title-updating tab listener.
                tabLayout.setupWithViewPager(notSwipableViewPager);
                progressBar.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                followFragment = FacebookFriendsFragment2.newInstance(signUp);
                inviteFragment = FacebookInviteFragment.newInstance(tabVisibilityListener);
                pagerAdapter = new FragmentListAdapter(getChildFragmentManager());
                pagerAdapter.addPage(followFragment, getContext().getResources().getString(R.string.profile_btn_follow));
                pagerAdapter.addPage(inviteFragment, getResources().getString(R.string.profile_invite));
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setupToolbar() {
        toolbar.setTitle(signUp ? R.string.toolbar_title_fb_friends_signup_invite : R.string.toolbar_title_fb_friends);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Needed so that onCreateOptionsMenu runs and fills nextItem, addItem and passItem, which
        // the tab and visibility callbacks use.
        setHasOptionsMenu(true);
    }

    /**
     * Passed to every invite page. Add visibility is applied only outside sign-up and only while
     * tab 1, the invite page there, is selected. Next is made visible only in sign-up.
     */
    TabVisibilityListener tabVisibilityListener = new TabVisibilityListener() {
        @Override
        public void onAddVisibilityChanged(boolean visible) {
            if (!signUp && tabLayout.getSelectedTabPosition() == 1) {
                addItem.setVisible(visible);
            }

        }

        @Override
        public void onNextAvailable() {
            if (signUp) {
                nextItem.setVisible(true);
            }
        }
    };

    private boolean hasAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // True only when a current token exists and carries a non-null token string.
        return accessToken != null && accessToken.getToken() != null;
    }


    private void showFacebookLogin() {
        // The tab strip stays hidden while the connect prompt shows, because no pages exist yet.
        tabLayout.setVisibility(View.GONE);
        facebookLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Crashlytics.log(Log.ERROR, "FBFRIENDS", "On Activity Result " + requestCode);

        // Request code used by the Facebook login flow
        if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_facebook_friends, menu);
        nextItem = menu.findItem(R.id.action_next);
        addItem = menu.findItem(R.id.action_add);
        passItem = menu.findItem(R.id.action_pass);
        // Pass shows only in sign-up when no token exists. Selecting it falls to the last branch
        // of onOptionsItemSelected and leaves the screen.
        if (!hasAccessToken() && signUp) {
            passItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Next is shown only in sign-up, where the non-swipable pager is in use. Add invites the
        // selected friends. Every other item, Pass among them, leaves the screen: to home or
        // friends when the welcome response has content-group choices, otherwise to content group
        // selection.
        if (item.getItemId() == R.id.action_next) {
            if (step == 0) {
                goToNextPage();
                step = step + 1;
            } else if (step == 1) {
                JSONObject params = new JSONObject();
                String fb_token = AccessToken.getCurrentAccessToken().getToken();
                // The ids come from the static excludedIds list of the invite adapter and go out
                // as exclude_ids together with the current token.
                JSONArray jsonArray = new JSONArray(FacebookInviteAdapter.excludedIds);
                try {
                    params.put("fb_token", fb_token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    params.put("exclude_ids", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("REQUESTTT", jsonArray.toString());
                // No listener is passed, so the invite result is not handled here. The screen
                // moves on at once, and since the pager is now on page 1, goToNextPage leaves the
                // screen.
                new ScorpApi().initFacebookInvite(getContext(), null, params);
                goToNextPage();
                step = 0;
            }

        } else if (item.getItemId() == R.id.action_add) {
            inviteFragment.inviteSelectedFriends();
        } else {
            if (hasChoices()) {
                Navigator.getInstance().openHomeOrFriends(getActivity(), false);
            } else {
                Navigator.getInstance().openContentGroup(getContext());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToNextPage() {
        // From page 0 it moves to page 1 and triggers inviteSelectedFriends. From page 1 it leaves
        // the screen by the same hasChoices rule as onOptionsItemSelected.
        if (notSwipableViewPager.getCurrentItem() == 0) {
            notSwipableViewPager.setCurrentItem(1);
            if (inviteFragment != null) {
                inviteFragment.inviteSelectedFriends();
            }

            Utils.getInstance().hideKeyboard(this);
        } else {
            if(hasChoices()) {
                Navigator.getInstance().openHomeOrFriends(getActivity(), false);
            } else {
                Navigator.getInstance().openContentGroup(getContext());
            }
        }
    }

    @Override
    public void onLikersLoaded(LikersResponse response) {
        onLikersReceived();
    }


    private void onLikersReceived() {
    }

    @Override
    public void onLikersFailed() {

    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position. addPage appends
     * to both so the indexes stay aligned. All pages are added before setAdapter, because getCount
     * just reads the list size.
     */
    class FragmentListAdapter extends FragmentPagerAdapter {
        private final List<Fragment> pageFragments = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();

        public FragmentListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return this.pageFragments.get(position);
        }

        @Override
        public int getCount() {
            return this.pageFragments.size();
        }

        public void addPage(Fragment fragment, String title) {
            this.pageFragments.add(fragment);
            this.pageTitles.add(title);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.pageTitles.get(position);
        }

    }

    /**
     * True only when a welcome response exists and its cg_choices is non-null; the response is
     * fetched twice.
     */
    private boolean hasChoices(){
        return  Scorp.getInstance().getWelcomeResponse(getContext()) != null && Scorp.getInstance().getWelcomeResponse(getContext()).cg_choices != null;
    }

    /**
     * The invite page uses this to tell the host when Next may show and when Add should show or
     * hide.
     */
    public interface TabVisibilityListener {
        void onNextAvailable();

        void onAddVisibilityChanged(boolean visible);
    }


}

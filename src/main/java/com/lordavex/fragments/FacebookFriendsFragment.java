/*
 * Connects the user's Facebook account and then shows a list of Facebook friends to follow.
 * onCreateView binds the views, prepares the Facebook SDK and the toolbar, and then takes one of
 * two paths. If a Facebook token already exists it is uploaded to the server; otherwise the login
 * button is shown. A login result comes back through onActivityResult into the CallbackManager,
 * and a successful login uploads the token. When the server accepts the token, setupTabs builds a
 * one-page pager holding FacebookFriendsFragment2. The "next" menu item sends a follow request
 * built from static state and then navigates onward; while resumed, the fragment hides
 * MainActivity's bottom navigation and floating button.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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
import com.lordavex.adapters.SuggestedUsersAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.LikersResponse;
import com.lordavex.network.responsemodels.WelcomeResponse;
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

public class FacebookFriendsFragment extends BaseFragment implements ScorpApi.LikerListener {

	/**
	 * Created in setupFacebook, which runs before any login starts. onActivityResult forwards
	 * Facebook results to it, and it dispatches them to the callback registered in
	 * loginWithFacebook.
	 */
	private CallbackManager callbackManager;
	private RelativeLayout facebookLayout;
	private ImageView facebookButton;
	private TextView connectWithText;
	private ProgressBar progressBar;
	private NotSwipableViewPager viewPager;
	private FacebookFriendsFragment2 friendsFragment;
	private FriendsPagerAdapter pagerAdapter;
	private AppBarLayout appBar;
	private Toolbar friendsToolbar;
	private TabLayout tabLayout;
	private MenuItem nextItem;
	private MenuItem addItem;
	private MenuItem passItem;

	/**
	 * Static, so it is shared by every instance. Only onOptionsItemSelected writes it here,
	 * setting it to false when the user continues without following anyone.
	 */
	public static boolean inviteEnabled = true;

	/**
	 * Selects the toolbar titles, whether the next item is forced visible, and the mode handed to
	 * the child friends fragment. It must be set before onCreateView because setupToolbar reads it
	 * there.
	 */
	private boolean signUpMode;

	public static FacebookFriendsFragment newInstance(boolean signUpMode) {
		FacebookFriendsFragment f = new FacebookFriendsFragment();
		f.signUpMode = signUpMode;
		return f;
	}

	private void bindViews(View v) {
		facebookLayout = (RelativeLayout) v.findViewById(R.id.lytFacebook);
		facebookButton = (ImageView) v.findViewById(R.id.btnFacebook);
		connectWithText = (TextView) v.findViewById(R.id.txConnectWith);
		viewPager = (NotSwipableViewPager) v.findViewById(R.id.fragmentContainerNotSwipable);
		appBar = (AppBarLayout) v.findViewById(R.id.app_bar);
		friendsToolbar = (Toolbar) v.findViewById(R.id.toolbar);
		friendsToolbar.setTitle("");
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		// Hidden until onCreateView decides between uploading an existing token and showing the
		// login button.
		facebookLayout.setVisibility(View.GONE);

		tabLayout = (TabLayout) v.findViewById(R.id.tabs);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Outside sign-up mode, selecting the first tab hides the add item. If the menu
				// has not been built yet, a rebuild is requested and addItem is checked again.
				if(!signUpMode) {
					if(tab.getPosition() == 0) {

						if(addItem != null) {
							addItem.setVisible(false);
						}
						else
						if(getActivity() != null) {
							getActivity().invalidateOptionsMenu();
							if(addItem != null) {
								addItem.setVisible(false);
							}
						}
					}
				}
				else {
					// Position 0 shows the invite title and any other position shows the follow
					// title.
					friendsToolbar.setTitle(tab.getPosition() == 0 ? R.string.toolbar_title_fb_friends_signup_invite : R.string.toolbar_title_fb_friends_signup_follow);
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


	}

	public void setSignUpMode(boolean signUpMode) {
		this.signUpMode = signUpMode;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_facebook_friends, null);
		bindViews(v);
		setupFacebook();
		setupToolbar();
		// bindViews must run first because setupFacebook and setupToolbar use the views it looks
		// up.
		if(isFacebookLoggedIn()) {
			uploadFacebookToken();
		} else {
			showLoginButton();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hides the activity's bottom navigation and floating button while this screen is in
		// front; onPause makes them visible again.
		if(getContext() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getContext();
			activity.bottomNavigation.setVisibility(View.GONE);
			activity.floatingButtonContainer.setVisibility(View.GONE);
		}
	}

	private void setupFacebook() {
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithFacebook();
			}

		});
		// The SDK is initialised before the CallbackManager that the login flow relies on is
		// created.
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	public void onPause() {
		super.onPause();

		if(getContext() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getContext();
			activity.bottomNavigation.setVisibility(View.VISIBLE);
			activity.floatingButtonContainer.setVisibility(View.VISIBLE);
		}
	}

	private void loginWithFacebook() {
		facebookLayout.setVisibility(View.GONE);
		// Login starts here, and its result arrives later through onActivityResult, by which time
		// the callback below is registered.
		LoginManager.getInstance().logInWithReadPermissions(
				this,
				Arrays.asList("public_profile", "user_friends"));
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback() {

					@Override
					public void onSuccess(Object o) {
						onLoginSuccess((LoginResult) o);
					}

					/**
					 * on login success to facebook.
					 */
					public void onLoginSuccess(LoginResult loginResult) {
						// Reuses the same upload path as an already logged-in start, then rebuilds
						// the options menu.
						uploadFacebookToken();
						getActivity().invalidateOptionsMenu();
					}

					@Override
					public void onError(FacebookException e1) {
						// On an error or a cancel, the login button comes back and the spinner is
						// hidden, so the user can try again.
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
	 * upload facebook token to the server.
	 */
	private void uploadFacebookToken() {
		try {
			// The spinner stays visible until setupTabs or the failure callback hides it.
			progressBar.setVisibility(View.VISIBLE);
			JSONObject jsonObject = new JSONObject();
			// With no current token, getCurrentAccessToken returns null and this line throws; the
			// outer catch only prints the error, so the spinner remains visible.
			jsonObject.put("fb_token", AccessToken.getCurrentAccessToken().getToken());
			new ScorpApi().connectFacebook(getActivity(), new ScorpApi.GenericResponseListener() {
				@Override
				public void GenericResponseSuccess(String response) {
					// The response can arrive after the fragment is detached, so tabs are built
					// only while it is added.
					if(isAdded()) {
						setupTabs();
					}
				}

				@Override
				public void GenericResponseFailed() {
					// If the server rejects the token, the button is shown again and the user is
					// logged out of Facebook, so isFacebookLoggedIn is false on the next start.
					// Errors from logOut are ignored.
					progressBar.setVisibility(View.GONE);
					facebookLayout.setVisibility(View.VISIBLE);
					try {
						LoginManager.getInstance().logOut();
					} catch(Exception e) {
					}
				}
			}, jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupTabs() {
		if(getContext() == null) {
			return;
		}
		// The tab strip is hidden because the pager holds a single page.
		tabLayout.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		pagerAdapter = new FriendsPagerAdapter(getChildFragmentManager());
		friendsFragment = FacebookFriendsFragment2.newInstance(signUpMode);
		pagerAdapter.addFragment(friendsFragment, getContext().getResources().getString(R.string.profile_btn_follow));
		viewPager.setAdapter(pagerAdapter);
		// Creates the tabs from the adapter's page titles, so pages must be added before this
		// call.
		tabLayout.setupWithViewPager(viewPager);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}



	public void setupToolbar() {

		friendsToolbar.setTitle(signUpMode ? R.string.toolbar_title_fb_friends_signup_invite : R.string.toolbar_title_fb_friends);
		((AppCompatActivity) getActivity()).setSupportActionBar(friendsToolbar);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
		// for this fragment.
		setHasOptionsMenu(true);
	}

	private boolean isFacebookLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Counts as logged in only when a token object exists and it carries a token string.
		return accessToken != null && accessToken.getToken() != null;
	}

	private void showLoginButton() {
		tabLayout.setVisibility(View.GONE);
		facebookLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Crashlytics.log(Log.ERROR, "FBFRIENDS", "On Activity Result " + requestCode);
		// request code used by the Facebook login flow
		if (requestCode == 64206) {
			// Only results with this request code reach the Facebook callback; every request code
			// is logged to Crashlytics.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onLikersLoaded(LikersResponse response) {
		// Delegates to the private overload, which takes no parameters and does nothing.
		onLikersLoaded();
	}

	@Override
	public void onLikersFailed() {
	}

	@Override
	public String getLogTag() {
		return "FACEBOOK_FRIENDS_FRAGMENT";
	}

	/**
	 * Keeps fragments and titles in two parallel lists, so index N of one matches index N of the
	 * other; addFragment appends to both.
	 */
	private class FriendsPagerAdapter extends FragmentPagerAdapter {

		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		FriendsPagerAdapter(FragmentManager manager) {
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

		void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);

		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if(isAdded()) {
			Scorp.getInstance().getWelcomeResponse(getContext());

			inflater.inflate(R.menu.menu_facebook_friends, menu);
			nextItem = menu.findItem(R.id.action_next);
			// In sign-up mode the item is forced visible; otherwise its visibility comes from the
			// menu resource.
			nextItem.setTitle(getString(R.string.contiue));

			if(signUpMode) {
				nextItem.setVisible(true);
			}

			// Stored so the tab listener can hide addItem later.
			addItem = menu.findItem(R.id.action_add);
			passItem = menu.findItem(R.id.action_pass);

			if(!isFacebookLoggedIn()) {

				if(!signUpMode) {
				} else {
				}
			}
		}

	}

	private void onLikersLoaded() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.action_next) {
			JSONObject jsonObject = new JSONObject();
			// An empty string is sent when no token exists.
			String fbToken = AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : "";
			// The ids come from a static list in SuggestedUsersAdapter.FollowedIds.
			JSONArray jsonArray = new JSONArray(SuggestedUsersAdapter.FollowedIds.ids);
			try {
				jsonObject.put("fb_token", fbToken);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				jsonObject.put("include_ids", jsonArray);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// There are three outcomes. If the follow-all button reads "following all",
			// include_ids is dropped and only the token is sent. Otherwise the request is sent
			// only when ids exist; with no ids, for example an empty list and a button showing
			// other text, no request is made and inviteEnabled becomes false. Every branch then
			// navigates.
			if (FacebookFriendsFragment2.followAllButton != null) {
				if (FacebookFriendsFragment2.followAllButton.getText().toString().equals(getString(R.string.signup_followingall))) {
					try {
						jsonObject.remove("include_ids");
					} catch (Exception e){
						e.printStackTrace();
					}
					new ScorpApi().followFacebookFriends(getContext(), jsonObject);
					navigateNext();
				}
				else {
					if(jsonArray.length() != 0) {
						new ScorpApi().followFacebookFriends(getContext(), jsonObject);
						navigateNext();
					} else {
						inviteEnabled = false;
						navigateNext();
					}
				}
			} else {
				if(jsonArray.length() != 0) {
					new ScorpApi().followFacebookFriends(getContext(), jsonObject);
					navigateNext();
				} else {
					inviteEnabled = false;
					navigateNext();
				}
			}
		} else {
			// Any other item takes the same route as navigateNext without sending a request.
			if(hasCgChoices()) {
				Navigator.getInstance().openContentGroup(getActivity());
			} else {
				Navigator.getInstance().openHomeOrFriends(getContext(), false);
			}
		}

		// The superclass result is returned whichever item was handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the content-group screen when the welcome response offers choices, and otherwise opens
	 * the home or friends screen.
	 */
	private void navigateNext() {
		if (hasCgChoices()) {
			Navigator.getInstance().openContentGroup(getActivity());
		} else {
			Navigator.getInstance().openHomeOrFriends(getContext(), false);
		}
	}

	/**
	 * A missing welcome response counts as having no choices; otherwise the response is fetched
	 * again to check cg_choices.
	 */
	private boolean hasCgChoices() {
		WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());
		if(welcomeResponse == null) {
			return false;
		}

		return Scorp.getInstance().getWelcomeResponse(getContext()).cg_choices != null;
	}
}

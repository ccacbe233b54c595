/*
 * Shows the first sign-in screen: a Facebook icon, a row that opens a login-or-signup dialog, and
 * a privacy policy link. The Facebook path is the same as in LoginEmailFragment.
 * startFacebookLogin logs out of LoginManager and clicks the LoginButton, the result comes back
 * through onActivityResult and callbackManager to facebookCallback, and sendFacebookLogin posts
 * the token to ScorpApi, which answers through the listener methods here. Success goes to
 * Navigator.onSignUpComplete, and a single username suggestion swaps in CreateUsernameFragment
 * inside LoginActivity. container is where the dialog's choices are shown.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.LoginActivity;
import com.lordavex.fragments.screens.BaseScreen;
import com.lordavex.fragments.screens.HomeScreen;
import com.lordavex.fragments.screens.TabScreen;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookLoginRequest;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.TestConfigurations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginFragment extends BaseFragment
	implements View.OnClickListener, HomeScreen, TabScreen, ScorpApi.FacebookLoginListener, ScorpApi.LoginListener
{

	private ImageView facebookIcon;
	private LinearLayout loginLayout;
	private ImageButton emailButton;
	private TextView privacyPolicyView;
	private ProgressBar loadingBar;
	/**
	 * listener and container are set only in newInstance, not in arguments, so a recreated
	 * instance has listener null and takes container from onCreateView.
	 */
	private BaseScreen listener;
	private ViewGroup container;
	private LoginButton facebookLoginButton;
	private CallbackManager callbackManager;
	/**
	 * Only onSuccess continues to sendFacebookLogin; cancel and error only log analytics events.
	 */
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>()
	{
		@Override
		public void onSuccess(LoginResult loginResult)
		{
			handleLoginResult(loginResult);
		}

		public void handleLoginResult(LoginResult loginResult)
		{
			AnalyticsHelper.getInstance()
					.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_FACEBOOK_SUCCESS_FROM_FB, null);
			String idToken = loginResult.getAccessToken().getToken();

			//send token to process
			sendFacebookLogin(idToken);
		}

		@Override
		public void onCancel()
		{
			AnalyticsHelper.getInstance()
					.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_FACEBOOK_CANCEL_FROM_FB, null);
		}

		@Override
		public void onError(FacebookException error)
		{
			AnalyticsHelper.getInstance()
					.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_FACEBOOK_ERROR_FROM_FB, null);
		}
	};

	/**
	 * Shows the hud before posting; onFacebookLoginFailed or onUsernameSuggestion dismisses it,
	 * and ScorpApi replies through this fragment's listener methods.
	 */
	private void sendFacebookLogin(String tokenWrapper)
	{
		FacebookLoginRequest loginRequest;

		AnalyticsHelper.getInstance()
				.logEventWithUserType(getActivity(), AnalyticsHelper.SU_FACEBOOK_LOGIN_REQUEST_SEND, null);
		LogManager.getInstance()
				.logCrash(getLogTag(), "SEND_FB_REQUEST", getContext());
		DialogManager.getInstance()
				.showHud(getActivity());
		loginRequest = new FacebookLoginRequest(tokenWrapper, null);

		new ScorpApi().facebookLogin(
				getActivity(),
				loginRequest,
				LoginFragment.this
		);
	}

	public static LoginFragment newInstance(ViewGroup container, BaseScreen listener)
	{
		LoginFragment fragment = new LoginFragment();
		fragment.container = container;
		fragment.listener = listener;

		return fragment;
	}

	private void initViews(View view)
	{
		facebookIcon = (ImageView) view.findViewById(R.id.login_btn_fb);
		loginLayout = (LinearLayout) view.findViewById(R.id.login_ll);
		emailButton = (ImageButton) view.findViewById(R.id.login_btn_email);
		privacyPolicyView = (TextView) view.findViewById(R.id.login_privacy_policy);
		loadingBar = (ProgressBar) view.findViewById(R.id.login_loading);
		facebookLoginButton = (LoginButton) view.findViewById(R.id.login_button);
		facebookLoginButton.setReadPermissions(
				Arrays.asList(
						"email",
						"public_profile",
						"user_friends"

				)
		);
		// setFragment routes the login result to this fragment's onActivityResult, which hands it
		// to callbackManager; that is why onCreateView creates callbackManager before initViews
		// runs.
		facebookLoginButton.setFragment(this);
		facebookLoginButton.registerCallback(
				this.callbackManager,
				this.facebookCallback
		);
		facebookIcon.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		privacyPolicyView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The row opens a list dialog whose index picks the navigation: 0 calls showFragmentB and
		// 1 calls showFragmentCWithRetain. Both get container and this fragment, and any other
		// index does nothing.
		if (v.getId() == R.id.login_ll)
		{

			AnalyticsHelper.getInstance()
					.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_SIGNUP_POPUP_OPEN, null);
			DialogManager.getInstance()
					.showLoginDialog(getActivity(), new MaterialDialog.ListCallback()
					{
						@Override
						public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text)
						{
							if (which == 0)
							{
								Navigator.getInstance()
										.showFragmentB(getActivity(), container, LoginFragment.this);
								AnalyticsHelper.getInstance()
										.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_SIGN_UP_POPUP_LOGIN, null);
							}
							else if (which == 1)
							{
								Navigator.getInstance()
										.showFragmentCWithRetain(getActivity(), container, LoginFragment.this);
								AnalyticsHelper.getInstance()
										.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_SIGN_UP_POPUP_SIGN_UP, null);
							}

						}
					});

		}
		else if (v.getId() == R.id.login_btn_fb)
		{
			AnalyticsHelper.getInstance()
					.logEventWithUserType(getActivity(), AnalyticsHelper.SU_FACEBOOK_BUTTON_CLICKED, null);
			startFacebookLogin();
		}
		else if (v.getId() == R.id.login_privacy_policy)
		{
			AnalyticsHelper.getInstance()
					.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_PRIVACY_CLICKED, null);
			String privacyPolicyUrl;

			// Only the exact default locale string tr_TR gets the Turkish page; every other
			// locale, including a bare tr or another country, gets the default page.
			if (!Locale.getDefault()
					.toString()
					.equals("tr_TR"))
			{
				privacyPolicyUrl = "https://app.example/pp_tos.html";
			}
			else
			{
				privacyPolicyUrl = "https://app.example/pp_tos_tr.html";
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(
					Uri.parse(
							privacyPolicyUrl
					)
			);
			startActivity(intent);
		}
	}

	private void startFacebookLogin()
	{
		LogManager.getInstance()
				.logCrash(getLogTag(), "FACEBOOK_LOGIN", getContext());
		LoginManager.getInstance()
				.logOut();
		facebookLoginButton.performClick();
	}

	@Nullable
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	)
	{
		LogManager.getInstance()
				.logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
		// A container given to newInstance is kept; the inflation parent fills it only when it is
		// null, as in an instance the system recreated.
		if (this.container == null)
		{
			this.container = container;
		}
		AnalyticsHelper.getInstance()
				.logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_PAGE_OPEN, null);
		// Created before initViews, because initViews registers this same callbackManager on the
		// LoginButton.
		this.callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance()
				.registerCallback(this.callbackManager, this.facebookCallback);
		// Inflated with a null root, so the layout is not given params from the parent while
		// inflating.
		View view = inflater.inflate(R.layout.fragment_login, null);
		initViews(view);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogManager.getInstance()
				.logCrash(getLogTag(), "ON_ACTIVITY_RESULT", getContext());
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding after super is what delivers the Facebook login result to facebookCallback.
		this.callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFacebookLoginSuccess()
	{
		AnalyticsHelper.getInstance()
				.logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_SUCCESS, null);
		LogManager.getInstance()
				.logCrash(getLogTag(), "LOGIN_SUCCESS", getContext());

		// The test-mode flag only decides the boolean handed to onSignUpComplete; the rest of the
		// success handling is the same either way.
		if (TestConfigurations.isFbSignUpTestMode())
		{
			Navigator.getInstance()
					.onSignUpComplete(getActivity(), true);
		}
		else
		{
			Navigator.getInstance()
					.onSignUpComplete(getActivity(), false);
		}
	}

	@Override
	public void onLoginSuccess() {
		// Email success reuses the Facebook success handler, so it also logs SU_SIGN_UP_SUCCESS
		// and goes through onSignUpComplete.
		onFacebookLoginSuccess();
	}

	@Override
	public void onLoginFailed() {
		// No status code exists on this path, so -1 is passed into the shared failure handler.
		onFacebookLoginFailed(-1);
	}

	@Override
	public void onFacebookLoginFailed(int statusCode)
	{
		// Failure logs the event and dismisses the hud that sendFacebookLogin showed; the user
		// gets no alert.
		AnalyticsHelper.getInstance()
				.logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_FAILED, null);
		LogManager.getInstance()
				.logCrash(getLogTag(), "LOGIN_FAILED", getContext());
		DialogManager.getInstance()
				.dismissHud();
	}

	/**
	 * Here the single-name callback is the one that navigates: the hud is dismissed and
	 * CreateUsernameFragment, built with the suggested name, replaces this screen. The cast
	 * requires a LoginActivity host, whose fragmentContainer receives the new screen.
	 */
	@Override
	public void onUsernameSuggestion(String username) {
		LogManager.getInstance()
				.logCrash(getLogTag(), "USER_NAME_REQUIRED", getContext());
		DialogManager.getInstance()
				.dismissHud();
		LoginActivity activity = ((LoginActivity) getActivity());
		Navigator.getInstance()
				.replaceFragment(
						getContext(),
						CreateUsernameFragment.newInstance(
								username
						),
						activity.fragmentContainer,
						Navigator.FragmentAnimation.FADE_OUT,
						true
				);
	}

	@Override
	public void onUsernameSuggestions(ArrayList<String> usernames)
	{

	}

	@Override
	public String getLogTag()
	{
		// Tag passed to every logCrash call here, so this screen's breadcrumbs can be told apart.
		return "LOGIN_FRAGMENT";
	}
}

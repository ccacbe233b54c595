/*
 * Shows the login choices (Facebook, email login, email sign-up and the privacy policy) and runs
 * the Facebook login from start to server response. A click on facebookButton logs out of the SDK
 * and clicks the SDK LoginButton. The SDK result comes back through onActivityResult into
 * callbackManager, which calls facebookCallback. On success it sends the access token to
 * ScorpApi.facebookLogin with a progress HUD shown, and the server answer arrives at this
 * fragment's listener methods. onCreateView must create callbackManager before initViews registers
 * the button with it, and the stored container is what the email and sign-up navigation uses.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.fragments.screens.BaseScreen;
import com.lordavex.fragments.screens.HomeScreen;
import com.lordavex.fragments.screens.TabScreen;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookLoginRequest;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.TestConfigurations;
import com.lordavex.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class LoginFragment2 extends BaseFragment
        implements View.OnClickListener, HomeScreen, TabScreen, ScorpApi.FacebookLoginListener, ScorpApi.LoginListener {

    /**
     * Bundle key for the container's view id, written by newInstance and read back in
     * onCreateView.
     */
    private static final String ARG_CONTAINER_ID = "container_id";

    /**
     * Set through newInstance. The container's view id is also kept in the fragment arguments, so
     * a fragment the system recreates with the no-arg constructor looks the container up again in
     * onCreateView. authListener is a plain field and starts null after such a recreation.
     */
    private ViewGroup container;
    private BaseScreen authListener;

    /**
     * Made anew in each onCreateView and registered with both the LoginManager singleton and the
     * LoginButton. onActivityResult feeds it, so it relies on onCreateView having run first.
     */
    private CallbackManager callbackManager;

    private Button facebookButton;
    private Button signUpButton;
    private Button emailLoginButton;
    private ProgressBar loadingBar;
    private TextView privacyPolicyText;
    private LoginButton facebookLoginButton;

    /**
     * Called by callbackManager once the SDK activity result is dispatched. Cancel and error only
     * log analytics; success continues to the server login.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult){
            handleLoginResult(loginResult);
        }

        @Override
        public void onCancel() {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_LOGIN_FACEBOOK_CANCEL_FROM_FB, null);
        }

        @Override
        public void onError(FacebookException e) {
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_LOGIN_FACEBOOK_ERROR_FROM_FB, null);
        }

        // Takes the token string from the result's access token and passes it on to the server
        // request.
        public void handleLoginResult(LoginResult loginResult){
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_LOGIN_FACEBOOK_SUCCESS_FROM_FB, null);
            String fbUserToken = loginResult.getAccessToken().getToken();
            loginWithFacebookToken(fbUserToken);
        }
    };

    /**
     * The HUD is shown before the request and is dismissed by onFacebookLoginFailed or
     * onUsernameSuggestions. Passing this as the listener routes the server's answer to this
     * fragment's callbacks.
     */
    private void loginWithFacebookToken(String fbUserToken) {
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                AnalyticsHelper.SU_FACEBOOK_LOGIN_REQUEST_SEND, null);
        LogManager.getInstance().logCrash(getLogTag(), "SEND_FB_REQUEST", getContext());
        DialogManager.getInstance().showHud(getActivity());
        new ScorpApi().facebookLogin(getActivity(), new FacebookLoginRequest(fbUserToken, null), this);
    }

    /**
     * The container is kept in two ways: directly, for this instance, and by id in the arguments,
     * for recreation. A null container sets no arguments, so a recreated fragment cannot look it
     * up again.
     */
    public static LoginFragment2 newInstance(ViewGroup container, BaseScreen authListener) {
        LoginFragment2 fragment = new LoginFragment2();
        fragment.container = container;
        fragment.authListener = authListener;
        if (container != null) {
            Bundle args = new Bundle();
            args.putInt(ARG_CONTAINER_ID, container.getId());
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Requires callbackManager to be set; onCreateView creates it just before calling this.
     * setFragment(this) makes the SDK button launch its login from this fragment, so the result
     * returns to this fragment's onActivityResult.
     */
    private void initViews(View view) {
        facebookButton = (Button) view.findViewById(R.id.login_btn_fb);
        Utils.tintButton(facebookButton, ContextCompat.getColorStateList(getContext(), R.color.facebook_blue));
        emailLoginButton = (Button) view.findViewById(R.id.login_btn_email);
        Utils.tintButton(emailLoginButton, ContextCompat.getColorStateList(getContext(), R.color.white));
        signUpButton = (Button) view.findViewById(R.id.signup_btn_email);
        Utils.tintButton(signUpButton, ContextCompat.getColorStateList(getContext(), R.color.white));
        privacyPolicyText = (TextView)  view.findViewById(R.id.login_privacy_policy);
        loadingBar = (ProgressBar) view.findViewById(R.id.login_loading);
        facebookLoginButton = (LoginButton) view.findViewById(R.id.login_button);
        facebookLoginButton.setReadPermissions("email", "public_profile", "user_friends", "user_gender", "user_birthday");
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, facebookCallback);

        facebookButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        emailLoginButton.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
    }

    /**
     * Dispatches by view id. The sign-up and email-login branches both navigate inside the stored
     * container and pass this fragment along.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.signup_btn_email){
            Navigator.getInstance().showFragmentC(getActivity(), container, this);
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_LOGIN_SIGN_UP_POPUP_SIGN_UP, null);
        }
        else if(v.getId() == R.id.login_btn_email){
            Navigator.getInstance().showFragmentA(getActivity(), container, this);
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_LOGIN_SIGN_UP_POPUP_LOGIN, null);
        }
        else if(v.getId() == R.id.login_btn_fb){
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_FACEBOOK_BUTTON_CLICKED, null);
            onFacebookLoginClicked();
        }
        else if(v.getId() == R.id.login_privacy_policy){
            AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                    AnalyticsHelper.SU_LOGIN_PRIVACY_CLICKED, null);
            String URL;
            // Compares the whole locale string, so only exactly "tr_TR" gets the Turkish page;
            // "tr" alone or "en_US" get the default page.
            if(Locale.getDefault().toString().equals("tr_TR")){
                URL = "https://privacy.example/pp_tos_tr.html";
            }
            else{
                URL = "https://privacy.example/pp_tos.html";
            }
            // The page opens in GenericWebViewActivity, which receives the address through the
            // "url" extra.
            Intent webIntent = new Intent(getContext(), GenericWebViewActivity.class);
            webIntent.putExtra("url", URL);
            startActivity(webIntent);
        }
    }

    /**
     * logOut drops any earlier SDK session so the login runs afresh. performClick then triggers
     * the SDK button, so facebookButton itself only acts as the trigger.
     */
    private void onFacebookLoginClicked(){
        LogManager.getInstance().logCrash(getLogTag(), "FACEBOOK_LOGIN", getContext());
        LoginManager.getInstance().logOut();
        facebookLoginButton.performClick();

    }

    @Override
    public void onResume() {
        // The cast requires the host to be LoginActivityType1 and throws ClassCastException
        // otherwise.
        super.onResume();
        ((LoginActivityType1)getActivity()).setVideoHidden(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        // After a system recreation the field is null, so the container is found again in the
        // activity by the saved id.
        if (this.container == null && getArguments() != null) {
            this.container = (ViewGroup) getActivity().findViewById(
                    getArguments().getInt(ARG_CONTAINER_ID, View.NO_ID));
        }
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                AnalyticsHelper.SU_LOGIN_PAGE_OPEN, null);
        // A new manager per view creation; the same manager is registered with the button in
        // initViews, and onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        // The Graph API version comes from the client variables. Any exception, such as missing
        // variables, is ignored and the SDK keeps the version it had.
        try {
            FacebookSdk.setGraphApiVersion(Scorp.getInstance().getClientVariables(getContext()).fb_graph_api_version);
        } catch (Exception ignored) {

        }
        // Inflated with no parent; the fragment manager attaches the returned view to its
        // container.
        View view = inflater.inflate(R.layout.fragment_login_type1, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to callbackManager is what hands the SDK login result to facebookCallback.
        LogManager.getInstance().logCrash(getLogTag(), "ON_ACTIVITY_RESULT", getContext());
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFacebookLoginSuccess() {
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                AnalyticsHelper.SU_SIGN_UP_SUCCESS, null);
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN_SUCCESS", getContext());
        if(TestConfigurations.isFbSignUpTestMode())
            Navigator.getInstance().onSignUpComplete(getActivity(), true);
        else
         Navigator.getInstance().onSignUpComplete(getActivity(), false);
    }

    /**
     * A plain login success takes the same path as the Facebook success.
     */
    @Override
    public void onLoginSuccess() {
        onFacebookLoginSuccess();
    }

    /**
     * A plain login failure is reported as Facebook failure code -1.
     */
    @Override
    public void onLoginFailed() {
        onFacebookLoginFailed(-1);
    }

    /**
     * Logs the failure and dismisses the HUD from loginWithFacebookToken, leaving the user on this
     * screen to try again.
     */
    @Override
    public void onFacebookLoginFailed(int errorCode) {
        AnalyticsHelper.getInstance().logEventWithUserType(getActivity(),
                AnalyticsHelper.SU_SIGN_UP_FAILED, null);
        LogManager.getInstance().logCrash(getLogTag(), "LOGIN_FAILED", getContext());
        DialogManager.getInstance().dismissHud();
    }

    /**
     * Called when the account still needs a username;
     * opens the username screen with the suggested names.
     */
    @Override
    public void onUsernameSuggestions(ArrayList<String> usernameSuggestions) {
        LogManager.getInstance().logCrash(getLogTag(), "USER_NAME_REQUIRED", getContext());
        DialogManager.getInstance().dismissHud();
        // The cast requires LoginActivityType1; the username screen replaces the contents of that
        // activity's fragmentContainer with a fade animation.
        LoginActivityType1 activity = (LoginActivityType1) getActivity();
        Navigator.getInstance().replaceFragment(getContext(), CreateUsernameType1Fragment.newInstance(usernameSuggestions),
                activity.fragmentContainer, Navigator.FragmentAnimation.FADE_OUT, true);
    }

    @Override
    public void onUsernameSuggestion(String suggestion) {

    }

    /**
     * Tag passed to every LogManager.logCrash call in this fragment.
     */
    @Override
    public String getLogTag() {
        return "LOGIN_FRAGMENT";
    }
}

/*
 * Runs an email-and-password login screen with a Facebook sign-in alternative, and sends either
 * one to ScorpApi. The email path goes through attemptLogin, which checks field lengths before
 * sending a LoginRequest. The Facebook path starts in startFacebookLogin, which logs out of
 * LoginManager and clicks the LoginButton. Its result comes back through onActivityResult and
 * callbackManager to facebookCallback, and sendFacebookLogin then posts the token. Both paths end
 * in the shared listener methods: success starts Navigator, failure dismisses the hud, and a list
 * of username suggestions swaps in CreateUsernameType1Fragment. callbackManager is created in
 * onCreateView before initViews registers it on the button, so that order must stay.
 */
package com.lordavex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.fragments.screens.HomeScreen;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.FacebookLoginRequest;
import com.lordavex.network.requestmodels.LoginRequest;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class LoginEmailFragment extends BaseFragment
        implements View.OnClickListener, ScorpApi.FacebookLoginListener, ScorpApi.LoginListener
{
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private ProgressBar loadingBar;
    private TextView forgotPasswordView;
    private Button signupButton;
    /**
     * Set only by newInstance and not stored in the fragment's arguments, so an instance the
     * system recreates has it null.
     */
    private HomeScreen callback;
    private Button facebookButton;
    private LoginButton facebookLoginButton;
    /**
     * Created fresh in each onCreateView and shared by LoginManager and facebookLoginButton;
     * onActivityResult forwards into it, so it has to exist before any result arrives.
     */
    private CallbackManager callbackManager;
    /**
     * Receives the outcome of the Facebook login dialog. Only onSuccess goes on to the server;
     * cancel and error are only logged to analytics, and the user sees no message.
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
            AnalyticsHelper.getInstance().logEventWithUserType(
                    getActivity(),
                    AnalyticsHelper.SU_LOGIN_FACEBOOK_SUCCESS_FROM_FB,
                    null
            );
            // The access token string from the Facebook result is what gets sent;
            // sendFacebookLogin wraps it in a FacebookLoginRequest.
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
    
    private void initViews(View view)
    {
        emailField = (EditText) view.findViewById(R.id.login_email);
        emailField.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting to the field's message queue runs showSoftInput after the current pass, once the
        // freshly inflated field is attached and has focus; InputMethodManager is fetched now so
        // the Runnable can capture it.
        emailField.post(new Runnable() {

            @Override
            public void run() {
                imm.showSoftInput(emailField,InputMethodManager.SHOW_FORCED);
            }
        });
        passwordField = (EditText) view.findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event
            )
            {
                // A non-null event means a hardware Enter key. IME_ACTION_DONE comes from the soft
                // keyboard's action key. Returning true consumes the action so the IME does not
                // handle it again. When an event is present, only its key-down is acted on.
                if (
                        (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_DONE))
                                && ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN))
                        )
                {
                    // The keyboard is hidden before attemptLogin so it is out of the way of the
                    // hud or the validation alert that may follow.
                    Utils.getInstance()
                         .hideKeyboard(LoginEmailFragment.this);
                    attemptLogin();
                    
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        
        loginButton = (Button) view.findViewById(R.id.login_btn);
        loadingBar = (ProgressBar) view.findViewById(R.id.login_loading);
        forgotPasswordView = (TextView) view.findViewById(R.id.login_forgot_password);
        
        SpannableString content = new SpannableString(getString(R.string.email_login_forgot_password));
        // Underlines the full text: the span runs from 0 to the string's length with no flags.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        
        forgotPasswordView.setText(content);
        facebookButton = (Button) view.findViewById(R.id.login_btn_fb);
        facebookButton.setOnClickListener(this);
        Utils.tintButton(
                facebookButton,
                ContextCompat.getColorStateList(getContext(), R.color.facebook_blue)
        );
        
        signupButton = (Button) view.findViewById(R.id.signup_btn_email);
        Utils.tintButton(
                signupButton,
                ContextCompat.getColorStateList(getContext(), R.color.white)
        );
        signupButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Requires the host to be LoginActivityType1, since its fragmentContainer
                        // is where ForgotPasswordTypeFragment goes; any other host makes this cast
                        // throw ClassCastException.
                        LoginActivityType1 activity = ((LoginActivityType1) getActivity());
                        Navigator.getInstance()
                                 .replaceFragment(
                                         getActivity(),
                                         ForgotPasswordTypeFragment.newInstance(),
                                         activity.fragmentContainer,
                                         Navigator.FragmentAnimation.FADE_OUT,
                                         true
                                 );
                    }
                }
        );
        facebookLoginButton = (LoginButton) view.findViewById(R.id.login_button);
        setupFacebookButton();
        
    }
    
    /**
     * Requests email, public profile and friends read permissions. setFragment makes the login
     * flow report back to this fragment's onActivityResult, which is what lets that method feed
     * callbackManager and so reach facebookCallback.
     */
    private void setupFacebookButton()
    {
        facebookLoginButton.setReadPermissions(
                Arrays.asList(
                        "email",
                        "public_profile",
                        "user_friends"
                        
                )
        );
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(
                this.callbackManager,
                this.facebookCallback
        );
    }
    
    /**
     * callback is assigned straight on the instance rather than through a Bundle, so it survives
     * only as long as this object does.
     */
    public static LoginEmailFragment newInstance(HomeScreen callback)
    {
        LoginEmailFragment fragment = new LoginEmailFragment();
        fragment.callback = callback;
        
        return fragment;
    }
    
    /**
     * Logs the send and shows the hud, which onFacebookLoginFailed or onUsernameSuggestions later
     * dismisses. It then posts the token with a null second field, and ScorpApi answers through
     * this fragment's listener methods.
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
                LoginEmailFragment.this
        );
    }
    
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    )
    {
        LogManager.getInstance()
                  .logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        this.callbackManager = CallbackManager.Factory.create();
        // facebookCallback is registered on LoginManager with the same callbackManager that
        // setupFacebookButton later gives the button, so results from either reach one handler.
        LoginManager.getInstance()
                    .registerCallback(this.callbackManager, this.facebookCallback);
        // With a null root, layout params from a parent are not applied while inflating; rootView
        // then gets 8dp of padding at the top and bottom, converted to pixels.
        View view = inflater.inflate(R.layout.fragment_email_login_type1, null);
        view.findViewById(R.id.rootView)
            .setPadding(
                    0,
                    Utils.getInstance()
                         .dpToPx(8.0F, getContext()),
                    0,
                    Utils.getInstance()
                         .dpToPx(8.0F, getContext())
            );
        AnalyticsHelper.getInstance()
                       .logEventWithUserType(getActivity(), AnalyticsHelper.LP_OPEN, null);
        initViews(view);
        
        return view;
    }
    
    @Override
    public void onClick(View v)
    {
        // The signup button does not open a signup screen here; it logs LP_BACK and goes back
        // through the activity's back handling.
        if (v.getId() == R.id.signup_btn_email)
        {
            AnalyticsHelper.getInstance()
                           .logEventWithUserType(getActivity(), AnalyticsHelper.LP_BACK, null);
            getActivity().onBackPressed();
        }
        else if (v.getId() == R.id.login_btn)
        {
            AnalyticsHelper.getInstance()
                           .logEventWithUserType(getActivity(), AnalyticsHelper.LP_LOGIN_BUTTON_TAPPED, null);
            attemptLogin();
        }
        else if (v.getId() == R.id.login_btn_fb)
        {
            AnalyticsHelper.getInstance()
                           .logEventWithUserType(getActivity(), AnalyticsHelper.SU_FACEBOOK_BUTTON_CLICKED, null);
            startFacebookLogin();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        LoginActivityType1 activity = ((LoginActivityType1) getActivity());
        // Hides the activity's video each time this screen resumes, which again requires a
        // LoginActivityType1 host.
        activity.setVideoHidden(true);
    }
    
    /**
     * Logging out of LoginManager first drops any stored Facebook session, so the click starts a
     * new login whose result returns to facebookCallback.
     */
    private void startFacebookLogin()
    {
        LogManager.getInstance()
                  .logCrash(getLogTag(), "FACEBOOK_LOGIN", getContext());
        LoginManager.getInstance()
                    .logOut();
        facebookLoginButton.performClick();
    }
    
    /**
     * Both fields are trimmed, so spaces at either end are dropped before checking and sending.
     * The checks run in order: username 3 to 256 characters, then password 5 to 20. Only the first
     * failing check shows an alert, so a bad username hides a bad password. For example, "ab"
     * shows the username alert whatever the password is, "alice" with "1234" shows the password
     * alert, and "alice" with "secret1" sends the request.
     */
    private void attemptLogin()
    {
        LogManager.getInstance()
                  .logCrash(getLogTag(), "LOGIN", getContext());
        String username;
        String password;
        
        username = this.emailField.getText()
                                  .toString()
                                  .trim();
        password = this.passwordField.getText()
                                     .toString()
                                     .trim();
        boolean isValid = true;
        if (
                (username.isEmpty()) ||
                        (username.length() < 3) ||
                        (username.length() > 256)
                )
        {
            isValid = false;
            AnalyticsHelper.getInstance()
                           .logEventWithUserType(getActivity(), AnalyticsHelper.LP_EMAIL_EMPTY_INTERNAL, null);
            DialogManager.getInstance()
                         .showAlertDialog(R.string.warning, R.string.validator_not_valid_username, getContext());
        }
        else
        {
            if (
                    (password.isEmpty()) ||
                            (password.length() < 5) ||
                            (
                                    password.length() > 20
                            )
                    )
            {
                isValid = false;
                AnalyticsHelper.getInstance()
                               .logEventWithUserType(getActivity(), AnalyticsHelper.LP_PASSWORD_EMPTY_INTERNAL, null);
                DialogManager.getInstance()
                             .showAlertDialog(R.string.warning, R.string.validator_not_valid_password, getContext());
            }
            
        }
        if (isValid)
        {
            // The hud shown here is dismissed on failure by onLoginFailed through
            // onFacebookLoginFailed.
            DialogManager.getInstance()
                         .showHud(getActivity());
            new ScorpApi().loginUser(
                    getContext(),
                    new LoginRequest(username, password),
                    this
            );
        }
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogManager.getInstance()
                  .logCrash(getLogTag(), "ON_ACTIVITY_RESULT", getContext());
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super and forwards every result to callbackManager; this is the only route by
        // which the Facebook login result reaches facebookCallback.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Shared success end for both paths: onLoginSuccess forwards here, so email and Facebook
     * logins log the same LP_LOGIN_SUCCESS event and both continue through Navigator.start.
     */
    @Override
    public void onFacebookLoginSuccess()
    {
        LogManager.getInstance()
                  .logCrash(getLogTag(), "LOGIN_SUCCESS", getContext());
        LogManager.getInstance()
                  .logDebug("LOGIN", "SUCCESS");
        AnalyticsHelper.getInstance()
                       .logEventWithUserType(getActivity(), AnalyticsHelper.LP_LOGIN_SUCCESS, null);
        Navigator.getInstance()
                 .start(getContext());
    }
    
    /**
     * Shared failure end for both paths: it logs SU_SIGN_UP_FAILED and dismisses the hud, and no
     * alert tells the user why.
     */
    @Override
    public void onFacebookLoginFailed(int statusCode)
    {
        AnalyticsHelper.getInstance()
                       .logEventWithUserType(getActivity(), AnalyticsHelper.SU_SIGN_UP_FAILED, null);
        LogManager.getInstance()
                  .logCrash(getLogTag(), "LOGIN_FAILED", getContext());
        DialogManager.getInstance()
                     .dismissHud();
    }
    
    /**
     * The server wants a username, so the hud is closed and CreateUsernameType1Fragment, built
     * with the suggested names, replaces this screen in the LoginActivityType1 container with a
     * fade.
     */
    @Override
    public void onUsernameSuggestions(ArrayList<String> usernames)
    {
        LogManager.getInstance()
                  .logCrash(getLogTag(), "USER_NAME_REQUIRED", getContext());
        DialogManager.getInstance()
                     .dismissHud();

        LoginActivityType1 activity = ((LoginActivityType1) getActivity());
        Navigator.getInstance()
                 .replaceFragment(
                         getContext(),
                         CreateUsernameType1Fragment.newInstance(
                                 usernames
                         ),
                         activity.fragmentContainer,
                         Navigator.FragmentAnimation.FADE_OUT,
                         true
                 );
    }

    @Override
    public void onUsernameSuggestion(String username)
    {
    }
    
    @Override
    public String getLogTag()
    {
        // Tag passed to every logCrash call in this fragment, so its breadcrumbs can be told apart
        // from other screens'.
        return "LOGIN_EMAIL_FRAGMENT";
    }

    @Override
    public void onLoginSuccess() {
        // Email login success reuses the Facebook success handler, so both logins behave the same
        // afterwards.
        onFacebookLoginSuccess();
    }

    @Override
    public void onLoginFailed() {
        // The email path reports no status code, so -1 is passed into the shared failure handler.
        onFacebookLoginFailed(-1);
    }
}

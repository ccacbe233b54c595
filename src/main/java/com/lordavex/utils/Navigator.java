/*
 * Singleton that drives the app's screen flow: startup, routing after sign-up, logout and the
 * login screens, plus helpers that launch activities and swap fragments. The startup paths share
 * one chain: a welcome request, then a profile fetch whose result is applied whenever it arrives,
 * then a client-variables fetch that gates the next step. Each failed network step shows a
 * no-connection dialog whose retry button re-runs that step and whose cancel button logs the user
 * out. Most methods cast the given Context to Activity or AppCompatActivity, so they must be
 * called with one.
 */
package com.lordavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.lordavex.R;
import com.lordavex.activities.ContentGroupActivity;
import com.lordavex.activities.EditProfileActivity;
import com.lordavex.activities.FacebookFriendsActivity;
import com.lordavex.activities.LoginActivity;
import com.lordavex.activities.LoginActivityType1;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.PostActivity;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.fragments.screens.HomeScreen;
import com.lordavex.fragments.screens.BaseScreen;
import com.lordavex.fragments.screens.TabScreen;
import com.lordavex.fragments.EmailLoginFragment;
import com.lordavex.fragments.LoginEmailFragment;
import com.lordavex.fragments.LoginFragment;
import com.lordavex.fragments.LoginFragment2;
import com.lordavex.fragments.SignUpFragment;
import com.lordavex.fragments.SignUpFragment2;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.WelcomeRequest;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.Profile;

import java.util.Random;

public class Navigator {

    int tryCount = 0;

    /**
     * Full startup: welcome, then profile and client variables, then MainActivity with the extras
     * copied in. showIndicatorOnRetry decides whether the retry button shows the HUD before the
     * whole chain starts over with the same arguments.
     */
    public void startApp(final Context context, final Bundle extras, final boolean showIndicatorOnRetry)
    {
        TestConfigurations.isFacebookInviteTest();

        new ScorpApi().requestWelcome(context, new WelcomeRequest(), new ScorpApi.WelcomeListener() {
            @Override
            public void onWelcomeSuccess() {
                ScorpApi api = new ScorpApi();
                // The user id comes from Scorp's welcome response here, whereas startWithListener
                // reads the saved user id instead.
                api.getProfile(context, Scorp.getInstance().getWelcomeResponse(context).user_id, new ScorpApi.ProfileListener() {
                    @Override
                    public void onProfileLoaded(Profile profile) {
                        applyProfile(context, profile);
                    }
                });

                // Starts at once without waiting for the profile callback above, so MainActivity
                // may open before applyProfile has run.
                openMainWithBundle(context, extras);

            }

            @Override
            public void onWelcomeRetry() {
                try {
                    DialogManager.getInstance().dismissHud();
                    // Not cancelable, so the user must choose retry or cancel; retry calls
                    // startApp again, which sends a new welcome request rather than resuming
                    // midway. Any exception while building or showing the dialog is only printed.
                    new AlertDialog.Builder(
                            context)
                            .setMessage(context.getString(R.string.no_connection_try_again))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout(context);
                                }
                            }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (showIndicatorOnRetry)
                                DialogManager.getInstance().showHud(context);

                            startApp(context, extras, showIndicatorOnRetry);
                        }
                    }).setCancelable(false).create().show();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWelcomeUnauthorized() {
                DialogManager.getInstance().dismissHud();
                logout(context);
            }
        });
    }

    /**
     * Pushes a loaded profile into Crashlytics (user name), Scorp's saved profile and analytics
     * (the numeric id as a string, e.g. 42 becomes "42"). None of the startup paths wait for it
     * before moving on.
     */
    private void applyProfile(final Context context, Profile profile)
    {
        Crashlytics.setUserName(profile.user.username);
        Scorp.getInstance().saveProfile(profile, context);
        AnalyticsHelper.getInstance().setUserId(context, "" + profile.user.id);

    }

    /**
     * Callback for startWithListener; onReady fires when client variables have loaded.
     */
    public interface WellcomeListener
    {
        void onReady();
    }

    /**
     * Kept in a field rather than a local so the retry button inside the listener can hand the
     * same listener to fetchClientVariables again. The singleton shares it across calls, so a
     * later startWithListener replaces it and any older retry button then uses the newer one.
     */
    ScorpApi.ClientVariablesListener clientListener;

    /**
     * Like startApp, but hands control back through the listener instead of opening MainActivity,
     * and its profile fetch uses the saved user id. On an unauthorized welcome it calls logout
     * directly, which dismisses the HUD itself.
     */
    public void startWithListener(final Context context, final WellcomeListener listener)
    {
        new ScorpApi().requestWelcome(context, new WelcomeRequest(), new ScorpApi.WelcomeListener() {
            @Override
            public void onWelcomeSuccess() {

                ScorpApi api = new ScorpApi();
                api.getProfile(context, Scorp.getInstance().getSavedUserId(context), new ScorpApi.ProfileListener() {
                    @Override
                    public void onProfileLoaded(Profile profile) {
                        applyProfile(context, profile);
                    }
                });

                clientListener = new ScorpApi.ClientVariablesListener() {

                    @Override
                    public void onClientVariablesLoaded() {
                        listener.onReady();

                    }

                    @Override
                    public void onClientVariablesFailed() {
                        // Built on every failure but shown only under the check below; this dialog
                        // keeps the default cancelable behaviour, unlike startApp's.
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setMessage(context.getString(R.string.no_connection_try_again))
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout(context);
                                    }
                                }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry shows the HUD and refetches client variables only; the
                                // welcome and profile steps are not repeated.
                                DialogManager.getInstance().showHud(context);
                                ScorpApi api = new ScorpApi();
                                api.fetchClientVariables(context, clientListener);
                            }
                        }).create();

                        // Only prompt when no client variables are cached yet
                        if (Scorp.getInstance().getClientVariables(context) == null) {
                            alertDialog.show();
                        }
                    }
                };

                ScorpApi clientApi = new ScorpApi();
                clientApi.fetchClientVariables(context, clientListener);

            }

            @Override
            public void onWelcomeRetry() {
                try {
                    DialogManager.getInstance().dismissHud();
                    new AlertDialog.Builder(
                            context)
                            .setMessage(context.getString(R.string.no_connection_try_again))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout(context);
                                }
                            }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Here retry repeats the whole chain through startWithListener and
                            // always shows the HUD.
                            DialogManager.getInstance().showHud(context);
                            startWithListener(context, listener);
                        }
                    }).create().show();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWelcomeUnauthorized() {
                logout(context);
            }
        });
    }

    /**
     * Startup without extras; retries show the HUD.
     */
    public void start(Context context)
    {
        startApp(context, null, true);
    }

    /**
     * Resets the saved user id to 0 and ends the Facebook session. Inside LoginActivity it stays
     * on the current screen and re-shows the login fragments; anywhere else returnToLogin also
     * sends a server logout and replaces the task with the login screen.
     */
    private void logout(Context context)
    {
        DialogManager.getInstance().dismissHud();
        Scorp.getInstance().setSavedUserId(context, 0);
        LoginManager.getInstance().logOut();

        if (context instanceof LoginActivity)
        {
            // Only this branch clears the token here; the other branch leaves that to
            // returnToLogin.
            Scorp.getInstance().setToken(context, null);
            ((LoginActivity)context).showFragments();
        }
        else
            getInstance().returnToLogin(context, false);
    }

    /**
     * Runs the welcome and profile chain after sign-up, then proceedAfterSignUp picks the friends
     * screen or home. The analytics event is logged at the start of every call, so each retry logs
     * it again.
     */
    public void onSignUpComplete(final Context context, final boolean fromSignUp)
    {
        AnalyticsHelper.getInstance().logEventWithUserType(context, AnalyticsHelper.SU_COMPLETELY_SUCCESS, null);

        new ScorpApi().requestWelcome(context, new WelcomeRequest(), new ScorpApi.WelcomeListener() {
            @Override
            public void onWelcomeSuccess() {

                ScorpApi api = new ScorpApi();
                api.getProfile(context, Scorp.getInstance().getWelcomeResponse(context).user_id, new ScorpApi.ProfileListener() {
                    @Override
                    public void onProfileLoaded(Profile profile) {
                        applyProfile(context, profile);
                    }
                });

                // Starts right away; the profile may be applied after the next screen has opened.
                proceedAfterSignUp(context, fromSignUp);

            }

            @Override
            public void onWelcomeRetry() {
                try {
                    DialogManager.getInstance().dismissHud();
                    new AlertDialog.Builder(
                            context)
                            .setMessage(context.getString(R.string.no_connection_try_again))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout(context);
                                }
                            }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogManager.getInstance().showHud(context);
                            onSignUpComplete(context, fromSignUp);
                        }
                    }).create().show();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWelcomeUnauthorized() {
                logout(context);
            }
        });
    }

    /**
     * Opens FacebookFriendsActivity flagged from_signup and finishes the caller, so back does not
     * return to it; the context must be an AppCompatActivity.
     */
    public void openFacebookFriends(Context context)
    {
        Intent intent = new Intent(context, FacebookFriendsActivity.class);
        intent.putExtra("from_signup", true);
        context.startActivity(intent);
        ((AppCompatActivity)context).finish();
    }

    /**
     * The caller stays open here, and from_signup is set to true as in openFacebookFriends.
     */
    public void openProfile(Context context, int userId)
    {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("from_signup", true);
        context.startActivity(intent);
    }

    /**
     * Fetches client variables and opens MainActivity on success. On failure it dismisses the HUD
     * and shows the retry dialog every time, even when variables are cached, unlike
     * proceedAfterSignUp.
     */
    private void openMainWithBundle(final Context context, final Bundle bundle)
    {
        ScorpApi api = new ScorpApi();
        api.fetchClientVariables(context, new ScorpApi.ClientVariablesListener() {
            @Override
            public void onClientVariablesLoaded() {
                openMain(context, bundle);
            }

            @Override
            public void onClientVariablesFailed() {
                DialogManager.getInstance().dismissHud();
                new AlertDialog.Builder(
                        context)
                        .setMessage(context.getString(R.string.no_connection_try_again))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout(context);
                            }
                        }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogManager.getInstance().showHud(context);
                        openMainWithBundle(context, bundle);
                    }
                }).create().show();
            }
        });
    }

    /**
     * Same client-variables gate as openMainWithBundle but ends in openHomeOrFriends; retry
     * re-runs only this fetch, not the welcome request.
     */
    private void proceedAfterSignUp(final Context context, final boolean fromSignUp)
    {
        ScorpApi api = new ScorpApi();
        api.fetchClientVariables(context, new ScorpApi.ClientVariablesListener() {
            @Override
            public void onClientVariablesLoaded() {
                openHomeOrFriends(context, fromSignUp);
            }

            @Override
            public void onClientVariablesFailed() {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.no_connection_try_again))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout(context);
                            }
                        }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogManager.getInstance().showHud(context);
                        proceedAfterSignUp(context, fromSignUp);
                    }
                }).create();

                // Cached client variables suppress the prompt.
                if (Scorp.getInstance().getClientVariables(context) == null){
                    alertDialog.show();
                }
            }
        });
    }


    /**
     * Both branches dismiss the HUD and finish the current activity. The sign-up branch sets
     * Scorp's flags first, so fromSignUp is stored as true only on that path and
     * signUpLoggingActive is switched off.
     */
    public void openHomeOrFriends(Context context, boolean fromSignUp)
    {
        DialogManager.getInstance().dismissHud();
        if (fromSignUp)
        {
            Scorp.getInstance().signUpLoggingActive = false;
            Scorp.getInstance().fromSignUp = fromSignUp;
            openFacebookFriends(context);
        }else
        {
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
            ((AppCompatActivity) context).finish();
        }
    }


    /**
     * Extras reach MainActivity only when the bundle is non-null; start passes null, so none are
     * added on that path.
     */
    private void openMain(Context context, Bundle bundle)
    {
        DialogManager.getInstance().dismissHud();
        Intent intent = new Intent(context, MainActivity.class);
        if (bundle != null)
            intent.putExtras(bundle);

        context.startActivity(intent);
        ((AppCompatActivity) context).finish();
    }

    public void openEditProfile(Context context)
    {
        context.startActivity(new Intent(context, EditProfileActivity.class));
    }

    /**
     * The token is read for the server logout before setToken(null) clears it; swapping these
     * steps would send a null token. The logout call gets a null listener, so its result is not
     * awaited and openLogin runs right away. PostActivity.pageSelectionCount is reset to 0 as part
     * of leaving the session.
     */
    public void returnToLogin(final Context context, boolean noAnimation) {

        ScorpApi scorpApi = new ScorpApi();
        scorpApi.logout(context, Scorp.getInstance().getToken(context), null);

        PostActivity.pageSelectionCount = 0;

        Scorp.getInstance().setToken(context, null);

        try
        {
            // Wrapped so a failure in the Facebook logout still reaches openLogin.
            LoginManager.getInstance().logOut();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        openLogin(context, noAnimation);
    }

    /**
     * Finishes this task's activities and opens the login screen, without the server logout that
     * returnToLogin sends first.
     */
    public void openLogin(Context context, boolean noAnimation) {
        // LoginActivityType1 when ABTestHelper reports sign-up mode enabled, otherwise
        // LoginActivity.
        Intent intent = new Intent(context, ABTestHelper.getInstance().isSignupModeEnabled(context) ? LoginActivityType1.class : LoginActivity.class);

        if (noAnimation)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // finishAffinity below finishes this activity and those beneath it that share its
        // affinity, so back from the login screen does not reach them; the context must be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity)context).finishAffinity();
        context.startActivity(intent);
    }

    public void openContentGroup(Context context)
    {
        context.startActivity(new Intent(context, ContentGroupActivity.class));
    }

    /**
     * Logs a RESTART entry through logCrash, then replaces the task's activities with a fresh
     * MainActivity; overridePendingTransition(0, 0) suppresses the switch animation.
     */
    public void restartApplication(Context context)
    {
        LogManager.getInstance().logCrash("RESTART", "RESTART APPLICATION", context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity)context).finishAffinity();
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(0, 0);
    }

    /**
     * Created eagerly at class load; with the private constructor this is the one instance in the
     * shown code, so its fields are shared by every caller.
     */
    private static Navigator ourInstance = new Navigator();

    public static Navigator getInstance() {
        return ourInstance;
    }

    private Navigator() {
    }

    /**
     * Every show method below passes SLIDE_RIGHT.
     */
    public enum FragmentAnimation {
        SLIDE_RIGHT, SLIDE_LEFT, FADE_IN, FADE_OUT
    }
    /**
     * Shows LoginEmailFragment for the HomeScreen and records a back stack entry, so back returns
     * to the fragment it replaced.
     */
    public void showFragmentA(Context context, ViewGroup containerLayoutID, HomeScreen HomeScreen) {
        LoginEmailFragment fragment = LoginEmailFragment.newInstance(HomeScreen);
        replaceFragment(context, fragment, containerLayoutID, FragmentAnimation.SLIDE_RIGHT, true);
    }

    /**
     * The WithRetain variants of A and B replace without a back stack entry, so back does not
     * restore the fragment they replaced; C's WithRetain variant still records one.
     */
    public void showFragmentAWithRetain(Context context, ViewGroup containerLayoutID, BaseScreen screen) {
        LoginFragment2 fragment = LoginFragment2.newInstance(containerLayoutID, screen);
        replaceFragment(context, fragment, containerLayoutID, FragmentAnimation.SLIDE_RIGHT, false);
    }

    public void showFragmentBWithRetain(Context context, ViewGroup containerLayoutID, BaseScreen screen) {
        LoginFragment fragment = LoginFragment.newInstance(containerLayoutID, screen);
        replaceFragment(context, fragment, containerLayoutID, FragmentAnimation.SLIDE_RIGHT, false);
    }

    public void showFragmentB(Context context, ViewGroup containerLayoutID, HomeScreen HomeScreen) {
        EmailLoginFragment fragment = EmailLoginFragment.newInstance(HomeScreen);
        replaceFragment(context, fragment, containerLayoutID, FragmentAnimation.SLIDE_RIGHT, true);
    }

    /**
     * Passes the container and the TabScreen to SignUpFragment2 and records a back stack entry.
     */
    public void showFragmentC(Context context, ViewGroup containerLayoutID, TabScreen fragmentManager) {
        SignUpFragment2 fragment = SignUpFragment2.newInstance(containerLayoutID, fragmentManager);
        replaceFragment(context, fragment, containerLayoutID, FragmentAnimation.SLIDE_RIGHT, true);
    }

    public void showFragmentCWithRetain(Context context, ViewGroup containerLayoutID, TabScreen fragmentManager) {
        SignUpFragment fragment = SignUpFragment.newInstance(containerLayoutID, fragmentManager);
        replaceFragment(context, fragment, containerLayoutID, FragmentAnimation.SLIDE_RIGHT, true);
    }

    private Fragment lastFrament;



    /**
     * pageNumber travels under the key postId, and PostActivity is started for a result with
     * request code 300, so its result comes back to the calling activity's onActivityResult under
     * that code.
     */
    public void openPost(Context context, FeedResponse response, int pageNumber)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("postId", pageNumber);
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtras(bundle);
        ((Activity)context).startActivityForResult(intent, 300);
    }

    /**
     * Replaces whatever sits in the container's view id with the fragment, so the container must
     * have an id and the context must be an AppCompatActivity. When addToBackStack is true the
     * entry gets a unique name built from the fragment's class.
     */
    public void replaceFragment(Context context, Fragment fragment, ViewGroup container, FragmentAnimation  animation, boolean addToBackStack) {



        FragmentManager fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.replace(container.getId(), fragment);

        if (addToBackStack)
        {
            // Random suffix keeps back stack entry names unique
            String backStateName =  fragment.getClass().getName().toString() + new Random().nextInt();
            // nextInt can be negative, so a name may look like
            // "com.lordavex.fragments.SignUpFragment-42".
            ft.addToBackStack(backStateName);
        }

        // Logs the back stack as it stands before this transaction commits, so the entry just
        // added is not yet counted; with two earlier entries it logs two lines.
        for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
            Log.i("BACK_STACK", "Found fragment: " + fragmentManager.getBackStackEntryAt(entry).getId());
        }

        // Lets the replace go through even after the activity has saved its state, at the cost
        // that the change can be lost when that state is restored; the commit itself runs
        // asynchronously.
        ft.commitAllowingStateLoss();
    }
}

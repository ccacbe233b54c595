/*
 * Shows the general settings screen from a preference XML resource and keeps its switches and
 * checkboxes in step with the user's privacy settings on the server. initPreferences looks up each
 * preference by key, attaches one shared change listener and one shared click listener, and sets
 * the starting checked states from the profile and welcome response cached by Scorp. Toggling a
 * privacy control either sends the new value at once or first asks for confirmation in a dialog.
 * Each privacy setter posts a JSON body with a "privacy" key and, on success, writes the same
 * string into the cached profile so later reads agree with the server. Taps on other rows open
 * sub-screens of the host, web pages, topic selection or an account-closing flow. The host must be
 * a SettingsActivity, because onResume and the click listener cast to it.
 */
package com.lordavex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.R;
import com.lordavex.activities.GenericWebViewActivity;
import com.lordavex.activities.MainActivity;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.activities.TopicCategorySelectionActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.WelcomeRequest;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;
import com.lordavex.utils.Scorp;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of general settings tab. Also sets privacy settings.
 */

public class ProfileSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Switch preferences found by initPreferences and kept here so the change listener and the
     * dialog callbacks can reset their checked state after the user confirms or cancels.
     */
    private SwitchPreferenceCompat privacyPreference, allowEveryonePreference, allowShufflePreference, shuffleShowPreference;
    /**
     * The two comment checkboxes work as a pair: the change listener sets the other box to the
     * opposite of the one changed, so after any change one is checked and the other is not.
     */
    private CheckBoxPreference commentEveryonePreference, commentFollowersPreference;
    /**
     * Shared by every confirmation dialog in this class; a new dialog is created and shown only
     * when this one is null or no longer showing, so at most one warning is on screen at a time.
     */
    private AlertDialog dialog;

    /**
     * Handles every switch and checkbox by key. It returns true for each key, so the preference
     * always keeps the value the user just picked; for turning-off cases that need confirmation,
     * the dialog callbacks later force the checked state back if the user cancels.
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Every preference wired to this listener is a switch or a checkbox, so newValue is a
            // Boolean here.
            boolean switchValue = (Boolean) newValue;

            // Turning post sharing on is sent at once; turning it off only opens a warning, and
            // the server call waits for the positive button in showShareWarning.
            if (preference.getKey().compareTo("pref_key_privacy") == 0) {
                if (switchValue) {
                    setSharePrivacy(true);
                } else {
                    showShareWarning();
                }
            } else if (preference.getKey().compareTo("pref_key_allow_everyone") == 0) {
                // Turning on is logged, sent at once, and the switch is set checked again
                // explicitly; turning off is logged and then left to showAllowEveryoneDialog,
                // which decides whether the server is told.
                if (switchValue) {
                    AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_ALLOW_TEXTS_EVERYONE_ON, null);
                    setPrivateMessagePrivacy(true);
                    allowEveryonePreference.setChecked(true);
                } else {
                    AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_ALLOW_TEXTS_EVERYONE_OFF, null);
                    showAllowEveryoneDialog();
                }
            } else if (preference.getKey().compareTo("pref_key_allow_shuffle") == 0) {
                // Same pattern as the private message switch: on is sent immediately, off waits
                // for showShuffleOffDialog.
                if (switchValue) {
                    AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_SHOW_ME_SHUFFLE_ON, null);
                    setAnonymousMessagePrivacy(true);
                    allowShufflePreference.setChecked(true);

                } else {
                    AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_SHOW_ME_SHUFFLE_OFF, null);
                    showShuffleOffDialog();
                }
            } else if (preference.getKey().compareTo("pref_key_comment_everyone") == 0) {
                // Checking "everyone" sends "everyone" and clears the followers box; unchecking it
                // sends "followings" and checks the followers box.
                if (switchValue) {
                    setCommentPrivacy(switchValue);
                    commentFollowersPreference.setChecked(false);
                } else {
                    setCommentPrivacy(switchValue);
                    commentFollowersPreference.setChecked(true);
                }
            } else if (preference.getKey().compareTo("pref_key_comment_followers") == 0) {
                // Works inversely to the everyone box. For example, checking followers gives
                // switchValue true, so setCommentPrivacy(false) sends "followings" and the
                // everyone box is cleared; unchecking it sends "everyone" and checks the everyone
                // box again.
                if (switchValue) {
                    setCommentPrivacy(!switchValue);
                    commentEveryonePreference.setChecked(false);
                } else {
                    setCommentPrivacy(!switchValue);
                    commentEveryonePreference.setChecked(true);
                }
            } else if (preference.getKey().compareTo("pref_key_shuffle_show") == 0) {
                // The switch means "show me", while the server call and the cache store the
                // opposite flag, shuffle_hidden, so the value is negated in each place below.
                shuffleShowPreference.setChecked(switchValue);
                new ScorpApi().setShuffleHidden(getContext(), !switchValue, null);

                //Setting the welcome response.
                WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());
                // With no cached user settings there is nothing to patch, so a fresh welcome
                // request runs first and the flag is written only after it succeeds; the retry and
                // unauthorized outcomes leave the cache as it was.
                if (welcomeResponse == null || welcomeResponse.user == null || welcomeResponse.user.settings == null) {
                    new ScorpApi().requestWelcome(getContext(), new WelcomeRequest(), new ScorpApi.WelcomeListener() {
                        @Override
                        public void onWelcomeSuccess() {
                            WelcomeResponse welcomeResponse1 = Scorp.getInstance().getWelcomeResponse(getContext());
                            if (welcomeResponse1 != null && welcomeResponse1.user != null && welcomeResponse1.user.settings != null) {
                                // switchValue is captured from the enclosing call, so the flag
                                // written here is the one the user chose, even though this
                                // callback runs later.
                                welcomeResponse1.user.settings.shuffle_hidden = !switchValue;
                                Scorp.getInstance().saveWelcomeResponse(welcomeResponse1, getContext());
                            }
                        }

                        @Override
                        public void onWelcomeRetry() {

                        }

                        @Override
                        public void onWelcomeUnauthorized() {

                        }
                    });
                } else {
                    // The cache already holds settings, so the flag is patched in place and saved
                    // without a welcome request.
                    welcomeResponse.user.settings.shuffle_hidden = !switchValue;
                    Scorp.getInstance().saveWelcomeResponse(welcomeResponse, getContext());

                }
            }

            return true;
        }
    };

    /**
     * Handles row taps by key and returns false for every key, including those it acts on; keys
     * that match no branch fall straight through to that return.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Rules and content rows open sub-screens through the host, which must be a
            // SettingsActivity or the cast throws.
            if (preference.getKey().compareTo("pref_key_rules") == 0) {
                ((SettingsActivity) getActivity()).showRulesFragment();
            } else if (preference.getKey().compareTo("pref_key_content") == 0)
                ((SettingsActivity) getActivity()).showContentFragment();
            else if (preference.getKey().compareTo("pref_key_logout") == 0) {
                showLogoutDialog();
            } else if (preference.getKey().compareTo("pref_key_topic_category") == 0) {
                // Topic selection opens only when the cached settings say show_categories; with no
                // cached settings, or the flag false, the tap does nothing.
                WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());
                if (welcomeResponse != null && welcomeResponse.user != null && welcomeResponse.user.settings != null) {
                    boolean show_categories = welcomeResponse.user.settings.show_categories;
                    if (show_categories) {
                        Intent activityLauncher = new Intent(getContext(), TopicCategorySelectionActivity.class);
                        activityLauncher.putExtra("source", "settings");
                        // The optional header text is passed only when the whole chain down to
                        // topic_category_texts exists; otherwise the activity gets just the
                        // "source" extra.
                        if (welcomeResponse.settings != null && welcomeResponse.settings.extra_options != null && welcomeResponse.settings.extra_options.topic_category_texts != null)
                            activityLauncher.putExtra("topic_category_text", welcomeResponse.settings.extra_options.topic_category_texts.settings_text);
                        startActivity(activityLauncher);
                    }
                }
            } else if (preference.getKey().compareTo("pref_key_partner_program") == 0) {
                // Asks the server for a login-backed page and expects a JSON body with a "url"
                // string, which opens in the in-app web view titled with the partner program
                // label.
                new ScorpApi().hybridLogin(getContext(), new ScorpApi.GenericResponseListener() {
                    @Override
                    public void GenericResponseSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String url = jsonObject.getString("url");
                            Intent intent = new Intent(getContext(), GenericWebViewActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", getString(R.string.profile_settings_partner_program));
                            startActivity(intent);
                        } catch (JSONException e) {
                            // A missing or malformed "url" ends here with a generic error toast,
                            // and no page is opened.
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.error_warning, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void GenericResponseFailed() {
                        // A failed request shows the same generic toast as a bad response body.
                        Toast.makeText(getContext(), R.string.error_warning, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (preference.getKey().compareTo("pref_key_close_account") == 0) {
                // The first dialog chooses the kind of closing: the positive button leads to
                // permanent deletion and the negative one to temporary deactivation, each behind a
                // second confirmation dialog.
                DialogManager.getInstance().showTitledTwoButtonDialog(getString(R.string.please_select), "", R.string.account_close_permanently, R.string.account_close_temporarily, getContext(), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                        DialogManager.getInstance().showTwoButtonDialog(getString(R.string.your_account_will_be_deleted), R.string.close_account_positive, R.string.close_account_negative, getContext(), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                // The request body is {"permanent": true}; JSONObject.put throws
                                // only for a null key, so this catch is not reached with the
                                // literal key used here.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("permanent", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new ScorpApi().closeAccount(getContext(), new ScorpApi.GenericResponseListener() {
                                    @Override
                                    public void GenericResponseSuccess(String response) {
                                        // Success and failure both send the user back to login, so
                                        // the screen is left whatever the server answered.
                                        Navigator.getInstance().returnToLogin(getContext(), false);
                                    }

                                    @Override
                                    public void GenericResponseFailed() {
                                        Navigator.getInstance().returnToLogin(getContext(), false);
                                    }
                                }, jsonObject);

                            }
                        }, new MaterialDialog.SingleButtonCallback() {
                            // Cancelling the second dialog does nothing and leaves the account as
                            // it is.
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {

                            }
                        });
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                        DialogManager.getInstance().showTwoButtonDialog(getString(R.string.your_account_will_be_deactivated), R.string.account_close_temporarily, R.string.close_account_negative, getContext(), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                // Same flow as the permanent branch, but the body is {"permanent":
                                // false}.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("permanent", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new ScorpApi().closeAccount(getContext(), new ScorpApi.GenericResponseListener() {
                                    @Override
                                    public void GenericResponseSuccess(String response) {
                                        Navigator.getInstance().returnToLogin(getContext(), false);
                                    }

                                    @Override
                                    public void GenericResponseFailed() {
                                        Navigator.getInstance().returnToLogin(getContext(), false);
                                    }
                                }, jsonObject);

                            }
                        }, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {

                            }
                        });
                    }
                });
            } else if (preference.getKey().compareTo("pref_key_privacy_terms") == 0) {
                // The tap is logged, then the terms page is chosen from the default locale: only
                // the exact string "tr_TR" picks the Turkish page, so a locale such as plain "tr"
                // gets the default page.
                AnalyticsHelper.getInstance().logEventWithUserType(getActivity(), AnalyticsHelper.SU_LOGIN_PRIVACY_CLICKED, null);
                String url;
                if (Locale.getDefault().toString().equals("tr_TR")) {
                    url = "https://privacy.example/pp_tos_tr.html";
                } else {
                    url = "https://privacy.example/pp_tos.html";
                }
                Intent intent = new Intent(getContext(), GenericWebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            return false;
        }
    };

    /**
     * Builds the list view, gives it a white background, then wires and seeds the preferences;
     * every step is preceded by a crash-log breadcrumb.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_CREATE_VIEW", getContext());

        // The base class builds the list from the hierarchy already inflated in
        // onCreatePreferences, which runs during onCreate, so initPreferences below can find each
        // key.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null)
            view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        // Must run after super.onCreateView: it needs the inflated preferences and fills the
        // fields the listeners rely on. It runs on each view creation, so listeners and checked
        // states are set again whenever the view is rebuilt.
        initPreferences();
        updateTabUi();
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Each time the screen returns to the front the host's logout item is made visible again; the
     * cast requires a SettingsActivity host.
     */
    public void onResume() {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_RESUME", getContext());
        super.onResume();
        ((SettingsActivity) getActivity()).setLogoutVisible(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_CREATE", getContext());
        // Adds a separate breadcrumb when the fragment is recreated from saved state.
        if (savedInstanceState != null)
            LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_CREATE/SAVED_INSTANCE_STATE_NOT_NULL", getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_CREATE_PREFERENCES", getContext());
        // Inflates R.xml.preference; each key looked up in initPreferences must exist there,
        // because the findPreference results are used without null checks.
        addPreferencesFromResource(R.xml.preference);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_OPTIONS_ITEM_SELECTED", getContext());
        // The home/up item is consumed here with no further action, so the base class never sees
        // it; other items go to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_ATTACH", getContext());
        super.onAttach(context);
        if (context instanceof MainActivity) {
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "SET_USER_VISIBLE_HINT", getContext());
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the tab UI on every call, whether the fragment became visible or not.
        updateTabUi();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_HIDDEN_CHANGED", getContext());
        super.onHiddenChanged(hidden);
        // Refreshes only when the fragment is shown again, not when it is hidden.
        if (!hidden) {
            updateTabUi();
        }
    }

    /**
     * Looks up each preference by key, wires listeners, and sets the starting visibility and
     * checked states from cached data. It reads the profile several times and dereferences
     * privacy, share and comment without null checks, so a cached profile with those parts is
     * required.
     */
    public void initPreferences() {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "INITIALIZE", getContext());
        Preference rulesPref = findPreference("pref_key_rules");
        Preference contentPref = findPreference("pref_key_content");
        Preference settingsChoicePref = findPreference("pref_key_settings_choice");
        Preference closeAccount = findPreference("pref_key_close_account");
        Preference privacyTermsPref = findPreference("pref_key_privacy_terms");

        Preference topicCategory = findPreference("pref_key_topic_category");
        // Hidden by default and shown only when the cached welcome settings say show_categories; a
        // missing cache keeps the row hidden.
        topicCategory.setVisible(false);
        WelcomeResponse welcomeResponse = Scorp.getInstance().getWelcomeResponse(getContext());
        if (welcomeResponse != null && welcomeResponse.user != null && welcomeResponse.user.settings != null) {
            if (welcomeResponse.user.settings.show_categories) {
                topicCategory.setVisible(true);
            }
        }

        Preference partnerProgram = findPreference("pref_key_partner_program");
        // Same rule for the partner program row, keyed on partner_program_active.
        partnerProgram.setVisible(false);
        if (welcomeResponse != null && welcomeResponse.user != null && welcomeResponse.user.settings != null)
            if (welcomeResponse.user.settings.partner_program_active)
                partnerProgram.setVisible(true);

        privacyPreference = (SwitchPreferenceCompat) findPreference("pref_key_privacy");
        commentEveryonePreference = (CheckBoxPreference) findPreference("pref_key_comment_everyone");
        commentFollowersPreference = (CheckBoxPreference) findPreference("pref_key_comment_followers");
        allowEveryonePreference = (SwitchPreferenceCompat) findPreference("pref_key_allow_everyone");
        allowShufflePreference = (SwitchPreferenceCompat) findPreference("pref_key_allow_shuffle");
        shuffleShowPreference = (SwitchPreferenceCompat) findPreference("pref_key_shuffle_show");

        // settingsChoicePref matches no branch of the click listener, so the listener only returns
        // false for it.
        rulesPref.setOnPreferenceClickListener(preferenceClickListener);
        contentPref.setOnPreferenceClickListener(preferenceClickListener);
        settingsChoicePref.setOnPreferenceClickListener(preferenceClickListener);
        topicCategory.setOnPreferenceClickListener(preferenceClickListener);
        partnerProgram.setOnPreferenceClickListener(preferenceClickListener);
        closeAccount.setOnPreferenceClickListener(preferenceClickListener);
        privacyTermsPref.setOnPreferenceClickListener(preferenceClickListener);

        // Listeners are attached before the starting values are set below, but setChecked called
        // from code does not call the change listener, so setting those values sends nothing to
        // the server.
        privacyPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        allowEveryonePreference.setOnPreferenceChangeListener(preferenceChangeListener);
        allowShufflePreference.setOnPreferenceChangeListener(preferenceChangeListener);
        shuffleShowPreference.setOnPreferenceChangeListener(preferenceChangeListener);

        commentEveryonePreference.setOnPreferenceChangeListener(preferenceChangeListener);
        commentFollowersPreference.setOnPreferenceChangeListener(preferenceChangeListener);

        //Arrange initial values
        if (Scorp.getInstance().getProfile(getContext()).privacy.share.post.equals("everyone"))
            privacyPreference.setChecked(true);
        else if (Scorp.getInstance().getProfile(getContext()).privacy.share.post.equals("me"))
            privacyPreference.setChecked(false);

        // privacy.chat may be null in the cached profile; then both chat switches keep their
        // current state. As with post sharing above, a value other than the two expected strings
        // also leaves a switch unchanged.
        if (Scorp.getInstance().getProfile(getContext()).privacy.chat != null) {
            if (Scorp.getInstance().getProfile(getContext()).privacy.chat.private_message.equals("everyone"))
                allowEveryonePreference.setChecked(true);
            else if (Scorp.getInstance().getProfile(getContext()).privacy.chat.private_message.equals("followings"))
                allowEveryonePreference.setChecked(false);

            if (Scorp.getInstance().getProfile(getContext()).privacy.chat.anonymous_message.equals("open"))
                allowShufflePreference.setChecked(true);
            else if (Scorp.getInstance().getProfile(getContext()).privacy.chat.anonymous_message.equals("closed"))
                allowShufflePreference.setChecked(false);
        }

        // Both comment boxes are set together, so the pair starts out opposite whenever create is
        // "everyone" or "followings".
        if (Scorp.getInstance().getProfile(getContext()).privacy.comment.create.equals("everyone")) {
            commentEveryonePreference.setChecked(true);
            commentFollowersPreference.setChecked(false);
        } else if (Scorp.getInstance().getProfile(getContext()).privacy.comment.create.equals("followings")) {
            commentFollowersPreference.setChecked(true);
            commentEveryonePreference.setChecked(false);
        }
        // Reads shuffle_hidden through a chain where any link may be null; any exception, such as
        // a missing cached welcome response, leaves the switch in its current state.
        try {
            boolean isHidden = Scorp.getInstance().getWelcomeResponse(getContext()).user.settings.shuffle_hidden;
            shuffleShowPreference.setChecked(!isHidden);
        } catch (Exception e) {
            //Nothing to do.
        }

    }

    /**
     * Only adds a breadcrumb; it does no UI work, so the lifecycle calls to it only add log
     * entries.
     */
    private void updateTabUi() {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "SET_TAB_UI", getContext());
    }

    /**
     * Confirms turning off "show me in shuffle". Yes sends "closed" and keeps the switch off;
     * cancel checks the switch again without a server call, undoing the value the change listener
     * already accepted.
     */
    private void showShuffleOffDialog() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_SHOW_ME_SHUFFLE_OFF_CONFIRMATION, null);
                        setAnonymousMessagePrivacy(false);
                        allowShufflePreference.setChecked(false);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_SHOW_ME_SHUFFLE_OFF_CANCELLATION, null);
                        allowShufflePreference.setChecked(true);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(getString(R.string.yes_lowercase), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel_lowercase), dialogClickListener);
        builder.setMessage(getString(R.string.show_shuffle_confirmation_dialog))
                .setTitle(getString(R.string.warning));

        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();
            // Not cancelable, so the user must press a button, and one of the two callbacks always
            // runs to settle the switch.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Confirms turning off messages from everyone. Yes sends "followings" and keeps the switch
     * off; cancel checks the switch again without a server call.
     */
    private void showAllowEveryoneDialog() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_ALLOW_TEXTS_EVERYONE_OFF_CONFIRMATION, null);
                        setPrivateMessagePrivacy(false);
                        allowEveryonePreference.setChecked(false);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        AnalyticsHelper.getInstance().logToDestination(getContext(), AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.SETTINGS_ALLOW_TEXTS_EVERYONE_OFF_CANCELLATION, null);
                        allowEveryonePreference.setChecked(true);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(getString(R.string.yes_lowercase), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel_lowercase), dialogClickListener);
        builder.setMessage(getString(R.string.allow_everyone_confirmation_dialog))
                .setTitle(getString(R.string.warning));
        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();
            // Not cancelable, for the same reason as the shuffle dialog: a button callback must
            // settle the switch.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Maps true to "everyone" and false to "followings", posts it, and on success stores the value
     * in the cached profile's comment create field. Failures and exceptions are ignored, so the
     * checkboxes can then differ from the server until the screen is rebuilt.
     */
    private void setCommentPrivacy(boolean value) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "SET_COMMENT_PRIVACY", getContext());
        try {
            final String compiledValue;
            if (value)
                compiledValue = "everyone";
            else
                compiledValue = "followings";

            JSONObject commentSettings = new JSONObject();
            commentSettings.put("privacy", compiledValue);

            new ScorpApi().updateCommentPrivacy(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    // A null profile means nothing is cached; when present, privacy.comment must
                    // be non-null because it is dereferenced without a check.
                    Profile myProfile = Scorp.getInstance().getProfile(getContext());
                    if (myProfile != null) {
                        myProfile.privacy.comment.create = compiledValue;
                        Scorp.getInstance().saveProfile(myProfile, getContext());
                    }
                }

                @Override
                public void GenericResponseFailed() {

                }
            }, commentSettings);
        } catch (Exception e) {

        }
    }

    /**
     * Builds the logout confirmation with logout and cancel buttons; neither switch case does any
     * work, so either button only closes the dialog.
     */
    private void showLogoutDialog() {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "BUILD_LOGOUT_WARNING", getContext());
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(getString(R.string.profile_settings_logout), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        builder.setMessage(getString(R.string.profile_settings_logout_confirmation))
                .setTitle(getString(R.string.warning));
        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Warns before turning post sharing off. Confirm sends "me"; cancel checks the switch again,
     * undoing the off state the change listener accepted.
     */
    private void showShareWarning() {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "BUILD_SHARE_WARNING", getContext());
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        setSharePrivacy(false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        privacyPreference.setChecked(true);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(getString(R.string.confirm), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        builder.setMessage(getString(R.string.profile_settings_share_off_warning))
                .setTitle(getString(R.string.warning));
        // Uses the shared dialog field, so this warning is not shown while another confirmation
        // dialog is still on screen.
        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Maps true to "open" and false to "closed" for anonymous messages and, on success, writes the
     * value into privacy.chat.anonymous_message; chat must then be non-null, since it is not
     * checked. Exceptions are only printed.
     */
    private void setAnonymousMessagePrivacy(boolean value) {

        try {
            final String compiledValue;
            if (value)
                compiledValue = "open";
            else
                compiledValue = "closed";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("privacy", compiledValue);


            new ScorpApi().updateAnonymousMessagePrivacy(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    Profile myProfile = Scorp.getInstance().getProfile(getContext());
                    if (myProfile != null) {
                        myProfile.privacy.chat.anonymous_message = compiledValue;
                        Scorp.getInstance().saveProfile(myProfile, getContext());
                    }

                }

                @Override
                public void GenericResponseFailed() {

                }
            }, 2, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same "everyone"/"followings" mapping as comment privacy but sends it to the chat
     * endpoint and, on success, stores it in privacy.chat.private_message. Exceptions are only
     * printed and failures are ignored.
     */
    private void setPrivateMessagePrivacy(boolean value) {

        try {
            final String compiledValue;
            if (value) {
                compiledValue = "everyone";
            } else {
                compiledValue = "followings";
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("privacy", compiledValue);

            new ScorpApi().updateChatPrivacy(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    Profile myProfile = Scorp.getInstance().getProfile(getContext());
                    if (myProfile != null) {
                        myProfile.privacy.chat.private_message = compiledValue;
                        Scorp.getInstance().saveProfile(myProfile, getContext());
                    }
                }

                @Override
                public void GenericResponseFailed() {

                }
            }, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps true to "everyone" and false to "me", the same strings initPreferences reads back for
     * the privacy switch; success and failure each leave their own breadcrumb, and only success
     * updates the cache.
     */
    private void setSharePrivacy(boolean value) {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "SET_SHARE_PRIVACY", getContext());
        try {
            final String compiledValue;
            if (value) {
                compiledValue = "everyone";
            } else {
                compiledValue = "me";
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("privacy", compiledValue);

            new ScorpApi().updateSharePrivacy(getActivity(), new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "SET_SHARE_PRIVACY/GENERIC_RESPONSE_SUCCESS", getContext());
                    Profile myProfile = Scorp.getInstance().getProfile(getContext());
                    if (myProfile != null) {
                        myProfile.privacy.share.post = compiledValue;
                        Scorp.getInstance().saveProfile(myProfile, getContext());
                    }
                }

                @Override
                public void GenericResponseFailed() {
                    LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "SET_SHARE_PRIVACY/GENERIC_RESPONSE_FAILED", getContext());

                }
            }, jsonObject);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // Like onPause below, this only adds a breadcrumb before handing off to the base class.
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_DESTROY", getContext());
        super.onDestroy();

    }

    @Override
    public void onPause() {
        LogManager.getInstance().logCrash("PROFILE_SETTINGS_FRAGMENT", "ON_PAUSE", getContext());
        super.onPause();
    }
}

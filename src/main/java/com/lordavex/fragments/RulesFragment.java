/*
 * Fetches the rules text for the device language and shows it, with a loading bar and a failure
 * text that retries when tapped. onCreateView calls initViews, which reads the arguments, wires
 * the views and starts the first request. The response callback either fills the text and hides
 * both indicators, or hides the bar and shows the failure text; a parse error is handled like a
 * network failure.
 */
package com.lordavex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.SettingsActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.LogManager;

import java.util.Locale;

import org.json.JSONObject;

public class RulesFragment extends BaseFragment {

    private TextView rulesText;
    private ProgressBar loadingBar;
    private TextView connectionFailureText;
    private SettingsActivity settingsActivity;
    /**
     * Taken from the "isFirstTime" argument; false when no arguments were set.
     */
    private boolean isFirstTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View view = inflater.inflate(R.layout.fragment_rules, container, false);
        initViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    public static RulesFragment newInstance() {
        return new RulesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only when the host is a SettingsActivity, otherwise left null.
        if(context instanceof SettingsActivity){
            settingsActivity = (SettingsActivity)context;
        }
    }

    private void initViews(View view) {
        Bundle args = getArguments();
        if(args != null){
            isFirstTime = args.getBoolean("isFirstTime");
        }

        rulesText = (TextView) view.findViewById(R.id.rules_text);
        loadingBar = (ProgressBar) view.findViewById(R.id.rules_loading);
        connectionFailureText = (TextView) view.findViewById(R.id.rules_connection_failure);
        // The retry starts a new request and swaps the failure text for the loading bar.
        connectionFailureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRules();
                connectionFailureText.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
            }
        });

        // The bar is shown before the first request; both callbacks hide it again.
        loadingBar.setVisibility(View.VISIBLE);
        loadRules();

    }

    private void loadRules(){
        LogManager.getInstance().logCrash(getLogTag(), "GET_RULES", getContext());
        // Sends only the language code, so the tr_TR locale sends "tr".
        new ScorpApi().fetchRules(getActivity(), Locale.getDefault().getLanguage(), new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                try{
                    LogManager.getInstance().logCrash(getLogTag(), "GET_RULES/GENERIC_RESPONSE_SUCCESS", getContext());
                    JSONObject o = new JSONObject(response);
                    // The response must be a JSON object with a string "rules". If it is missing
                    // or unparsable, the failure text replaces the loading bar so the user can retry.
                    String rules = o.getString("rules");
                    // On success both indicators are hidden, which also clears the failure text
                    // left by an earlier try.
                    rulesText.setText(rules);
                    connectionFailureText.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                }catch(Exception e){
                    loadingBar.setVisibility(View.INVISIBLE);
                    connectionFailureText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void GenericResponseFailed() {
                // Logs and swaps the loading bar for the failure text so the user can retry.
                LogManager.getInstance().logCrash(getLogTag(), "GET_RULES/GENERIC_RESPONSE_FAILED", getContext());
                loadingBar.setVisibility(View.INVISIBLE);
                connectionFailureText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public String getLogTag() {
        // Tag passed to every LogManager.logCrash call in this fragment.
        return "RULES_FRAGMENT";
    }
}

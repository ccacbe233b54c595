/*
 * Fetches the content groups from the server, shows one radio button per group and tracks the
 * selected group's id as a JSON body. onCreateView binds the views and starts the fetch. Its
 * success callback parses cg_choices with Gson and builds the buttons, preselecting any group the
 * server marks chosen. A tap replaces contentGroupJson, and it posts it through updateContentGroup
 * only when saveOnSelect was set by newInstance. loadingView is shown for each request and hidden
 * when that request answers.
 */
package com.lordavex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.network.CGChoice;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.LogManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content group chooser. It lists the groups from fetchContentGroups as radio buttons and keeps
 * the selection in contentGroupJson, the body of updateContentGroup. In ContentGroupActivity's
 * layout the activity sends it on Continue; opened through newInstance (settings) it sends each
 * new selection itself.
 */
public class ContentFragment extends BaseFragment {

    /**
     * Null until the server marks a group as chosen or the user taps one; afterwards it holds
     * {"content_group": id} of that group.
     */
    public JSONObject contentGroupJson;
    public View loadingView;
    private RadioGroup choiceGroup;
    /**
     * Stays false with the public constructor, so a tap only updates contentGroupJson; newInstance
     * sets it true.
     */
    private boolean saveOnSelect;

    public ContentFragment() {
    }

    public static ContentFragment newInstance() {
        ContentFragment fragment = new ContentFragment();
        fragment.saveOnSelect = true;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        View root = inflater.inflate(R.layout.fragment_content_groups, container, false);
        loadingView = root.findViewById(R.id.contentGroupLoading);
        choiceGroup = (RadioGroup) root.findViewById(R.id.contentGroupChoices);
        // Runs after loadingView and choiceGroup are bound, because both callbacks use them; the
        // fetch repeats each time the view is created.
        loadContentGroups();
        return root;
    }

    private void loadContentGroups() {
        loadingView.setVisibility(View.VISIBLE);
        new ScorpApi().fetchContentGroups(getContext(), new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                // The answer can arrive after the fragment is detached; the method then returns
                // without touching the views.
                if (getContext() == null)
                    return;
                loadingView.setVisibility(View.GONE);
                try {
                    // Only the cg_choices array is parsed. A missing key, malformed JSON or an
                    // element Gson can't map throws and is caught below, so no buttons appear
                    // while the spinner is already hidden.
                    ArrayList<CGChoice> choices = new Gson().fromJson(
                            new JSONObject(response).getJSONArray("cg_choices").toString(),
                            new TypeToken<ArrayList<CGChoice>>() {
                            }.getType());
                    showChoices(choices);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void GenericResponseFailed() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private void showChoices(ArrayList<CGChoice> choices) {
        // Clearing first keeps a repeated load from doubling the buttons.
        choiceGroup.removeAllViews();
        for (final CGChoice choice : choices) {
            RadioButton button = new RadioButton(getContext());
            // A generated unique id lets the RadioGroup tell its buttons apart when checking one
            // unchecks the rest.
            button.setId(View.generateViewId());
            button.setText(choice.getRepr());
            // The button joins the group before it is checked, so the group records it as its
            // checked button. If several groups are marked chosen, the last one wins both here and
            // in contentGroupJson.
            choiceGroup.addView(button);
            // The current group is preselected and is what Continue sends if nothing changes.
            if ("true".equalsIgnoreCase(choice.getChosen())) {
                button.setChecked(true);
                contentGroupJson = toJson(choice);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click listener rather than the group's change listener sets the selection,
                    // so only user taps trigger a save and the preselection never does.
                    contentGroupJson = toJson(choice);
                    if (saveOnSelect)
                        saveContentGroup();
                }
            });
        }
    }

    /**
     * On JSONException the object is returned without the content_group key.
     */
    private JSONObject toJson(CGChoice choice) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content_group", choice.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends whatever contentGroupJson holds at that moment. Success and failure both only hide
     * loadingView, and the selection stays as tapped either way.
     */
    private void saveContentGroup() {
        LogManager.getInstance().logCrash(getLogTag(), "SELECT_CONTENT_GROUP", getContext());
        loadingView.setVisibility(View.VISIBLE);
        new ScorpApi().updateContentGroup(getContext(), new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void GenericResponseFailed() {
                loadingView.setVisibility(View.GONE);
            }
        }, contentGroupJson);
    }

    @Override
    public String getLogTag() {
        // Tag passed to LogManager with each event logged here.
        return "CONTENT_FRAGMENT";
    }
}

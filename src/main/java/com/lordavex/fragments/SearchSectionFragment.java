/*
 * Shows one search section in one of three states: a list, an intro or empty-state text, or a
 * progress bar. Each show method leaves exactly one of them visible. SearchFragment drives the
 * states as a search progresses, and the section itself only reacts to row taps. The SearchType
 * fixed at creation picks the intro text and what a tap does: open a profile, open a topic detail,
 * or, for the mention type, pass the user to listener.
 */
package com.lordavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavex.BaseFragment;
import com.lordavex.R;
import com.lordavex.activities.ProfileActivity;
import com.lordavex.activities.TopicDetailActivity;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.LogManager;

public class SearchSectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public SearchType searchType;
    /**
     * Used only for TYPE_MENTION taps. It may be null, and then those taps do nothing.
     */
    public SuggestedUserClickListener listener;
    private View fragmentView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ListView listView;


    public static SearchSectionFragment newInstance(SearchType searchType) {
        SearchSectionFragment sectionFragment = new SearchSectionFragment();
        // searchType is set on this field and also kept in the fragment arguments.
        sectionFragment.searchType = searchType;
        Bundle args = new Bundle();
        args.putSerializable("searchType", searchType);
        sectionFragment.setArguments(args);
        return sectionFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE_VIEW", getContext());
        // When the system recreates the fragment through its no-argument constructor, the field is
        // null, so the type is read back from the arguments stored by newInstance.
        if (searchType == null && getArguments() != null)
            searchType = (SearchType) getArguments().getSerializable("searchType");
        // Inflated against container with attachToRoot false, so the view gets the parent's layout
        // params without being added to it here.
        fragmentView = inflater.inflate(R.layout.fragment_search_user, container,false);
        bindViews(fragmentView);
        setupViews(fragmentView);
        return fragmentView;
    }

    private void setupViews(View view) {
        showIntro();
        // showIntro sets no text for TYPE_MENTION, so the text view is hidden rather than showing
        // a stale or empty label.
        if (searchType == SearchType.TYPE_MENTION)
            emptyText.setVisibility(View.GONE);
    }

    private void bindViews(View view) {
        // Views are bound once per inflated view, and later calls for the same view keep the references.
        if (listView != null && view.findViewById(R.id.lstUserSearch) == listView)
            return;

        listView = view.findViewById(R.id.lstUserSearch);
        emptyText = view.findViewById(R.id.emptyListText);
        progressBar = view.findViewById(R.id.prgs);
    }


    public void showResults(ArrayAdapter adapter) {
        LogManager.getInstance().logCrash(getLogTag(), "SET_ADAPTER_FOR_LIST", getContext());
        // Calls made before onCreateView binds the views are ignored.
        if (listView == null)
            return;
        try {
            showList();
            // A null adapter only switches to the list state and leaves the previous adapter in
            // place.
            if (adapter != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                listView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each branch casts the tapped item. The adapter must therefore hold SuggestedUser rows
        // for TYPE_USER and TYPE_MENTION, and Topic rows for TYPE_TOPIC.
        if (searchType == SearchType.TYPE_USER) {
            Intent profile = new Intent(getActivity(), ProfileActivity.class);
            profile.putExtra("user_id", ((SuggestedUser) parent.getItemAtPosition(position)).user.id);
            getActivity().startActivity(profile);
        } else if (searchType == SearchType.TYPE_TOPIC) {
            Topic topic = (Topic) parent.getItemAtPosition(position);
            Intent detail = new Intent(getActivity(), TopicDetailActivity.class);
            detail.putExtra("topic_id", topic.id);
            detail.putExtra("topic", topic);
            detail.putExtra("topicEnumeration", Topic.TOPIC_ENUM_SEARCH);
            getActivity().startActivity(detail);
        } else if (listener != null) {
            listener.onSuggestedUserClicked(((SuggestedUser) parent.getItemAtPosition(position)));
        }

    }

    @Override
    public String getLogTag() {
        return "SEARCH_SECTION_FRAGMENT";
    }


    public enum SearchType {
        TYPE_USER,
        TYPE_MENTION,
        TYPE_TOPIC

    }

    public interface SuggestedUserClickListener {
        void onSuggestedUserClicked(SuggestedUser suggestedUser);
    }

    public void showIntro() {
        LogManager.getInstance().logCrash(getLogTag(), "SHOW_SEARCH_INTRO", getContext());
        // If the views are not bound yet, listView is null and the resulting exception is
        // swallowed, so nothing changes. The other show methods behave the same way.
        try {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (searchType == SearchType.TYPE_USER)
                emptyText.setText(getResources().getString(R.string.search_intro_text_people));
            else if (searchType == SearchType.TYPE_TOPIC)
                emptyText.setText(getResources().getString(R.string.search_intro_text_headlines));
        } catch (Exception ex) {

        }

    }

    public void showEmptyState() {
        LogManager.getInstance().logCrash(getLogTag(), "SHOW_EMPTY_SEARCH", getContext());
        try {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (searchType == SearchType.TYPE_USER) {
                emptyText.setText(getResources().getString(R.string.search_people_warning));
            } else if (searchType == SearchType.TYPE_TOPIC) {
                emptyText.setText(getResources().getString(R.string.search_people_warning));
            }

        } catch (Exception ex) {

        }

    }

    public void showLoading() {
        try {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }


    }

    /**
     * Both showResults and the host's success callbacks call this before they fill or replace the
     * list.
     */
    public void showList() {
        try {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } catch (Exception ex) {

        }

    }


}

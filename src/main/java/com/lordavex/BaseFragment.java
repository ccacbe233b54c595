/*
 * Abstract fragment base that logs each lifecycle step through LogManager under the subclass's
 * getLogTag() and keeps the Context it is attached to. It hides the soft keyboard on pause. When
 * onCreate receives saved state, it restarts the app through Navigator instead of restoring.
 * disableToolbarScrollIfFits reads the public toolbar field, so a subclass must assign toolbar
 * before the posted runnable runs, or the call does nothing.
 */
package com.lordavex;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;

/**
 * Hosts common functions of all fragments
 */
public abstract class BaseFragment extends Fragment{

    /**
     * Assigned in onAttach and null before the fragment is first attached.
     */
    public Context context;
    public Toolbar toolbar;
    /**
     * Posting to the RecyclerView defers the check until after its next layout, when the
     * completely visible positions are known. If last minus first is at least minimumPostCount,
     * the toolbar's scroll flags are cleared so it no longer scrolls away. For example, first 0
     * and last 5 with minimumPostCount 5 gives 5 <= 5, so the flags are cleared. A non-linear
     * layout manager or toolbar params that are not AppBarLayout params make the casts throw, and
     * that exception is only printed.
     */
    public void disableToolbarScrollIfFits(final RecyclerView recyclerView, final int minimumPostCount){
        if (recyclerView == null) return;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar == null) return;
                try {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if(minimumPostCount <= lastVisibleItemPosition-firstVisibleItemPosition){
                        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                        params.setScrollFlags(0);
                        toolbar.setLayoutParams(params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public BaseFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE", getContext());
        // Any saved state, such as after the system recreates the activity, leads to a full
        // application restart instead of rebuilding this fragment from the bundle.
        if(savedInstanceState != null) {
            LogManager.getInstance().logCrash(getLogTag(), "ON_CREATE SAVED INSTANCE STATE NOT NULL", getContext());
            Navigator.getInstance().restartApplication(getActivity());
        }
    }

    public abstract String getLogTag();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogManager.getInstance().logCrash(getLogTag(), "ON PAUSE", getContext());
        // getActivity() or getView() can be null at this point. The resulting exception is
        // swallowed, so pausing never fails because of the keyboard.
        try{
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }catch (Exception ex){

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.getInstance().logCrash(getLogTag(), "ON_RESUME", getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.getInstance().logCrash(getLogTag(), "ON_ATTACH", getContext());
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.getInstance().logCrash(getLogTag(), "ON_DESTROY", getContext());
    }

}

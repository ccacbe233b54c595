/*
 * Fragment base that, while resumed, listens for the "scroll_to_top" broadcast and forwards each
 * one to the subclass's onScrollToTop. The receiver is registered in onResume and removed in
 * onPause, so broadcasts sent while the fragment is paused are not delivered. Only senders holding
 * Scorp.BROADCAST_PERMISSION can reach the receiver.
 */
package com.lordavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import com.lordavex.utils.Scorp;

public abstract class ScrollToTopFragment extends BaseFragment {
    private BroadcastReceiver scrollReceiver;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Runs on the main thread for each matching broadcast while the receiver is registered. Any
     * exception it throws is swallowed by the receiver.
     */
    public abstract void onScrollToTop();

    @Override
    public void onPause() {
        super.onPause();
        try{
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }catch (Exception ex){

        }
        unregisterScrollReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerScrollReceiver();
    }

    /**
     * Builds a new receiver on every resume and replaces the field. If getContext() is null,
     * registration fails silently and no scroll events arrive until the next resume.
     */
    private void registerScrollReceiver() {
        try {
            scrollReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try{
                        ScrollToTopFragment.this.onScrollToTop();
                    }catch (Exception e){}

                }
            };
            getContext().registerReceiver(scrollReceiver, new IntentFilter("scroll_to_top"), Scorp.BROADCAST_PERMISSION, null);
        } catch (Exception e) {

        }
    }
    /**
     * The field is cleared only after a successful unregister, so a repeated call does nothing. If
     * unregister throws, the old receiver stays in the field.
     */
    public void unregisterScrollReceiver(){
        if(scrollReceiver != null){
            try{
                getContext().unregisterReceiver(scrollReceiver);
                scrollReceiver = null;
            }catch (Exception ex){

            }
        }

    }


}

/*
 * Asks the user to rate the app in a dialog that also shows a local GIF in a WebView. "Later" and
 * cancelling both schedule a reminder through RateDialogHelper. "Rate" marks the dialog as shown
 * and opens rating through Utils.rateApp. Every path ends with dismissAllowingStateLoss.
 */
package com.lordavex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.lordavex.R;
import com.lordavex.utils.RateDialogHelper;
import com.lordavex.utils.Utils;

public class RateDialogFragment extends DialogFragment {

    public static RateDialogFragment newInstance(){
        return new RateDialogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try{
            // If inflation throws, the dialog is dismissed and null is returned, and then
            // onViewCreated is not called.
            View view = inflater.inflate(R.layout.rate_dialogfragment_layout, container);
            return view;
        }catch(Exception e){
            dismissAllowingStateLoss();
        }
        return null;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets back or an outside tap cancel the dialog, which runs onCancel.
        setCancelable(true);
        Button laterButton = (Button) view.findViewById(R.id.btn_ratedialog_later);
        Utils.tintButton(laterButton, ContextCompat.getColorStateList(getContext(), R.color.grey_dark));
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialogHelper.getInstance(getContext()).scheduleRateReminder();
                dismissAllowingStateLoss();
            }
        });
        Button rateButton = (Button) view.findViewById(R.id.btn_ratedialog_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialogHelper.getInstance(getContext()).markDialogShown();
                Utils.rateApp(getContext());
                dismissAllowingStateLoss();
            }
        });

        WebView webView = (WebView) view.findViewById(R.id.myWebView);
        // Scale 1, overview mode and the wide viewport together fit the GIF to the WebView's
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.loadUrl("file:///android_asset/catgif.gif");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        RateDialogHelper.getInstance(getContext()).scheduleRateReminder();
        dismissAllowingStateLoss();
    }
}

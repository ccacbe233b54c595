/*
 * Builds the toolbar from the extras, then loads the "url" extra in a WebView with JavaScript and
 * DOM storage turned on.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lordavex.R;

/**
 * Shows the page of the "url" extra. The optional "title" and "subtitle" extras label the
 * toolbar. Links open inside the same view, and Back walks the page history first.
 */
public class GenericWebViewActivity extends BaseActivityWithProgress {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getExtras must not be null here, since all three reads use it; a missing title shows as
        // an empty title, and a missing subtitle leaves the toolbar without one.
        String title = getIntent().getExtras().getString("title");
        String subtitle = getIntent().getExtras().getString("subtitle");
        toolbar.setTitle(title != null ? title : "");
        if (subtitle != null)
            toolbar.setSubtitle(subtitle);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, followed links load in this view instead of leaving the app;
        // the progress bar is hidden once a page finishes, and nothing here makes it visible again
        // for later pages.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; only when there is no earlier page does it close the
        // activity.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public String getCrashlyticsName() {
        return "GENERIC_WEBVIEW_ACTIVITY";
    }
}

package com.minoto.tripr.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

/**
 * Shows a web page inside the app: the "title" extra in the toolbar and the page at the "url"
 * extra in a WebView, e.g. the privacy policy from the account settings.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();
    public static final String SCREEN_NAME = "WebViewScreen";

    private Tracker mTracker;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setToolbar(getIntent().getStringExtra("title"));

        mTracker = ((TriprApplication) getApplication()).getDefaultTracker();

        String url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.web_view);
        // Links stay inside this WebView instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            Log.d(TAG, "loading " + url);
            webView.loadUrl(url);
        }
    }

    private void setToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + SCREEN_NAME);
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Back goes to the previous page first, and leaves the screen only from the first page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

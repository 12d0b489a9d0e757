package com.velvitec.smartstudy.presentation.dashboard.profilefragment.about;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page whose address comes in the "url" extra.
 */
public class ShowSocialPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The page is whatever "url" holds; the banner adapter fills it from the tapped banner's
        // URLPath.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

/*
 * Shows the credit rules web page in a WebView with JavaScript enabled, after clearing the view's
 * history and cache.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

/**
 * 信用协议
 */

public class ShowCreditXieYiActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_agreactivity);
        initToolbar(true, "", "信用协议");
        WebView webView = (WebView)findViewById(R.id.web_view);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load each link tapped on the page
                // instead of handing it to another app.
                return false;
            }
        });
        webView.loadUrl("https://app.rental.example/static/help/static/help/CreditRules.html");
    }
}

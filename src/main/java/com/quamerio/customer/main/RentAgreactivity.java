/*
 * Shows the user agreement page in a WebView with JavaScript enabled. History and cache are
 * cleared first so the page is not served from an earlier load.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

public class RentAgreactivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_agreactivity);
        initToolbar(true,"","用户协议");

        WebView webView = (WebView)findViewById(R.id.web_view);

        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load each clicked link itself instead of
                    // passing it to another app.
                    return false;
                }
        });
        webView.loadUrl("http://app.bikeshare.example/static/help/static/help/agreement.html");
    }
}

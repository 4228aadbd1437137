/*
 * Shows the recharge agreement page in a WebView. History and cache are cleared before loading and
 * JavaScript is enabled.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

/**
 * 充值协议
 */
public class ShowXieYi2Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_agreactivity);
        initToolbar(true, "", "充值协议");

        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.clearHistory();
        web_view.clearCache(true);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Returning false keeps tapped links loading inside this WebView instead of opening a
        // browser.
        web_view.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        web_view.loadUrl("http://app.bikerent.example/static/help/recharge.html");
    }
}

/*
 * Opens the address passed in the linkurl intent extra in a WebView, with JavaScript enabled and a
 * plain WebChromeClient.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quamerio.customer.R;

/**
 * 活动页面，加载传入的链接
 */

public class YouhuiActivity extends  BaseActivity{

    String linkurl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_agreactivity);
        initToolbar(true, "", "活动");

        linkurl = getIntent().getStringExtra("linkurl");
        WebView webView = (WebView) findViewById(R.id.web_view);
        // History and cache, including disk files because of the true flag, are cleared, so the
        // page is fetched again from the network.
        webView.clearHistory();
        webView.clearCache(true);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        webView.requestFocusFromTouch();
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(linkurl);
    }
}

/*
 * Shows the invitation rules page in a WebView. History and cache are cleared first so the page is
 * fetched fresh, and JavaScript is enabled.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

public class ShowInviteActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_agreactivity);
        initToolbar(true, "", "邀请注册规则");

        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.clearHistory();
        web_view.clearCache(true);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Returning false lets the WebView load tapped links itself rather than handing them to a
        // browser.
        web_view.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        web_view.loadUrl("http://app.bikerent.example/static/help/static/help/invitingrules.html");
    }
}

/*
 * Shows the recharge agreement page in a WebView with JavaScript enabled, after clearing its
 * history and cache.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

public class RechargeAgreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_agre);

		initToolbar(true, "", "充值协议");

		WebView wv = (WebView) findViewById(R.id.web_view);
		wv.clearHistory();
		wv.clearCache(true);
		wv.getSettings().setJavaScriptEnabled(true);
		// Returning false keeps link navigation inside this WebView rather than handing links to
		// another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		// 加载需要加载的网页
		wv.loadUrl("https://app.bikeshare.example/static/help/static/help/Recharge.html");
	}

}

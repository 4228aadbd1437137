/*
 * Shows one of two help pages in a WebView, picked by the "whichIntudence" intent extra: "1" gives
 * the app guide title and page, and any other value gives the vehicle usage title and page. The
 * page is loaded with caching off and JavaScript on. Links tapped inside it open in the same view,
 * and the view is torn down in onDestroy.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

public class ShowIntudenceActivity extends BaseActivity {

    private WebView join_web;
    private String whichIntudence="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_intudence);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        // Callers must supply this extra, because equals is called on it directly below.
        whichIntudence = getIntent().getStringExtra("whichIntudence");
        join_web = (WebView) findViewById(R.id.join_web);
        join_web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if(whichIntudence.equals("1")){
            initToolbar(true, "", "APP使用指南");
            join_web.loadUrl("http://app.bikerent.example/static/help/app.html");
        }else{
            initToolbar(true, "", "车辆使用方法");
            join_web.loadUrl("http://app.bikerent.example/static/help/bike.html");
        }
        // Loading the URL here and returning true keeps every tapped link inside this WebView
        // instead of passing it to another app.
        join_web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);//使用当前WebView处理跳转
                return true;//true表示此事件在此处被处理，不需要再广播
            }
        });
        //启用js功能
        join_web.getSettings().setJavaScriptEnabled(true);
    }

    private void initData() {

    }

    private void initListener() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy so the WebView is detached before it is released.
        join_web.removeAllViews();
        join_web.destroy();
    }
}

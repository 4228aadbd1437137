/*
 * Shows one of two promotional web pages in a full-screen WebView, chosen by the showweb extra.
 * initView loads the page, keeps link clicks inside the view and turns on JavaScript, and
 * onDestroy tears the WebView down.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamerio.customer.R;

public class JoinActivity extends BaseActivity {

    private WebView join_web;
    private String whichweb = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.activity_join);
        initView();
        initData();
        initListener();
    }


    private void initView() {

        whichweb = getIntent().getStringExtra("showweb");


        join_web = findViewById(R.id.join_web);
        join_web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不显示缓存
        // Only the exact value "1" picks the first page, and any other value opens the second.
        if(whichweb.equals("1")){
            // The current time is appended as a t parameter, so every load uses a new URL.
            // Together with LOAD_NO_CACHE, this keeps old copies from being shown.
            join_web.loadUrl("https://mp.weixin.qq.com/s?__biz=BIZ_ID_PLACEHOLDER&mid=MID_PLACEHOLDER&idx=1&sn=SN_PLACEHOLDER&chksm=CHKSM_PLACEHOLDER&token=TOKEN_PLACEHOLDER&lang=zh_CN#rd?t=" + System.currentTimeMillis() );
        }else{
            join_web.loadUrl("http://www.rentpartner.example/static/adver/1/index.html?t=" + System.currentTimeMillis());
        }


        join_web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The link is loaded in this same view, and returning true tells the WebView the
                // click has been handled.
                view.loadUrl(url);
                return true;
            }
        });
        //获取WebSettings
        WebSettings webSettings = join_web.getSettings();
        //开启JavaScript
        webSettings.setJavaScriptEnabled(true);


    }

    private void initData() {

    }

    private void initListener() {


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy(), so the WebView is empty when it is released.
        join_web.removeAllViews();
        join_web.destroy();
    }

}

/*
 * Screen that only shows the about-us layout under a toolbar titled 关于我们.
 */
package com.quamerio.customer.main;

import android.os.Bundle;

import com.quamerio.customer.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initToolbar(true, "", "关于我们");
    }
}

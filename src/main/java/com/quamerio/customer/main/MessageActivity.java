/*
 * Shows a titled screen with the activity_message layout, and back simply closes it.
 */
package com.quamerio.customer.main;

import android.os.Bundle;

import com.quamerio.customer.R;

public class MessageActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_message);
        initView();
    }
    private void initView() {
        initToolbar(true,"","消息");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}

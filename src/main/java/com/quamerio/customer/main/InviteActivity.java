package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamerio.customer.R;

/**
 * 邀请好友
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {


    protected TextView tvInviteNum;
    protected LinearLayout llWx;
    protected LinearLayout llMoments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_invite);
        initView();

    }

    private void initView() {
        initToolbar(true,"","邀请好友");
        toolbar = (Toolbar) findViewById(R.id.toolbar);



        llWx = (LinearLayout) findViewById(R.id.ll_wx);
        llWx.setOnClickListener(this);
        llMoments = (LinearLayout) findViewById(R.id.ll_moments);
        llMoments.setOnClickListener(this);
        findViewById(R.id.tv_invite_rule).setOnClickListener(this);
    }




    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_wx) {

        } else if (view.getId() == R.id.ll_moments) {
        } else if (view.getId() == R.id.tv_invite_rule) {
            startActivity(new Intent(this, ShowInviteActivity.class));
        }
    }
}

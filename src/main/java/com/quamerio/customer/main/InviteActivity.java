/*
 * Shares a download page link to a WeChat chat or to Moments, and opens the invite rules screen.
 * onCreate creates the IWXAPI without an app id, then initView connects the two share rows and the
 * rules link to onClick. onClick picks the share scene or starts ShowInviteActivity.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.util.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 邀请好友
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {


    protected TextView tvInviteNum;
    protected LinearLayout llWx;
    protected LinearLayout llMoments;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_invite);
        api = WXAPIFactory.createWXAPI(this, null);
        initView();

    }

    private void initView() {
        initToolbar(true,"","邀请好友");
        // toolbar is an inherited field, assigned here again after initToolbar has run.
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
            // WXSceneSession sends to a single chat and WXSceneTimeline posts to Moments. share
            // builds the same message for both, and only the scene differs.
            share(SendMessageToWX.Req.WXSceneSession);
        } else if (view.getId() == R.id.ll_moments) {
            share(SendMessageToWX.Req.WXSceneTimeline);
        } else if (view.getId() == R.id.tv_invite_rule) {
            startActivity(new Intent(this, ShowInviteActivity.class));
        }
    }

    // 把下载页分享到微信好友或朋友圈
    private void share(int scene) {
        // The message holds only the webpage link and a title, with no description or thumbnail.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://app.bikeshare.example/static/download/index.html";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "邀请好友";
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        // When sendReq returns false, the code assumes WeChat is not installed and shows a long
        // toast asking the user to install it.
        if (!api.sendReq(req)) {
            ToastUtil.makeText(this, "请先安装微信", Toast.LENGTH_LONG).show();
        }
    }
}

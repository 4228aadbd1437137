/*
 * Confirms the stored old phone number before a phone change: the user requests an SMS code for
 * it, enters the code, and on success moves on to NewPhoneActivity. Both button taps post messages
 * to a Handler, which runs the matching request. A 60-second CountDownTimer locks the resend label
 * while a code is outstanding, and request outcomes restart or release it.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ChangePhoneActivity extends BaseActivity {

    private static final String TAG = "更改手机号";

    private TextView tv_username;
    private EditText et_verify;
    private TextView tv_verify;
    private Button btn_next;
    /**
     * Read from the "membername" preference; it is both displayed and sent as the number to text.
     */
    private String oldPhone;
    /**
     * Message codes dispatched by handler; the two values only need to differ.
     */
    private final int SEND_SMS = 1;
    private final int SET_LOGIN = 2;
    private CountDownTimer time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        // The timer touches tv_verify only in callbacks that fire after start, so it can be built
        // before initView binds the views; initListener must follow initView.
        initData();
        initView();
        initListener();
    }

    private void initView() {
        initToolbar(true,"","更改手机号");
        oldPhone = sp.getString("membername","");
        tv_username = (TextView) findViewById(R.id.tv_username);
        et_verify = (EditText) findViewById(R.id.et_verify);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        btn_next = (Button) findViewById(R.id.btn_next);
        tv_username.setText(oldPhone);
    }

    private void initData() {
        // Ticks every 1000 ms for 60 s; integer division truncates, e.g. 42700 ms left shows 42秒.
        time = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //防止计时过程中重复点击
                tv_verify.setEnabled(false);
                tv_verify.setTextColor(Color.parseColor("#B6B6B6"));
                tv_verify.setText(millisUntilFinished / 1000 + "秒");
            }
            @Override
            public void onFinish() {
                // Re-enables the label and shows the resend text; sendSMS also calls this directly
                // to unlock the label at once when no code was sent.
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.sendsms));
                tv_verify.setText("重新发送");
            }
        };
    }

    private void initListener() {
        /**
         * 获取验证码
         */
        tv_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the timer before the request disables the label from the first tick,
                // which blocks repeat taps while sendSMS is pending.
                time.start();

                handler.sendEmptyMessage(SEND_SMS);
            }
        });

        /**
         * 更改用户名
         */
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(SET_LOGIN);
            }
        });
    }

    /**
     * Handler分发发送验证码与验证旧手机号的消息
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SEND_SMS:
                    sendSMS();
                    break;
                case SET_LOGIN:
                    modifyUsername();
                    break;
            }
        }
    };
    /**
     * 发送验证码
     */
    private void sendSMS(){
        if(!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(ChangePhoneActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            time.cancel();//没有发出验证码, 可以重新获取
            // Calling onFinish directly restores the label immediately, since cancel alone does
            // not invoke it.
            time.onFinish();
            return;
        }

        //创建一个请求实例
        RequestParams params = new RequestParams("https://api.example/android/appmember/member/sendSMSOldMobile.json");
        params.addBodyParameter("telephone",oldPhone);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                Log.i("验证码",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when status or msg is missing; the catch then leaves the
                    // countdown running.
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("msg");
                    ToastUtil.makeText(ChangePhoneActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (status){
                        case "0":
                            // A failed send unlocks resend at once and disables btn_next so no
                            // code can be submitted.
                            time.cancel();
                            time.onFinish();
                            btn_next.setEnabled(false);
                            break;
                        case "1":
                            time.cancel();//点击时已开始计时, 重新计时
                            time.start();
                            // A successful send enables btn_next.
                            btn_next.setEnabled(true);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 验证旧账号并身份认证
     */
    private void modifyUsername(){
        if(!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(ChangePhoneActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        //创建一个请求实例
        RequestParams params = new RequestParams("https://api.example/android/appmember/member/authSMSOldMobile.json");
        // Only the typed code is posted here; the old number is not sent with it.
        params.addBodyParameter("code",et_verify.getText().toString());
        DialogUtil.showProgress(this, "正在验证");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                DialogUtil.dismissProgress();
                Log.i(TAG, "response" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "0":
                            String msg = jsonObject.getString("msg");
                            ToastUtil.makeText(ChangePhoneActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            Intent intent = new Intent(ChangePhoneActivity.this, NewPhoneActivity.class);
                            // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to
                            // NewPhoneActivity, so its result goes back to whoever started this
                            // one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            // Cancelling stops further ticks on tv_verify before the activity
                            // finishes.
                            time.cancel();
                            finish();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    
}

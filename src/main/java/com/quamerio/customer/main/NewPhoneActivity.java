/*
 * Lets the user switch the account to a new phone number in two server steps: request an SMS code
 * for the typed number, then submit that code. Both buttons only post messages to the handler,
 * which runs sendSMS or modifyUsername. The 60-second countdown on the resend label is shared by
 * both steps: clicking starts it, and the SMS reply either restarts it or ends it at once. The
 * number captured when the code is requested is what gets saved and returned to the caller after a
 * successful change.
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

/**
 * 更换手机号
 */

public class NewPhoneActivity extends BaseActivity{
    private static final String TAG = "更改手机号";
    private EditText  et_username, et_verify;
    private TextView tv_verify;
    private Button btn_next;
    private CountDownTimer time;
    /**
     * Set from the trimmed input each time a code is requested, not when the change is submitted.
     * Typing a different number afterwards therefore changes neither the SMS request already sent
     * nor the value saved on success.
     */
    private String username = "";
    private final int SEND_SMS = 1;
    private final int SET_LOGIN = 2;
    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's looper. Both network steps start from here on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_SMS:
                    sendSMS();
                    break;
                case SET_LOGIN:
                    modifyUsername();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone);
        initData();
        initView();
        initListener();

    }

    private void initView() {
        initToolbar(true, "", "更改手机号");
        et_username = (EditText) findViewById(R.id.et_username);
        et_verify = (EditText) findViewById(R.id.et_verify);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        btn_next = (Button) findViewById(R.id.btn_next);


    }


    private void initData() {
        // 60 000 ms in 1 000 ms ticks. While it runs the resend label is disabled and grey and
        // shows whole seconds left, e.g. 45 300 ms remaining shows "45秒".
        time = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                        tv_verify.setEnabled(false);
                tv_verify.setTextColor(Color.parseColor("#B6B6B6"));
                tv_verify.setText("" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.sendsms));
                tv_verify.setText("重新发送");
            }
        };
    }

    private void initListener() {
        tv_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = et_username.getText().toString().trim();
                if (!username.equals("")) {
                    // The countdown starts before the request is sent; sendSMS ends it again when
                    // there is no network or the send fails.
                    time.start();
                    handler.sendEmptyMessage(SEND_SMS);
                } else {
                    ToastUtil.makeText(NewPhoneActivity.this,"请输入手机号!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only a reply in sendSMS changes whether this button is enabled: success enables it and
        // failure disables it.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               handler.sendEmptyMessage(SET_LOGIN);
            }
        });

    }
    private void sendSMS() {
        // Without a network no request is made, and the countdown started by the click is reset so
        // the user can try again immediately.
        if (!NetUtil.isNetworkAvailable(NewPhoneActivity.this)) {
            ToastUtil.makeText(this,"请连接网络", Toast.LENGTH_SHORT).show();
            time.cancel();
            time.onFinish();
        } else {
            RequestParams params = new RequestParams("https://api.bikerental.example/android/appmember/member/sendSMSNewMobile.json");
            params.addBodyParameter("telephone", username);
            // The server's msg is toasted before the status is checked, so the user sees it on
            // success and on failure alike.
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.i("验证码", result );
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        String msg =  jsonObject.getString("msg");
                        ToastUtil.makeText(NewPhoneActivity.this,msg, Toast.LENGTH_SHORT).show();
                        // Status "1" maps to state 0 (code sent) and "0" to state 1 (failed). Any
                        // other value leaves state at -1, so neither branch runs and the countdown
                        // keeps going.
                        int state = -1;
                        switch (status) {
                            case "0":
                                state = 1;
                                break;
                            case "1":
                                state = 0;
                                break;
                        }
                        switch (state) {
                            case 0:
                                //成功获取验证码
                                time.cancel();
                                // Restarting makes the 60 seconds count from the confirmed send
                                // rather than from the click.
                                time.start();
                                btn_next.setEnabled(true);
                                break;
                            case 1:
                                //获取验证码失败
                                time.cancel();
                                time.onFinish();
                                btn_next.setEnabled(false);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows a progress dialog and sends only the entered code. The number being switched to is not
     * part of this request body.
     */
    private void modifyUsername() {
        if (!NetUtil.isNetworkAvailable(NewPhoneActivity.this)) {
            ToastUtil.makeText(this,"请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://api.bikerental.example/android/appmember/member/newSmsChangeMobile.json");
            // The code is sent as typed, untrimmed; an empty field is still sent.
            params.addBodyParameter("code", et_verify.getText().toString());
            DialogUtil.showProgress(NewPhoneActivity.this, "正在修改");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    // The dialog is dismissed first, so it closes even when parsing below throws.
                    DialogUtil.dismissProgress();//关闭弹出框
                    Log.i(TAG, "response" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        // The same mapping as in sendSMS: "1" means success and "0" failure.
                        int state = -1;
                        switch (status) {
                            case "0":
                                state = 1;
                                break;
                            case "1":
                                state = 0;
                                break;
                        }
                        switch (state) {
                            // 成功状态
                            case 0:
                                ToastUtil.makeText(NewPhoneActivity.this,"变更成功", Toast.LENGTH_SHORT).show();
                                // Stores the number captured at the last code request under
                                // "membername". It is also returned in the result intent so the
                                // calling screen can show it.
                                editor.putString("membername",username);
                                editor.apply();
                                Intent intent = new Intent();
                                intent.putExtra("username",username);
                                setResult(RESULT_OK,intent);
                                // The timer is stopped before finishing so its ticks no longer
                                // update this screen's label.
                                time.cancel();
                                finish();
                                break;
                            // 失败状态
                            case 1:
                                // The server's msg is read only on failure; if it is missing,
                                // getString throws and nothing is shown.
                                String msg = jsonObject.getString("msg");
                                ToastUtil.makeText(NewPhoneActivity.this,msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}

/*
 * Runs a phone-number login that uses an SMS code, guarded by an image captcha. Tapping send opens
 * a dialog and fetches a Base64 captcha image. The typed captcha is stored in imgpswString and
 * read by sendSMS, which posts a signed request. On success it sets MyApplication.isMinute and
 * starts a 60-second countdown on the send button. Tapping confirm goes through the handler to
 * login. login posts the phone, the code, the push client id and device info. On success it saves
 * the name and token, then opens MainActivity. The handler queues both requests on the main
 * thread, so each runs after the click that triggers it has returned.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.AppUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.SignUtil;
import com.quamerio.customer.util.ToastUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    protected EditText etPhone, etPswd;
    protected Button btnSendMsg, btnConfirm;
    protected TextView tvAgreement, tv_error;
    protected ImageButton ibBack;
    /**
     * Push client id sent with login; getClientid may return null, which login replaces before
     * use.
     */
    private String cid = "";
    /**
     * Member id from the last successful login response.
     */
    private String id = "";


    private IWXAPI api;
    /**
     * Trimmed phone number; written by onClick and by login, and read by sendSMS, so the SMS goes
     * to the number as it was when send was tapped.
     */
    private String phoneNum;
    /**
     * What values handled by handler; SMS_AGAIN has no case there and falls to default.
     */
    private final int SEND_SMS = 1;
    private final int SET_LOGIN = 2;
    private final int SMS_AGAIN = 3;
    /**
     * Countdown that locks the send button for 60 seconds after a code is sent.
     */
    private CountDownTimer time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flag is set before setContentView so the layout is inflated in the
        // full-screen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(R.layout.activity_login);
        initView();
        initData();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send_msg) {
            phoneNum = etPhone.getText().toString().trim();
            // Only the length is checked, so any 11 characters pass; format checks are left to the
            // server.
            if (phoneNum.length() == 11) {
                // isMinute is set true by sendSMS once a code has gone out; while it is true, no
                // new captcha dialog opens.
                if (!MyApplication.isMinute) {
                    showImgDialog();
                } else {
                    ToastUtil.makeText(LoginActivity.this, "一分钟之内请不要重复发送验证码", Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastUtil.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.btn_confirm) {
            // The code is checked trimmed here, but login sends the field's raw text.
            if (etPswd.getText().toString().trim().equals("")) {
                ToastUtil.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else {
                // Login is posted to the handler rather than called directly; both paths run on
                // the main thread.
                handler.sendEmptyMessage(SET_LOGIN);
            }
        } else if (view.getId() == R.id.tv_agreement) {
            startActivity(new Intent(this, ShowXieYiActivity.class));
        } else if (view.getId() == R.id.ib_back) {
            // Routes the toolbar back button through onBackPressed, so it too ends on
            // MainActivity.
            onBackPressed();
        }
    }

    private void initView() {
        // The WeChat API object is created with no app id and is not used elsewhere in this class.
        api = WXAPIFactory.createWXAPI(this, null);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPswd = (EditText) findViewById(R.id.et_pswd);
        btnSendMsg = (Button) findViewById(R.id.btn_send_msg);
        btnSendMsg.setOnClickListener(this);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
    }

    private void initData() {
        cid = PushManager.getInstance().getClientid(this);
        // 60000 ms total with a 1000 ms tick; the label shows whole seconds by integer division,
        // so 59400 ms remaining displays as 59.
        time = new CountDownTimer(1000L * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The button is disabled again on every tick, so it stays locked for the whole
                // countdown.
                btnSendMsg.setEnabled(false);
                btnSendMsg.setTextColor(getResources().getColor(R.color.rent_record_time));
                btnSendMsg.setText(millisUntilFinished / 1000 + "秒后重新发送");
            }

            @Override
            public void onFinish() {
                btnSendMsg.setTextColor(getResources().getColor(R.color.notice_msg));
                btnSendMsg.setEnabled(true);
                // onFinish only restores the button; it does not clear MyApplication.isMinute.
                btnSendMsg.setText("重新发送");
            }
        };
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Length 11 only recolors the send button to hint that the number looks complete;
                // the button stays clickable at any length.
                if (charSequence.length() == 11) {
                    btnSendMsg.setTextColor(getResources().getColor(R.color.notice_msg));
                } else {
                    btnSendMsg.setTextColor(getResources().getColor(R.color.colorText));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void sendSMS() {
        if (!NetUtil.isNetworkAvailable(LoginActivity.this)) {
            ToastUtil.makeText(LoginActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            // One timestamp string is used both in the signed map and in the body, so the server
            // sees the same value it verifies.
            final String time = System.currentTimeMillis() + "";
            // The map passed to SignUtil.buildSign must hold exactly the same three fields and
            // values as the body parameters below, or the signature will not match.
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("imagecode", imgpswString);
            parameters.put("telephone", phoneNum);
            parameters.put("time", time);
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/sendSMS.json");
            params.addBodyParameter("telephone", phoneNum);
            params.addBodyParameter("time", time);
            params.addBodyParameter("imagecode", imgpswString);
            params.addBodyParameter("sign", SignUtil.buildSign(parameters));
            doHttp(params, new NetUtil.CallBack() {

                @Override
                public void onResponse(String response) {
                    Log.i("验证码", response);
                    // Dismisses the shared progress dialog even though this method does not show
                    // one itself.
                    DialogUtil.dismissProgress();
                    try {
                        JSONObject result = new JSONObject(response);
                        String state = result.optString("status");
                        String msg = result.optString("msg");
                        String errorcode = result.optString("errorcode");
                        switch (state) {
                            // Success closes the captcha dialog, blocks a resend with isMinute and
                            // the countdown, and calls baseTimer.
                            case "1"://短信发送成功
                                dialog.dismiss();
                                MyApplication.isMinute = true;//在一分钟之内不能重复发送相同的手机号的验证码,1分钟之后可以继续发送
                                LoginActivity.this.time.start();
                                baseTimer();
                                ToastUtil.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                            case "0"://验证码失败
                                // 50011 keeps the captcha dialog open and shows the server message
                                // inside it so the user can retype the image code; any other error
                                // code closes the dialog and starts the cooldown just as a success
                                // does.
                                if (errorcode.equals("50011")) {
                                    tv_error.setVisibility(View.VISIBLE);
                                    tv_error.setText(msg);
                                } else {
                                    dialog.dismiss();
                                    MyApplication.isMinute = true;//在一分钟之内不能重复发送相同的手机号的验证码,1分钟之后可以继续发送
                                    LoginActivity.this.time.start();
                                    baseTimer();
                                    ToastUtil.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }

                                // For either status-0 branch, the error label is hidden again
                                // after 2000 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_error.setVisibility(View.GONE);
                                    }
                                }, 2000);

                                break;
                        }
                    } catch (JSONException e) {

                        // A reply that is not JSON is only logged; any status other than 1 or 0 is
                        // ignored.
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    private void login() {
        if (!NetUtil.isNetworkAvailable(LoginActivity.this)) {
            ToastUtil.makeText(LoginActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            // The phone is re-read from the field, so a number edited after the SMS was sent is
            // what login sends.
            phoneNum = etPhone.getText().toString().trim();
            if (phoneNum.equals("")) {
                ToastUtil.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else {
                // A null push id is replaced with the literal "wu" so the getuicid parameter is
                // never null.
                if (cid == null) {
                    cid = "wu";
                }
                RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/smsLogin.json");
                params.addBodyParameter("telephone", phoneNum);
                params.addBodyParameter("code", etPswd.getText().toString());
                params.addBodyParameter("getuicid", cid);
                // Fixed request fields: system is always "2" and inviter is always empty from this
                // screen.
                params.addBodyParameter("system", "2");
                params.addBodyParameter("systemversion", AppUtil.getSystemVersion());
                params.addBodyParameter("systemmodel", AppUtil.getSystemModel());
                params.addBodyParameter("inviter", "");
                doHttp(params, new NetUtil.CallBack() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("快速登录回调", response);
                        try {
                            JSONObject result = new JSONObject(response);
                            String state = result.optString("status");
                            String msg = result.optString("msg");
                            JSONObject resultData = result.optJSONObject("result");
                            // The server message is toasted for every status, including failures;
                            // only status 1 has further handling.
                            ToastUtil.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            switch (state) {
                                case "1":
                                    // Assumes result and member objects are present when status is
                                    // 1; a missing one would throw outside the JSONException
                                    // catch.
                                    JSONObject member = resultData.optJSONObject("member");
                                    id = member.optString("memberid");
                                    String verifystatus = member.optString("verifystatus");
                                    String custid = member.optString("custid");
                                    String membername = member.optString("membername");
                                    String token = member.optString("token");

                                    // Only membername and token are persisted through the shared
                                    // editor; apply writes asynchronously.
                                    editor.putString("membername", membername);
                                    editor.putString("token", token);
                                    // readtime is reset to 0; MessActivity treats any stored value
                                    // older than now as unread and overwrites it.
                                    editor.putLong("readtime", 0);
                                    editor.apply();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    // finish removes this screen so back from MainActivity does
                                    // not return to login.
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
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_SMS:
                    sendSMS();
                    break;
                case SET_LOGIN:
                    login();
                    break;


                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity; MainActivity is then started, so leaving
        // login always lands there.
        super.onBackPressed();
        startActivity(new Intent(LoginActivity.this,MainActivity.class));
        finish();
    }

    //----------------------------获取图形验证码部分------------------------------------------------
    protected EditText img_edit;//图形验证码输入框
    /**
     * Captcha image view; assigned when the dialog is built, and updated by every smsVerifyImage
     * reply.
     */
    protected ImageView img_psw;//图形验证码
    /**
     * The most recent captcha dialog; sendSMS dismisses it on success.
     */
    private Dialog dialog;
    /**
     * Trimmed captcha text from the last send tap; sendSMS sends it and includes it in the
     * signature.
     */
    private String imgpswString;//获取图形验证码的值

    public void showImgDialog() {
        // The image request starts before the dialog exists; its reply arrives asynchronously and
        // sets the bitmap on img_psw.
        smsVerifyImage();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View itemView = LayoutInflater.from(this).inflate(R.layout.content_scan_img_psw, null);
        ImageView img_send = (ImageView) itemView.findViewById(R.id.button_buy);
        ImageView img_dismiss = (ImageView) itemView.findViewById(R.id.img_delete);
        img_psw = (ImageView) itemView.findViewById(R.id.img_psw);
        img_edit = (EditText) itemView.findViewById(R.id.img_edit);
        tv_error = (TextView) itemView.findViewById(R.id.tv_error);

        dialog = builder.create();
        dialog.show();
        // The custom view goes on the window after show(), because AlertDialog installs its own
        // layout when first shown and would replace a view set earlier.
        dialog.getWindow().setContentView(itemView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // AlertDialog sets this flag when it sees no text field in its own content; clearing it
        // lets the soft keyboard open for img_edit.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        img_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgpswString = img_edit.getText().toString().trim();
                // An empty captcha shows an inline error for 2 seconds and sends nothing.
                if (!imgpswString.equals("")) {
                    handler.sendEmptyMessage(SEND_SMS);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                    tv_error.setText("请输入图形验证码");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_error.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        });
        // Tapping the image requests a fresh captcha.
        img_psw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                smsVerifyImage();
            }
        });
        img_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void smsVerifyImage() {
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/smsVerifyImage.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("获取图形验证码", response);
                try {
                    JSONObject result = new JSONObject(response);
                    String state = result.optString("status");
                    switch (state) {
                        case "1":
                            JSONObject data = result.optJSONObject("result");
                            String image = data.optString("image");
                            // The image field is Base64 text decoded into bytes and then into a
                            // Bitmap; bytes that are not a valid image give a null bitmap, which
                            // clears the view.
                            byte[] decode = Base64.decode(image, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            img_psw.setImageBitmap(bitmap);
                            break;
                        case "0":
                            String errorcode = result.optString("errorcode");
                            // 50001 triggers quickLogin; on true the captcha request is retried,
                            // and on false showLoad is called.
                            if (errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            smsVerifyImage();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = result.optString("msg");
                                ToastUtil.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }
}

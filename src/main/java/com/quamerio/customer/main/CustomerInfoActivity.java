/*
 * Settings screen that loads the member's profile every time it resumes and shows the real name
 * and verification state. Most rows just open another screen, but the verification row opens the
 * verification screen only while the state is not "1". Changing the phone number returns through
 * onActivityResult, which wipes the stored preferences except the new member name and sends the
 * user to the login screen. Logging out goes through a confirm dialog that blanks the local token
 * and member name and then calls the logout endpoint. On success it clears more flags and restarts
 * at the main screen as a fresh task.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ShowDialogUtil;
import com.quamerio.customer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CustomerInfoActivity extends BaseActivity {

    private static final String TAG = "个人信息";

    private RelativeLayout rl_nickname;
    private RelativeLayout rl_verify;
    private TextView tv_nickname;
    private TextView tv_verify;

    private RelativeLayout rl_xieyi1;
    private RelativeLayout rl_xieyi2;

    private Button btn_save;
    private String username;
    private String truename;

    /**
     * Verification status string from the profile reply. It starts at "0", so the verification row
     * opens the verification screen before the first reply arrives.
     */
    private String priority = "0";
    private String openid = "";
    private int credit = 100;


    /**
     * Request code that lets onActivityResult recognise the change-phone result.
     */
    private final int REQUST_CHANGE_PHONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info);
        initView();
        initData();
        initListener();
    }

    @SuppressWarnings("static-access")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled; a cancelled change-phone screen leaves the stored
        // values as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case REQUST_CHANGE_PHONE:
                    // Clears every stored entry before writing back only the member name from the
                    // result's username extra. This drops the stored token, so the user has to log
                    // in again.
                    editor.clear();
                    editor.putString("membername", data.getStringExtra("username"));
                    editor.apply();
                    startActivity(new Intent(this, LoginActivity.class));
                    // Finishing here keeps this screen off the back stack behind the login screen.
                    finish();

                    break;
            }
        }
    }

    private void initData() {

    }

    private void initView() {
        initToolbar(true, "", "设置");
        rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
        rl_verify = (RelativeLayout) findViewById(R.id.rl_verify);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        btn_save = (Button) findViewById(R.id.btn_save);
        rl_xieyi2 = (RelativeLayout) findViewById(R.id.rl_xieyi2);
        rl_xieyi1 = (RelativeLayout) findViewById(R.id.rl_xieyi1);
    }

    private void initListener() {
        rl_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status "1" means already verified, so only a toast is shown. Any other status,
                // including the initial "0", is passed on to the verification screen.
                if (priority.equals("1")) {
                    ToastUtil.makeText(CustomerInfoActivity.this, "您已认证！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(CustomerInfoActivity.this, VerifyInfoActivity.class);
                    intent.putExtra("priority", priority);
                    startActivity(intent);
                }
            }
        });


        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogUtil.showNoticeDialog("确定要退出吗？", CustomerInfoActivity.this, new ShowDialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        // Blanks the token and member name locally before the logout request. They
                        // stay blank even if getOutLogin stops at its network check or the server
                        // answers with an error.
                        editor.putString("token", "");
                        editor.putString("membername", "");
                        editor.apply();
                        getOutLogin();
                    }

                    @Override
                    public void cancel() {

                    }
                });

            }
        });

        rl_xieyi1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, ShowXieYiActivity.class);
                startActivity(intent);
            }
        });

        rl_xieyi2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, ShowXieYi2Activity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.rl_change_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, ChangePhoneActivity.class);
                // Started for a result, so the member name for the new phone number comes back
                // through onActivityResult under REQUST_CHANGE_PHONE.
                startActivityForResult(intent, REQUST_CHANGE_PHONE);
            }
        });

        findViewById(R.id.rl_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, ServiceActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.rl_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, MessageActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.rl_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, JoinActivity.class);
                // Passes the showweb extra as "2" for JoinActivity to read.
                intent.putExtra("showweb", "2");
                startActivity(intent);
            }
        });

        findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloads the profile on every resume, so returning from the verification screen or any
        // other screen refreshes the shown status.
        getCustomerInfo();
        super.onResume();
    }

    /**
     * 获取个人信息
     */
    private void getCustomerInfo() {
        // With no network the request is skipped with a toast, and the shown fields keep their
        // last values.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/getMemberInfo.json");
        DialogUtil.showProgressDialog(this, "查询中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                Log.i("用户信息", json);
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // status 为 "1" 时请求成功，为 "0" 时出错
                    switch (jsonObject.optString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject member = result.optJSONObject("member");
                            JSONObject account = result.optJSONObject("account");
                            JSONObject verify = result.optJSONObject("verify");
                            // The verification status, member name and real name all come from the
                            // member object. optString gives an empty string for a missing key.
                            priority = member.optString("verifystatus");
                            username = member.optString("membername");
                            truename = member.optString("truename");
                            tv_nickname.setText(truename);

                            if (priority != null) {
                                // Maps the status to a label: "1" verified, "2" refused, "3"
                                // awaiting verification. Anything else, including an empty string
                                // from a missing key, shows as not verified.
                                if (priority.equals("1")) {
                                    tv_verify.setText("已认证");
                                } else if (priority.equals("2")) {
                                    tv_verify.setText("已拒绝");
                                } else if (priority.equals("3")) {
                                    tv_verify.setText("待认证");
                                } else {
                                    tv_verify.setText("未认证");
                                }
                            }
                            break;
                        case "0":
                            // Code 50001 starts a quick login. On success the profile request is
                            // repeated; on failure showLoad is called, and in both cases no toast
                            // is shown.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean res) {
                                        if (res) {
                                            getCustomerInfo();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CustomerInfoActivity.this, msg, Toast.LENGTH_SHORT).show();

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 会员退出接口
     */
    private void getOutLogin() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // By the time this request is sent, the confirm handler has already blanked the local
        // token.
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/logout.json");
        DialogUtil.showProgressDialog(this, "加载中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                Log.i("车辆信息", json);
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.optString("status");
                    String msg = jsonObject.optString("msg");
                    // status 为 "1" 时退出成功，为 "0" 时出错
                    switch (status) {
                        case "1":
                            // On success the token and member name are blanked again, both
                            // first-time flags are set to false and readtime is reset to 0, all
                            // applied together.
                            editor.putString("token", "");
                            editor.putString("membername", "");
                            editor.putBoolean("isFirstSee", false);
                            editor.putBoolean("isFirstRent", false);
                            editor.putLong("readtime", 0);
                            editor.apply();
                            Intent intent = new Intent(CustomerInfoActivity.this, MainActivity.class);

                            // NEW_TASK together with CLEAR_TASK drops every activity of the
                            // current task, so MainActivity starts alone and back cannot return to
                            // this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            break;
                        case "0":
                            // A failed logout only shows the server message. The locally blanked
                            // token stays blank and this screen stays open.
                            ToastUtil.makeText(CustomerInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}

/*
 * Shows the detail of one appeal. The launching Intent supplies the order number, type code,
 * reason, times, remark and status, and iniData fills the views from them. getProblem fetches the
 * server configuration and uses its orderAppealTypes object to turn the type code into the text
 * shown in tvAppealType. The status decides the lower section: WAIT hides it, and any other status
 * shows the handling time, remark and order number, plus a fixed response text for CONFIRMED or
 * REJECTED. Both request methods handle status 0 with error code 50001 by calling quickLogin and
 * retrying themselves on success.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class AppealDetailActivity extends BaseActivity implements View.OnClickListener {
    protected TextView tvAppealType;
    protected TextView tvAppealReason;
    protected TextView tvServerReason;
    protected TextView tvServerCreat;
    protected TextView tvOrderno;
    protected TextView tvUserCreat;
    protected TextView tvServerResponse;
    protected LinearLayout llServerReponse;
    /**
     * Strings copied from Intent extras in iniData; these empty defaults are overwritten there,
     * with null when an extra is absent.
     */
    private String orderno = "";
    private String appealtype = "";
    private String reason = "";
    private String createtime = "";
    private String remark = "";
    private String appealtime = "";
    private String appealstatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appeal_detail);
        initView();
        // getProblem's reply reads appealtype, which iniData sets just after; the label uses the
        // intent's code only when the reply is handled after iniData has run.
        getProblem();
        iniData();
    }

    private void initView() {
        initToolbar(true, "", "处理进度");
        tvUserCreat = (TextView) findViewById(R.id.tv_user_creat);
        tvAppealType = (TextView) findViewById(R.id.tv_appeal_type);
        tvAppealReason = (TextView) findViewById(R.id.tv_appeal_reason);
        tvServerCreat = (TextView) findViewById(R.id.tv_server_creat);
        tvServerResponse = (TextView) findViewById(R.id.tv_server_response);
        tvServerReason = (TextView) findViewById(R.id.tv_server_reason);
        tvOrderno = (TextView) findViewById(R.id.tv_orderno);
        llServerReponse = (LinearLayout) findViewById(R.id.ll_server_response);
    }

    private void iniData() {
        orderno = getIntent().getStringExtra("orderno");
        appealtype = getIntent().getStringExtra("appealtype");
        reason = getIntent().getStringExtra("reason");
        createtime = getIntent().getStringExtra("createtime");
        appealtime = getIntent().getStringExtra("appealtime");
        remark = getIntent().getStringExtra("remark");
        appealstatus = getIntent().getStringExtra("appealstatus");
        // reason and appealstatus are dereferenced directly, so the intent must carry both extras;
        // a blank or whitespace-only reason hides the reason view.
        if (reason.trim().equals("")) {
            tvAppealReason.setVisibility(View.GONE);
        } else {
            tvAppealReason.setVisibility(View.VISIBLE);
            tvAppealReason.setText(reason);
        }
        tvUserCreat.setText(createtime);
        // INVISIBLE keeps the response section's space in the layout while the appeal waits.
        if (appealstatus.equals("WAIT")) {
            // 等待处理
            llServerReponse.setVisibility(View.INVISIBLE);
        } else {
            // 已处理或拒绝
            llServerReponse.setVisibility(View.VISIBLE);
            tvServerCreat.setText(appealtime);
            // Any status other than CONFIRMED or REJECTED shows the section with the layout's
            // default response text.
            if (appealstatus.equals("CONFIRMED")) {
                tvServerResponse.setText(R.string.tv_appeal_datail_done);
            } else if (appealstatus.equals("REJECTED")) {
                tvServerResponse.setText(R.string.tv_appeal_datail_reject);
            }
            tvServerReason.setText(remark);
            tvOrderno.setText("订单编号：" + orderno);
        }
    }

    private void getProblem() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getConfig.json");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws if status is missing, which lands in the catch and
                        // leaves the type label unset; status values other than 0 and 1 are
                        // ignored.
                        String status = jsonObject.getString("status");
                        switch (status) {
                            case "0":
                                String errorCode = jsonObject.optString("errorcode");
                                // On 50001, the request runs again after a successful quick login;
                                // a failed login hands over to showLoad instead.
                                if (errorCode.equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isLogin) {
                                            if (isLogin) {
                                                getProblem();
                                            } else {
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String msg = jsonObject.optString("msg");
                                    ToastUtil.makeText(AppealDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "1":
                                // optJSONObject returns null when result or orderAppealTypes is
                                // absent, so a success reply must contain both.
                                JSONObject orderAppealTypes = jsonObject.optJSONObject("result").optJSONObject("orderAppealTypes");
                                // optString returns an empty string when the type code has no
                                // entry, which leaves the label blank.
                                tvAppealType.setText(orderAppealTypes.optString(appealtype));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void getImUser() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/openim/getUser.json");
            // Sent through NetUtil.postRequest directly rather than through doHttp.
            NetUtil.postRequest(this, params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.d("response", result.toString());
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        JSONObject user = resultJson.optJSONObject("result");
                        String status = resultJson.optString("status");
                        String imUserId = "";
                        String imUserPw = "";
                        switch (status) {
                            case "0":
                                String errorCode = resultJson.optString("errorcode");
                                // On 50001, it retries after a quick login and opens LoginActivity
                                // if that login fails; any other error shows the server message
                                // and also opens LoginActivity.
                                if (errorCode.equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isLogin) {
                                            if (isLogin) {
                                                getImUser();
                                            } else {
                                                Intent intent = new Intent(AppealDetailActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                                // 其他错误时提示并跳转到登录页
                                else {
                                    String msg = resultJson.optString("msg");
                                    ToastUtil.makeText(AppealDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(AppealDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            case "1":
                                // A success reply must carry result.user, from which the IM user
                                // id and password are read.
                                JSONObject senduser = user.optJSONObject("user");
                                imUserId = senduser.optString("userid");
                                imUserPw = senduser.optString("password");
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

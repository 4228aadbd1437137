/*
 * Lists the help topics and opens HelpDetActivity for the one tapped, while fetching the member
 * profile and the service hotline in the background. onCreate starts the hotline request, then
 * binds the topic rows, then starts the profile request through initData. Both requests handle
 * responses the same way: status 1 fills fields, and status 0 with error code 50001 calls
 * quickLogin and repeats the same request if the login succeeds. Any other status 0 error shows
 * the server's msg in a toast. The fetched values go into fields of this activity.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.ServerPhoneAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 常见问题
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each row is one tappable topic, and onClick turns the row's view id into the topic number
     * sent to the detail screen.
     */
    protected LinearLayout tv_lin1, tv_lin2, tv_lin3, tv_lin4, tv_lin5, tv_lin6, tv_lin7, tv_lin8, tv_lin9,tv_lin10,tv_lin11;
    private ServerPhoneAdapter serverPhoneAdapter;// 自定义的适配器
    String[] sourceStrArray;
    /**
     * Filled from the profile response: deposit from account, and the verification status and
     * customer id from member.
     */
    private double depositMoney = 0;
    private String priority = "";
    /**
     * Set true only when the verification status is exactly "1". Every other value leaves it
     * false.
     */
    private boolean isPriority = false;
    /**
     * Holds the hotline text from the customer response. It stays at its initial value if the
     * request fails or never answers.
     */
    private String servicetel = "";
    private String custid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_help);
        // This request runs before initView. Its callback writes fields and shows toasts but
        // touches none of the topic rows, so this order does not affect it.
        getServerPhone();
        initView();
        initData();
    }

    /**
     * 初始化view
     */
    private void initView() {
        initToolbar(true, "", "常见问题");
        // Nine rows are looked up here and each gets this activity as its click listener. onClick
        // needs a branch for every id registered here.
        tv_lin1 = findViewById(R.id.tv_lin1);
        tv_lin3 = findViewById(R.id.tv_lin3);
        tv_lin4 = findViewById(R.id.tv_lin4);
        tv_lin5 = findViewById(R.id.tv_lin5);
        tv_lin6 = findViewById(R.id.tv_lin6);
        tv_lin7 = findViewById(R.id.tv_lin7);
        tv_lin9 = findViewById(R.id.tv_lin9);
        tv_lin10 = findViewById(R.id.tv_lin10);
        tv_lin11 = findViewById(R.id.tv_lin11);


        tv_lin1.setOnClickListener(this);
        tv_lin3.setOnClickListener(this);
        tv_lin4.setOnClickListener(this);
        tv_lin5.setOnClickListener(this);
        tv_lin6.setOnClickListener(this);
        tv_lin7.setOnClickListener(this);
        tv_lin9.setOnClickListener(this);
        tv_lin10.setOnClickListener(this);
        tv_lin11.setOnClickListener(this);
    }

    /**
     * 获取数据
     */
    private void initData() {
        getCustomerInfo();
    }

    @Override
    public void onClick(View v) {
        // The topic number is passed as the string extra whichquestion, and HelpDetActivity picks
        // its page from it. The values sent here must therefore match the branches there: tapping
        // tv_lin9, for example, sends "9", which loads the seventh page.
        if (v.getId() == R.id.tv_lin1) {
            Intent intent1= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent1.putExtra("whichquestion","1");
            startActivity(intent1);
        }
        else if (v.getId() == R.id.tv_lin3) {
            Intent intent3= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent3.putExtra("whichquestion","3");
            startActivity(intent3);
        }
        else if (v.getId() == R.id.tv_lin4) {
            Intent intent4= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent4.putExtra("whichquestion","4");
            startActivity(intent4);
        }
        else if (v.getId() == R.id.tv_lin5) {
            Intent intent5= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent5.putExtra("whichquestion","5");
            startActivity(intent5);
        }
        else if (v.getId() == R.id.tv_lin6) {
            Intent intent6= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent6.putExtra("whichquestion","6");
            startActivity(intent6);
        }
        else if (v.getId() == R.id.tv_lin7) {
            Intent intent7= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent7.putExtra("whichquestion","7");
            startActivity(intent7);
        }
        else if (v.getId() == R.id.tv_lin9) {
            Intent intent9= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent9.putExtra("whichquestion","9");
            startActivity(intent9);
        }
        else if (v.getId() == R.id.tv_lin10) {
            Intent intent10= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent10.putExtra("whichquestion","10");
            startActivity(intent10);
        }
        else if (v.getId() == R.id.tv_lin11) {
            Intent intent10= new Intent(HelpActivity.this, HelpDetActivity.class);
            intent10.putExtra("whichquestion","11");
            startActivity(intent10);
        }
    }





    private void getCustomerInfo() {
        // With no network the method shows a toast and returns at once, so no progress dialog
        // appears and the fields keep their defaults.
        if (!NetUtil.isNetworkAvailable(HelpActivity.this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/getMemberInfo.json");
        // The progress dialog is dismissed as the first step of the callback, before any parsing,
        // so a body that fails to parse still closes it.
        DialogUtil.showCancelableProgress(HelpActivity.this, "正在查询信息中...", false);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String rsp) {
                Log.i("用户信息", rsp);
                try {
                    DialogUtil.dismissProgress();
                    JSONObject jsonObject1 = new JSONObject(rsp);
                    // optString gives an empty string when status is missing. That matches neither
                    // case, so such a response changes nothing and shows nothing.
                    String status = jsonObject1.optString("status");
                    switch (status) {
                        case "1":// 成功
                            JSONObject jsonObject2 = jsonObject1.optJSONObject("result");
                            JSONObject member = jsonObject2.optJSONObject("member");
                            JSONObject account = jsonObject2.optJSONObject("account");
                            JSONObject verify = jsonObject2.optJSONObject("verify");
                            // These reads expect result, member and account to be present whenever
                            // status is 1.
                            priority = member.optString("verifystatus");
                            // optDouble gives NaN when deposit is missing or not a number.
                            depositMoney = account.optDouble("deposit");
                            custid = member.optString("custid");





                            // isLoad is an inherited flag. It is set true once a profile has been
                            // parsed and set false when a quick login attempt fails.
                            isLoad = true;
                            switch (priority) {
                                case "1":
                                    isPriority = true;
                                    break;
                                default:
                                    isPriority = false;
                            }
                            break;
                        case "0":// 错误
                            String errcode = jsonObject1.optString("errorcode");
                            // Error code 50001 leads to quickLogin. If it succeeds,
                            // getCustomerInfo runs again, checking the network once more, showing
                            // a new progress dialog and sending the whole request again.
                            if (errcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loadSuccess) {
                                        if (loadSuccess){
                                            getCustomerInfo();
                                        }else{
                                            isLoad = false;
                                        }
                                    }
                                });
                            } else {
                                String error = jsonObject1.optString("msg");
                                ToastUtil.makeText(HelpActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only logged, and the fields keep their
                    // previous values.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 获取服务热线
     */
    private void getServerPhone() {
        // This request shows no progress dialog, so it runs quietly alongside the profile request.
        if (!NetUtil.isNetworkAvailable(HelpActivity.this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();

        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getCustomer.json");
            // The customer id comes from MainActivity's static field, not from this activity's
            // custid field, which only the profile request fills.
            params.addBodyParameter("custid", MainActivity.custid);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String rsp) {
                    Log.i("客服信息", rsp);
                    try {
                        JSONObject jsonObject1 = new JSONObject(rsp);
                        String status = jsonObject1.optString("status");

                        switch (status) {
                            case "1":// 成功
                                JSONObject jsonObject2 = jsonObject1.optJSONObject("result");
                                JSONObject customer = jsonObject2.optJSONObject("customer");
                                // The hotline string is stored exactly as the server sends it.
                                servicetel = customer.optString("servicetel");
                                break;
                            case "0":// 错误
                                String errcode = jsonObject1.optString("errorcode");
                                if (errcode.equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean loadSuccess) {
                                            if (loadSuccess){
                                                getServerPhone();
                                            }else{
                                                // If quick login fails, showLoad from the base class
                                                // is called instead of retrying.
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String error = jsonObject1.optString("msg");
                                    ToastUtil.makeText(HelpActivity.this, error, Toast.LENGTH_SHORT).show();
                                }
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

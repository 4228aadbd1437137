/*
 * Shows the member's credit score and the first page of credit change records. onCreate starts a
 * chain of three requests. getCustomerInfo reads the score and puts it on screen,
 * getMemberCreditLogTypes then hands the type table to the record adapter, and
 * queryMemberCreditLog fetches up to 15 records and posts REFUSH_OR_ADD to the handler. Each step
 * starts only after the one before succeeds, and a reply with errorcode 50001 triggers quickLogin
 * and a retry of that same step. Clicks open the full record list, open the credit rules page, or
 * close the screen.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.CreditRecordAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 我的信用界面
 */

public class ShowCreditActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "我的信用";
    ListView srList;
    ImageView ivCredit;
    TextView tvMycredit;
    TextView srIntudence;
    RelativeLayout rsRel;
    Button srMore;
    private int credit = 100;//默认信用为100
    /**
     * The type table from the server, set on the adapter before any records are fetched.
     */
    private JSONObject logTypes;
    private ArrayList<JSONObject> recordList = new ArrayList<>();
    private final int REFUSH_OR_ADD = 0X1;
    private CreditRecordAdapter creditRecordAdapter;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Runs on the thread that built the activity, since the no-argument Handler binds to that
        // thread's looper, so the visibility changes and the adapter refresh happen there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFUSH_OR_ADD:
                    // An empty reply hides the record section and the more button and skips
                    // refresh, so the adapter keeps whatever rows it held.
                    if (recordList.size() == 0) {
                        rsRel.setVisibility(View.GONE);
                        srMore.setVisibility(View.GONE);
                    } else {
                        rsRel.setVisibility(View.VISIBLE);
                        srMore.setVisibility(View.VISIBLE);
                        creditRecordAdapter.refresh(recordList);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credit);
        // The request is sent before initView runs, yet its reply handler writes to tvMycredit and
        // the later steps use creditRecordAdapter, both set in initView; the chain needs initView
        // to have run before the first reply is handled.
        initData();
        initView();
        initListener();
    }

    private void initView() {
        srList = (ListView) findViewById(R.id.sr_list);
        ivCredit = (ImageView)findViewById(R.id.iv_credit);
        tvMycredit = (TextView)findViewById(R.id.tv_mycredit);
        srIntudence = (TextView)findViewById(R.id.sr_intudence);
        rsRel = (RelativeLayout)findViewById(R.id.rs_rel);
        srMore = (Button)findViewById(R.id.sr_more);
        // The adapter starts over the empty recordList; rows arrive only through refresh in the
        // handler.
        creditRecordAdapter = new CreditRecordAdapter(this, recordList);
        srList.setAdapter(creditRecordAdapter);
        srMore.setOnClickListener(this);
        srIntudence.setOnClickListener(this);
        ivCredit.setOnClickListener(this);
    }

    private void initData() {
        getCustomerInfo();
    }

    private void initListener() {

    }

    /*****获取用户的信用分****/
    private void getCustomerInfo() {
        // With no network only a toast is shown and nothing is sent.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = "https://app.rental.example/android/appmember/member/getMemberInfo.json";
        RequestParams params = new RequestParams(url);
        // Dismissed at the top of the reply handler, before the body is parsed.
        DialogUtil.showProgress(this, "查询中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("用户信息", result);
                DialogUtil.dismissProgress();
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing status gives an empty string, which matches neither case, so the
                    // reply is ignored.
                    String status = json.optString("status");
                    switch (status) {
                        case "1"://成功
                            JSONObject res = json.optJSONObject("result");
                            JSONObject member = res.optJSONObject("member");
                            // optInt gives 0 when credit is missing, so the screen then shows 0,
                            // not the default 100.
                            credit = member.optInt("credit");
                            tvMycredit.setText(credit + "");
                            // The score is shown before the type table is requested, so it stays
                            // on screen even if a later step fails.
                            getMemberCreditLogTypes();
                            break;

                        case "0":
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            // On success the member query runs again from the
                                            // start of the chain; on failure showLoad is called.
                                            getCustomerInfo();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = json.optString("msg");
                                ToastUtil.makeText(ShowCreditActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*****获取信用账变种类*****/
    private void getMemberCreditLogTypes(){
        String url = "https://app.rental.example/android/appmember/open/getMemberCreditLogTypes.json";
        RequestParams params = new RequestParams(url);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.optString("status");
                    switch (status) {
                        case "1"://成功
                            // The type table comes from result.memberCreditLogTypes and is set on
                            // the adapter before the record query is sent, so it is in place when
                            // the rows reach the adapter.
                            logTypes = json.optJSONObject("result").optJSONObject("memberCreditLogTypes");
                            creditRecordAdapter.setAccountLogTypes(logTypes);
                            queryMemberCreditLog();
                            break;

                        case "0":
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            // A successful quick login repeats only the type
                                            // request, which then goes on to the record query.
                                            getMemberCreditLogTypes();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = json.optString("msg");
                                ToastUtil.makeText(ShowCreditActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*****查询会员信用账变明细*****/
    private void queryMemberCreditLog(){
        String url = "https://app.rental.example/android/appmember/member/queryMemberCreditLog.json";
        RequestParams params =  new RequestParams(url);
        // Only the first page of 15 records is requested; this screen does no paging.
        params.addBodyParameter("page", "1");
        params.addBodyParameter("pageSize", "15");
        // A second progress dialog covers the record query and is dismissed when its reply
        // arrives, before parsing.
        DialogUtil.showProgress(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                Log.i("信用变更明细", result);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.optString("status");
                    switch (status) {
                        case "1"://成功
                            JSONObject res = json.optJSONObject("result");
                            // Replaces recordList with a new list built from rows; the handler
                            // then decides whether to show it.
                            recordList = DataUtil.toJsonObjectList(res.optJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;

                        case "0":
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            // Retries only this last step; the score and type
                                            // table from earlier steps are kept.
                                            queryMemberCreditLog();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                // Any other failure shows the server's msg and leaves the records
                                // section as it was.
                                String msg = json.optString("msg");
                                ToastUtil.makeText(ShowCreditActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The back image closes this screen with finish, while the other two clickable views open
        // new screens over it.
        switch(view.getId()){
            //信用详细
            case R.id.sr_more://更多
                startActivity(new Intent(ShowCreditActivity.this,CreditDetailActivity.class));
                break;
            case R.id.sr_intudence:
                startActivity(new Intent(ShowCreditActivity.this,ShowCreditXieYiActivity.class));
                break;
            case R.id.iv_credit:
                finish();
                break;
        }
    }
}

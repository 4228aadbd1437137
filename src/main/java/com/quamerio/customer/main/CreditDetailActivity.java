/*
 * Shows the member's credit change history as a paged list with pull-to-refresh and
 * pull-to-load-more. Startup requests the log-type table and page 1 directly. Later gestures go
 * through the handler after a one-second delay, and the handler then requests page 1 or the page
 * after the last one shown. Every page reply is posted back to the same handler with its page
 * number. Only there is the shown page advanced and the adapter refilled or extended. Once the log
 * types arrive they are handed to the adapter, and a refresh fetches them again only while they
 * are still missing.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.CreditRecord2Adapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CreditDetailActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    private XListView record_list;
    private CreditRecord2Adapter creditRecord2Adapter;
    private int page = 0;// 已显示到第几页, 收到该页时才前进
    private ArrayList<JSONObject> recordList = new ArrayList<>();
    /**
     * Record-type table from the server. It stays null until the first successful type reply,
     * which is why a refresh requests it again only while it is still null.
     */
    private JSONObject logTypes;
    /**
     * Message codes for the handler. The first two are sent by the delayed refresh and load-more
     * gestures. The third carries a page reply, with its page number in arg1 and its rows in obj.
     */
    private final int REFASH_DATA = 1;
    private final int ADD_DATA = 2;
    private final int REFUSH_OR_ADD_P = 4;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    if (logTypes == null) {
                        getMemberCreditLogTypes();
                    }
                    // A refresh always restarts from page 1, but the page field moves only when
                    // that reply arrives.
                    queryMemberCreditLog(1);
                    // Stops the list's refresh and load-more indicators as soon as the request is
                    // sent, not when its reply comes back.
                    onLoad();
                    break;
                case ADD_DATA:
                    // Asks for the page after the last one applied. With page at 2 this requests
                    // 3, and repeating the gesture before that reply lands still requests 3.
                    queryMemberCreditLog(page + 1);
                    onLoad();
                    break;
                case REFUSH_OR_ADD_P:
                    // With page at 3, a reply for page 4 passes and sets page to 4, while a reply
                    // for page 3 or 5 is dropped. A reply for page 1 always passes and resets page
                    // to 1.
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    page = msg.arg1;
                    if (page == 1) {
                        // Page 1 replaces the adapter's content; any later page is appended.
                        creditRecord2Adapter.refresh((ArrayList<JSONObject>) msg.obj);
                    } else {
                        creditRecord2Adapter.addData((ArrayList<JSONObject>) msg.obj);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_detial);
        initView();
    }

    private void initView() {
        initToolbar(true, "", "信用历史");
        record_list = (XListView) findViewById(R.id.record_list);
        record_list.setPullLoadEnable(true);
        record_list.setPullRefreshEnable(true);
        initAdapter();

        if (logTypes == null) {
            getMemberCreditLogTypes();
        }

        // Both requests start together, so the first records can arrive before the type table. The
        // types reach the adapter through setAccountLogTypes whenever their reply lands.
        queryMemberCreditLog(1);
    }

    private void initAdapter() {
        creditRecord2Adapter = new CreditRecord2Adapter(this, recordList);
        record_list.setAdapter(creditRecord2Adapter);
        record_list.setXListViewListener(this);
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * 查询记录类型列表接口
     */
    private void getMemberCreditLogTypes() {
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getMemberCreditLogTypes.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // status 为 "1" 时请求成功，为 "0" 时出错
                    switch (jsonObject.optString("status")) {
                        case "1":
                            // Keeps the type table so that later refreshes skip fetching it, and
                            // gives it to the adapter. A status other than "1" or "0" matches no
                            // case and changes nothing.
                            logTypes = jsonObject.optJSONObject("result").optJSONObject("memberCreditLogTypes");
                            creditRecord2Adapter.setAccountLogTypes(logTypes);
                            break;
                        case "0":
                            // Error code 50001 starts a quick login. On success the same request
                            // is sent again; on failure showLoad is called, and in both cases no
                            // toast is shown.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean res) {
                                        if (res) {
                                            getMemberCreditLogTypes();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CreditDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 分页查询信用变更明细接口
     */
    private void queryMemberCreditLog(final int pageNo) {
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/queryMemberCreditLog.json");
        // The page number and a fixed page size of 15 are sent as string body parameters.
        params.addBodyParameter("page", pageNo + "");
        params.addBodyParameter("pageSize", 15 + "");
        // The progress dialog is dismissed first thing in the reply callback, before the body is
        // parsed.
        DialogUtil.showProgressDialog(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                Log.i("信用变更明细", json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // status 为 "1" 时请求成功，为 "0" 时出错
                    switch (jsonObject.optString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // The field is replaced by this reply's rows, and the same list goes
                            // out in the message. It is tagged with pageNo so the handler can
                            // check it against the page already shown.
                            recordList = DataUtil.toJsonObjectList(result.optJSONArray("rows"));
                            handler.obtainMessage(REFUSH_OR_ADD_P, pageNo, 0, recordList).sendToTarget();
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean res) {
                                        if (res) {
                                            // Retries the same page number, so the retried reply
                                            // still goes through the handler's page check.
                                            queryMemberCreditLog(pageNo);
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CreditDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        // The one-second delay comes before the message is sent, so the request itself starts
        // about a second after the gesture.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        record_list.stopRefresh();
        record_list.stopLoadMore();
        record_list.setRefreshTime("刚刚");
    }

}

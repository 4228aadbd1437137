/*
 * Shows the member's account records in one of three panes swapped into a single container: a
 * paged account log list with pull gestures, and two unpaged refund lists. A tab click calls
 * setRecyclerView, which attaches the matching pane and calls queryRecord to start its request.
 * Each request's callback parses the reply. It then either posts the rows to the handler, which
 * updates the adapters, or, on error code 50001, runs quickLogin and repeats the same request.
 * Pull gestures reach the handler after a one-second delay, and the handler's page field decides
 * whether a reply replaces or extends the list.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.CardRecAdapter;
import com.quamerio.customer.adapter.PayRecAdapter;
import com.quamerio.customer.adapter.RefundDepAdapter;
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

/**
 * Implements the XListView listener for the two pull gestures and OnClickListener for the two tab
 * labels.
 */
public class RecodDetailActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    /**
     * These tab labels carry the selected flag that onClick tests to skip reloading the tab
     * already shown.
     */
    protected TextView payRecord;
    protected TextView refundDepositRecord;
    protected LinearLayout llDetail;

    /**
     * The three panes are inflated once in initView and kept, so switching tabs reattaches the
     * same views and adapters instead of building new ones.
     */
    private View payRecodView;

    private View refundRecordView;

    private View cardRecordView;

    private XListView record_list;
    private PayRecAdapter payAdapter;

    private ListView refund_list;
    private RefundDepAdapter depositAdapter;

    private ListView card_list;
    private CardRecAdapter cardAdapter;

    /**
     * Starts at 0 so the first page-1 reply is accepted by REFUSH_OR_ADD_P. ADD_DATA asks for page
     * + 1. Example: with page 1 shown, two quick load-more gestures both request page 2. The first
     * reply sets page to 2, and the second (2 is neither 1 nor 3) is dropped.
     */
    private int page = 0;// 已显示到第几页, 收到该页时才前进

    /**
     * Replaced by each refund reply; the handler and the item click listener read this field, so
     * they see the latest reply.
     */
    private ArrayList<JSONObject> refundList = new ArrayList<JSONObject>();
    /**
     * Holds only the rows of the most recent account-log reply; the full shown list lives in
     * payAdapter.
     */
    private ArrayList<JSONObject> recordList = new ArrayList<JSONObject>();
    /**
     * Null until the config request succeeds; queryRecord and REFASH_DATA both fetch it only while
     * it is null.
     */
    private JSONObject logTypes;

    /**
     * REFASH_DATA and ADD_DATA arrive from the delayed pull gestures; the other two codes carry
     * parsed replies.
     */
    private final int REFASH_DATA = 1;
    private final int ADD_DATA = 2;
    private final int REFUSH_OR_ADD_D = 3;
    private final int REFUSH_OR_ADD_P = 4;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so adapter updates sent here run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // A pull-to-refresh reloads from page 1. onLoad stops the header and footer right
                // after the request is issued, not when its reply arrives.
                case REFASH_DATA:
                    if (logTypes == null) {
                        getAcountLogTypes();
                    }
                    getPayAccountOrder(1);
                    onLoad();
                    break;
                case ADD_DATA:

                    getPayAccountOrder(page + 1);

                    onLoad();
                    break;

                // Hands the newest refundList to depositAdapter.refresh, since the adapter was
                // built with the list the field held in initAdapter.
                case REFUSH_OR_ADD_D:
                    depositAdapter.refresh(refundList);
                    break;
                // arg1 carries the page number the reply was requested for. Example: with page 2
                // shown, a reply for page 3 appends and sets page to 3, while a reply for page 1
                // replaces the list and resets page to 1.
                case REFUSH_OR_ADD_P:
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    page = msg.arg1;
                    if (page == 1) {
                        payAdapter.refresh((ArrayList<JSONObject>) msg.obj);
                    } else {
                        payAdapter.addData((ArrayList<JSONObject>) msg.obj);
                    }
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recod_detail);

        initView();
    }


    private void initView() {
        initToolbar(true, "", "");

        payRecord = (TextView) findViewById(R.id.tv_pay_record);
        payRecord.setOnClickListener(this);

        refundDepositRecord = (TextView) findViewById(R.id.tv_refund_deposit_record);
        refundDepositRecord.setOnClickListener(this);

        llDetail = (LinearLayout) findViewById(R.id.ll_detail);

        // Inflated with no parent; setRecyclerView attaches one of them to llDetail at a time.
        payRecodView = View.inflate(this, R.layout.content_pay_record, null);
        record_list = (XListView) payRecodView.findViewById(R.id.record_list);
        // Both gestures reach onRefresh and onLoadMore once setXListViewListener is called in
        // initAdapter.
        record_list.setPullLoadEnable(true);
        record_list.setPullRefreshEnable(true);

        refundRecordView = View.inflate(this, R.layout.content_refund_deposit, null);
        cardRecordView = View.inflate(this, R.layout.content_card_record, null);
        refund_list = (ListView) refundRecordView.findViewById(R.id.refund_list);
        card_list = (ListView) cardRecordView.findViewById(R.id.card_list);
        // Only rows whose refundstatus is WAIT open the status screen; taps on other rows do
        // nothing. position indexes the current refundList field.
        refund_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                if (refundList != null) {
                    JSONObject json = refundList.get(position);
                    if (json.optString("refundstatus").equals("WAIT")) {
                        startActivity(new Intent(adapter.getContext(), RefDepositStatusActivity.class));
                    }
                }
            }
        });
        // The adapters must exist before setRecyclerView(0), because it starts the first request,
        // whose reply updates payAdapter.
        initAdapter();
        setRecyclerView(0);
    }

    /**
     * Type 0 shows the account log and 1 the refund list. Type 2 shows the card pane with neither
     * tab selected. Any other type leaves the container empty, and queryRecord then does nothing.
     */
    private void setRecyclerView(int type) {
        // A view can have only one parent, so adding a pane that is still attached would throw
        // IllegalStateException; clearing first also keeps a single pane visible.
        llDetail.removeAllViews();
        switch (type) {
            case 0:
                refundDepositRecord.setSelected(false);
                refundDepositRecord.setTextColor(getResources().getColor(R.color.colorText));
                payRecord.setSelected(true);
                llDetail.addView(payRecodView);
                payRecord.setTextColor(getResources().getColor(R.color.icon));
                break;
            case 1:
                payRecord.setSelected(false);
                payRecord.setTextColor(getResources().getColor(R.color.colorText));
                refundDepositRecord.setSelected(true);
                llDetail.addView(refundRecordView);
                refundDepositRecord.setTextColor(getResources().getColor(R.color.icon));
                break;
            case 2:
                payRecord.setSelected(false);
                refundDepositRecord.setSelected(false);
                llDetail.addView(cardRecordView);
                refundDepositRecord.setTextColor(getResources().getColor(R.color.colorText));
                payRecord.setTextColor(getResources().getColor(R.color.colorText));
                break;
        }
        queryRecord(type);
    }


    /**
     * The deposit and card adapters both start with the same refundList instance.
     */
    private void initAdapter() {
        payAdapter = new PayRecAdapter(this, recordList);
        record_list.setAdapter(payAdapter);
        record_list.setXListViewListener(this);

        depositAdapter = new RefundDepAdapter(this, refundList);
        refund_list.setAdapter(depositAdapter);

        cardAdapter = new CardRecAdapter(this, refundList);
        card_list.setAdapter(cardAdapter);
    }

    /**
     * Types 1 and 2 run the same refund query. Type 0 also fetches the log types if they are not
     * loaded and always restarts from page 1.
     */
    private void queryRecord(int type) {
        switch (type) {
            case 0:
                if (logTypes == null) {
                    getAcountLogTypes();
                }
                getPayAccountOrder(1);
                break;
            case 1:
                queryRefundDeposit();
                break;
            case 2:
                queryRefundDeposit();
                break;
        }
    }

    //账户流水记录
    private void getPayAccountOrder(final int pageNo) {
        // Requests one page of 15 account-log rows. The progress dialog shown here is dismissed at
        // the start of any reply.
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/queryMemberAccountLog.json");
        params.addBodyParameter("page", "" + pageNo);
        params.addBodyParameter("pageSize", "15");
        DialogUtil.showProgress(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String state = json.optString("status");
                    // Status "1" leads to the rows branch (case 0) and "0" to the error branch
                    // (case 1). Any other value leaves -1, and the reply is ignored after the
                    // dialog closes.
                    int status = -1;
                    switch (state) {
                        case "0":
                            status = 1;
                            break;
                        case "1":
                            status = 0;
                            break;
                    }
                    switch (status) {
                        case 0:
                            JSONObject obj = json.optJSONObject("result");
                            recordList = DataUtil.toJsonObjectList(obj.optJSONArray("rows"));
                            // pageNo rides in arg1 so the handler can drop a reply that is no
                            // longer page 1 or the next page.
                            handler.obtainMessage(REFUSH_OR_ADD_P, pageNo, 0, recordList).sendToTarget();
                            break;
                        case 1:
                            // On 50001 the same page is requested again after a successful
                            // quickLogin; otherwise showLoad runs. Any other error shows the
                            // server's msg as a toast.
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess)
                                            getPayAccountOrder(pageNo);
                                        else
                                            showLoad();
                                    }
                                });
                            } else {
                                String error = json.optString("msg");
                                ToastUtil.makeText(RecodDetailActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only printed; the list stays unchanged,
                    // though the dialog is already gone.
                    e.printStackTrace();
                }

            }

        });
    }

    //获取流水类型详情
    private void getAcountLogTypes() {
        // Runs without a progress dialog, alongside the first page request.
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getConfig.json");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String state = json.optString("status");
                    int status = -1;
                    switch (state) {
                        case "0":
                            status = 1;
                            break;
                        case "1":
                            status = 0;
                            break;
                    }
                    switch (status) {
                        case 0:
                            // optJSONObject returns null when memberAccountLogTypes is absent,
                            // which leaves logTypes null, so the next refresh asks again.
                            logTypes = json.optJSONObject("result").optJSONObject("memberAccountLogTypes");
                            // Hands the types to payAdapter, which holds the shown rows.
                            payAdapter.setAccountLogTypes(logTypes);
                            break;
                        case 1:
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess)
                                            getAcountLogTypes();
                                        else
                                            showLoad();
                                    }
                                });
                            } else {
                                String error = json.optString("msg");
                                ToastUtil.makeText(RecodDetailActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });
    }

    //退卡退押记录
    private void queryRefundDeposit() {
        // Fetches refund rows in a single request: page is sent as "-1" with pageSize 15, and no
        // later page is ever requested.
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/queryRefund.json");
        params.addBodyParameter("page", "-1");
        params.addBodyParameter("pageSize", "15");
        DialogUtil.showProgress(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String state = json.optString("status");
                    int status = -1;
                    switch (state) {
                        case "0":
                            status = 1;
                            break;
                        case "1":
                            status = 0;
                            break;
                    }
                    switch (status) {
                        case 0:
                            JSONObject obj = json.optJSONObject("result");
                            // Replaces the field rather than the adapter's list; REFUSH_OR_ADD_D
                            // passes the new list to the adapter.
                            refundList = DataUtil.toJsonObjectList(obj.optJSONArray("rows"));
                            Log.d("refundList", "" + refundList.toString());
                            handler.sendEmptyMessage(REFUSH_OR_ADD_D);
                            break;
                        case 1:
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess)
                                            queryRefundDeposit();
                                        else
                                            showLoad();
                                    }
                                });
                            } else {
                                String error = json.optString("msg");
                                ToastUtil.makeText(RecodDetailActivity.this, error, Toast.LENGTH_SHORT).show();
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
    public void onClick(View arg0) {
        // Tapping the tab already shown sends no duplicate request; setRecyclerView sets the flags
        // this test reads.
        if (!arg0.isSelected()) {
            if (arg0.getId() == R.id.tv_pay_record) {
                setRecyclerView(0);
            } else if (arg0.getId() == R.id.tv_refund_deposit_record) {
                setRecyclerView(1);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The one-second delay comes before the message; the handler issues the request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {

        // page + 1 is read when ADD_DATA is handled, so the page value at that moment counts, not
        // the one at the gesture.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Resets the XListView header and footer and sets the refresh label to "刚刚".
     */
    private void onLoad() {
        record_list.stopRefresh();
        record_list.stopLoadMore();
        record_list.setRefreshTime("刚刚");
    }
}

/*
 * Lists the user's payment records page by page in a pull-to-refresh XListView. Pull-down and
 * pull-up are delayed by one second, then turned into handler messages that request page 1 or the
 * page after the current one. Each reply is posted back to the handler tagged with the page it was
 * requested for; page 1 replaces the list and later pages are appended. If the server reports a
 * lost session, the user is logged in again quickly and the same page is requested again.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.PayRecAdapter;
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

public class PayRecordActivity extends BaseActivity implements XListView.IXListViewListener{
    private XListView record_list;
    private PayRecAdapter adapter;
    /**
     * Last page shown (pages start at 1; 0 before the first), set when a page arrives. Page 1
     * replaces the adapter contents and any later page is appended.
     */
    private int page = 0;
    /**
     * Overwritten by each successful reply and handed to the handler as the message's payload.
     */
    private ArrayList<JSONObject> recordList = new ArrayList<>();
    /**
     * Message codes used by the handler: 6 and 7 start a request and 8 delivers a page of rows.
     */
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // REFASH_DATA asks for page 1 and ADD_DATA for the next page. onLoad runs
                // right after the request is issued, so the list indicator stops before the data
                // arrives.
                case REFASH_DATA:
                    getPayAccountOrder(1);
                    onLoad();
                    break;
                case ADD_DATA:
                    getPayAccountOrder(page + 1);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // The message carries the page the request was sent for, and its rows.
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    page = msg.arg1;
                    if (page == 1){
                        adapter.refresh((ArrayList<JSONObject>) msg.obj);
                    }else{
                        adapter.addData((ArrayList<JSONObject>) msg.obj);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);
        initView();
        initData();
        // The first load calls the request directly, not through the handler. Its reply still
        // arrives as message 8 with arg1 1, which replaces the empty list.
        getPayAccountOrder(1);
    }

    private void initView() {
        initToolbar(true, "", "充值记录");
        setRecyclerView();
    }

    private void initData() {

    }
    private void setRecyclerView(){
        record_list = (XListView) findViewById(R.id.record_list);
        //允许上拉加载
        record_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }
    /**
     * Builds a new adapter around the given list and makes this activity the list's refresh and
     * load-more listener.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> list){

        adapter = null;
        adapter = new PayRecAdapter(PayRecordActivity.this,list);
        record_list.setAdapter(adapter);
        record_list.setXListViewListener(this);
    }

    /**
     * pageNo is final because the callback reuses it: to tag the rows it delivers and to retry the
     * same page after a quick login.
     */
    private void getPayAccountOrder(final int pageNo) {
        RequestParams params = new RequestParams("https://api.bikerental.example/android/appmember/member/account/queryPayment.json");
        // Pages hold 15 rows each; page 2 therefore asks the server for rows 16 to 30.
        params.addBodyParameter("page", "" + pageNo);
        params.addBodyParameter("pageSize","15");
        // The dialog is shown for every request and dismissed as soon as any reply arrives, before
        // it is parsed.
        DialogUtil.showProgress(this,"正在查询");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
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
                            JSONObject resultObj = jsonObject.optJSONObject("result");
                            // The rows are handed to the handler instead of the adapter here, so
                            // every list change goes through the page check in REFUSH_OR_ADD.
                            recordList = DataUtil.toJsonObjectList(resultObj.getJSONArray("rows"));
                            handler.obtainMessage(REFUSH_OR_ADD, pageNo, 0, recordList).sendToTarget();
                            break;
                        case 1:
                            String errorcode = jsonObject.optString("errorcode");
                            // Only errorcode "50001" triggers the re-login path; any other failure
                            // toasts the server's msg and leaves the list unchanged.
                            if (errorcode.equals("50001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success){
                                            getPayAccountOrder(pageNo);
                                        }else {
                                            // If the quick login fails, showLoad is called and no
                                            // further request is made.
                                            showLoad();
                                        }
                                    }
                                });
                            }else{
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(PayRecordActivity.this,msg, Toast.LENGTH_SHORT).show();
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
    public void onRefresh() {
        // After a one-second delay the first page is requested.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(REFASH_DATA);
            }
        },1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // page advances when the next page arrives, e.g. from 1 the next load asks for
                // page 2 until page 2 has come.
                handler.sendEmptyMessage(ADD_DATA);
            }
        },1000);
    }
    /**
     * Ends both the pull-down and pull-up indicators, whichever one is running, and labels the
     * refresh time "刚刚".
     */
    private void onLoad() {
        record_list.stopRefresh();
        record_list.stopLoadMore();
        record_list.setRefreshTime("刚刚");
    }


}

/*
 * Lists the member's used and expired coupons, page by page, in a pull-to-refresh list.
 * queryUsedAndExpiredCoupon fetches a given page. On success it posts the rows and that page
 * number to the handler, which replaces the list for page 1, appends for the next page and drops
 * any other reply. Refresh and load-more wait one second, then ask for page 1 or page + 1. Error
 * code 50001 triggers quickLogin, and if it succeeds the same page is requested again.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.VoucherHistoryAdapter;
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
 * 代金券历史
 */
public class VoucherHistoryActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Last page shown (one-based, 0 before the first). It is set only when a page arrives;
     * refresh asks for page 1 and load-more for the page after it.
     */
    private int page = 0;
    private XListView voucher_list_history;
    private VoucherHistoryAdapter adapter;
    /**
     * Rows of the latest successful reply. They also travel in the message, and the handler uses
     * the message copy.
     */
    private ArrayList<JSONObject> orderList = new ArrayList<JSONObject>();
    private final int REFASH_DATA = 6, ADD_DATA = 7, REFUSH_OR_ADD = 8;//刷新、上拉加载更多 信号量
    /**
     * page is not changed when a request is sent, only when a reply is applied. So repeated
     * load-more before a reply keeps asking for the same next page.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    queryUsedAndExpiredCoupon(1);
                    onLoad();
                    break;
                case ADD_DATA:
                    queryUsedAndExpiredCoupon(page + 1);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // The page and rows come with the message. Page 1 replaces the list, and later
                    // pages are appended.
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    // Example: with page 2 shown, a reply for page 3 sets page to 3 and is
                    // appended. A later second reply for page 3 is dropped, since it is neither 1
                    // nor 4. A reply for page 1 resets page to 1 and replaces the list.
                    page = msg.arg1;
                    if (page == 1) {
                        adapter.refresh((ArrayList<JSONObject>) msg.obj);
                    } else {
                        adapter.addData((ArrayList<JSONObject>) msg.obj);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_history);
        initView();
        initData();
    }

    private void initView() {
        initToolbar(true, "", "优惠券历史");
        setRecyclerView();
        // The first load asks for page 1. Its reply takes page from 0 to 1.
        queryUsedAndExpiredCoupon(1);
    }

    private void initData() {
    }

    /**
     * 设置RecyclerView
     */
    private void setRecyclerView() {
        voucher_list_history = (XListView) findViewById(R.id.voucher_list_history);
        voucher_list_history.setDividerHeight(0);
        voucher_list_history.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    /**
     * 设置RecyclerView数据
     */
    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        adapter = null;
        adapter = new VoucherHistoryAdapter(this, list);
        voucher_list_history.setAdapter(adapter);
        voucher_list_history.setXListViewListener(this);
    }

    /**
     * 查询失效代金券信息
     */
    private void queryUsedAndExpiredCoupon(final int pageNo) {
        // Without a network the method only shows a toast. page and the list stay unchanged.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.rental-service.example/android/appmember/coupon/queryUsedAndExpiredCoupon.json");
        // The requested page is sent as text, with a fixed page size of 15 rows.
        params.addBodyParameter("page", pageNo + "");
        params.addBodyParameter("pageSize", "15");
        DialogUtil.showProgress(this, "正在查询代金券信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                Log.i("正在查询失效代金券信息", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "0"://请求失败
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            // pageNo is final, so the retry after relogin requests
                                            // the same page as the failed call.
                                            queryUsedAndExpiredCoupon(pageNo);
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(VoucherHistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1"://请求成功
                            JSONObject jsonData = jsonObject.optJSONObject("result");
                            orderList = DataUtil.toJsonObjectList(jsonData.getJSONArray("rows"));
                            // pageNo travels as arg1 and the rows as obj. The handler judges the
                            // reply by the page it was requested for, not by a shared field.
                            handler.obtainMessage(REFUSH_OR_ADD, pageNo, 0, orderList).sendToTarget();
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
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After one second, REFASH_DATA asks for page 1.
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After one second, ADD_DATA asks for the page after the last one applied.
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Called right after a request is sent. Stops both list indicators and sets the refresh-time
     * label.
     */
    private void onLoad() {
        voucher_list_history.stopRefresh();
        voucher_list_history.stopLoadMore();
        voucher_list_history.setRefreshTime("刚刚");
    }
}

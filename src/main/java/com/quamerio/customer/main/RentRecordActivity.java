/*
 * Shows the member's rental orders in a paged pull-to-refresh list, and opens a detail screen for
 * a tapped order. On create, getCustomerInfo fetches the account and sums cash balance and voucher
 * into moneyTotal. Only when that succeeds does it request page 1 of the orders. Refresh and
 * load-more gestures post delayed messages to the handler, which calls getRentInfo. Each reply
 * comes back as a REFUSH_OR_ADD message carrying its page number and rows, and only the handler
 * moves page and feeds the adapter. A reply with errorcode 50001 calls quickLogin and, if that
 * succeeds, sends the same request again.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.OrderAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.TimeUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.view.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 租赁记录
 */
public class RentRecordActivity extends BaseActivity implements XListView.IXListViewListener{
    private XListView order_list;
    private int page = 0;//已显示到第几页, 收到该页时才前进
    private OrderAdapter adapter;
    /**
     * Holds the rows of the latest reply and is reassigned on each one; the handler uses the list
     * carried in the message, not this field.
     */
    private ArrayList<JSONObject> orderList = new ArrayList<>();
    private final int REFASH_DATA = 0X6;//下拉刷新
    private final int ADD_DATA = 0X7;//加载更多
    private final int REFUSH_OR_ADD = 0X8;
    String userTime;
    /**
     * Cash balance plus voucher from the member account query; it stays 0.0 until that query
     * succeeds and is passed to the detail screen as "balance".
     */
    double moneyTotal;
    /**
     * REFASH_DATA requests page 1 and ADD_DATA the page after the last one shown. REFUSH_OR_ADD
     * applies the rows once they arrive, by the page they were requested for.
     */
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, the
        // main thread, so the adapter changes below run there even if a reply arrives on another
        // thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    getRentInfo(1);
                    onLoad();
                    break;

                case ADD_DATA:
                    // Asks for the page after the last one applied; with page 2 shown this
                    // requests page 3.
                    getRentInfo(page + 1);
                    onLoad();
                    break;

                case REFUSH_OR_ADD:
                    // Page 1 replaces the whole list and any later page is appended. The page and
                    // its rows come with the message, so a failed request leaves page unchanged.
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    // Example: with page 2 shown, a reply for page 3 is applied and page becomes
                    // 3. The same reply again fails the check above, since 3 is neither 1 nor 4,
                    // and is dropped. A page 1 reply always passes and resets page to 1.
                    page = msg.arg1;
                    if (page == 1) {
                        adapter.refresh((ArrayList<JSONObject>) msg.obj);
                    } else {
                        adapter.addData((ArrayList<JSONObject>) msg.obj);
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
        setContentView(R.layout.activity_rent_record);
        initView();
        initData();
    }

    private void initView() {
        initToolbar(true, "", "我的行程");
        ((TextView)findViewById(R.id.tv_appeal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RentRecordActivity.this, AppealActivity.class));
            }
        });
        setRecyclerView();
        getCustomerInfo();
    }

    private void initData() {

    }


    //租赁记录列表的设置
    private void setRecyclerView() {
        order_list = (XListView) findViewById(R.id.order_list);
        order_list.setDividerHeight(0);
        order_list.setPullLoadEnable(true);
        // Starts with an empty adapter; rows only appear once the page 1 reply reaches the
        // handler.
        setRecyclerViewData(new ArrayList<JSONObject>());
        order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                              @Override
                                              public void onItemClick(AdapterView<?> parent, View view1, int pos,
                                                                      long id) {
                                                  // The click position is one higher than the adapter
                                                  // index, so position 1 opens the first order; that
                                                  // order object supplies every extra passed below.
                                                  JSONObject json = adapter.getData().get(pos - 1);
                                                  String bikeCode = json.optString("bikecode");
                                                  long[] counts = TimeUtil.getCountdown(json.optString("starttime"), json.optString("endtime"));
                                                  // counts[0..2] are days, hours and minutes. Any
                                                  // remainder in counts[3] rounds the minutes up:
                                                  // {0,1,5,20} gives "0天1小时6分" and {0,1,5,0} gives
                                                  // "0天1小时5分". The extra minute carries into hours
                                                  // and days, so {0,1,59,20} gives "0天2小时0分".
                                                  if (counts[3] > 0) {
                                                      userTime = TimeUtil.formatMinutes(counts, 1);
                                                  } else {
                                                      userTime = counts[0] + "天" + counts[1] + "小时" + counts[2] + "分";
                                                  }
                                                  Intent intent = new Intent(RentRecordActivity.this, RecordFinishActivity.class);
                                                  intent.putExtra("userTime", userTime);
                                                  intent.putExtra("bikecode", bikeCode);
                                                  // optDouble yields NaN when totalamount is missing,
                                                  // and that NaN is what the detail screen receives.
                                                  intent.putExtra("totalamount", json.optDouble("totalamount"));
                                                  intent.putExtra("balance", moneyTotal);
                                                  intent.putExtra("discount", json.optString("discount"));
                                                  intent.putExtra("orderid", json.optString("orderid"));
                                                  intent.putExtra("orderno", json.optString("orderno"));
                                                  startActivity(intent);
                                              }
                                          }
        );
    }


    /**
     * Builds a fresh OrderAdapter around the given list and registers this activity for the list's
     * refresh and load-more callbacks; it is called once, from setRecyclerView, with an empty
     * list.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> orderList) {
        adapter = null;
        adapter = new OrderAdapter(RentRecordActivity.this, orderList);
        order_list.setAdapter(adapter);
        order_list.setXListViewListener(this);

    }

    /**
     * 租赁请求
     */

    private void getRentInfo(final int pageNo) {
        // Without a network only a toast is shown; no request is sent and no message reaches the
        // handler, so page is unchanged.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            String url = "https://app.rental.example/android/appmember/rent/queryOrder.json";
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("date", "");
            // The callback below captures pageNo and sends it back as the message's arg1, so the
            // handler learns which page the rows belong to even if replies arrive out of order.
            params.addBodyParameter("page", pageNo+"");
            params.addBodyParameter("pageSize", 15 + "");
            DialogUtil.showProgress(this, "正在查询订单信息");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgress();
                    Log.i("正在查询订单信息", result);
                    try {
                        JSONObject json = new JSONObject(result);
                        // getString throws JSONException when status is absent, and the catch
                        // below then only prints it; a status other than "1" or "0" falls through
                        // the switch with no effect.
                        String status = json.getString("status");
                        switch (status) {
                            case "1":
                                JSONObject res = json.optJSONObject("result");
                                // A missing rows array throws here, so no message is sent and both
                                // the list and page stay as they were.
                                JSONArray orderArray = res.getJSONArray("rows");
                                orderList = DataUtil.toJsonObjectList(orderArray);
                                handler.obtainMessage(REFUSH_OR_ADD, pageNo, 0, orderList).sendToTarget();
                                break;

                            case "0":
                                if (json.optString("errorcode").equals("50001")) {
                                    // On success quickLogin's callback re-sends the same pageNo,
                                    // so a retried page is still checked against page when it
                                    // lands.
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isSuccess) {
                                            if (isSuccess) {
                                                getRentInfo(pageNo);
                                            } else {
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    // Any other error shows the server's msg as a toast and leaves
                                    // the list untouched.
                                    String msg = json.optString("msg");
                                    ToastUtil.makeText(RentRecordActivity.this, msg, Toast.LENGTH_SHORT).show();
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




    @Override
    public void onRefresh() {
        // After a 1000 ms delay page 1 is requested; page changes only when its rows arrive.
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
                // page advances only when the next page arrives, so a failed load more is asked
                // for again.
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Called right after each getRentInfo call, whether or not its reply has been handled yet, to
     * end the refresh and load-more spinners and stamp the header time with a fixed text.
     */
    private void onLoad() {
        order_list.stopRefresh();
        order_list.stopLoadMore();
                order_list.setRefreshTime("刚刚");
    }

    /*****获取用户的余额****/
    private void getCustomerInfo() {
        // With no network only a toast is shown and nothing is sent.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = "https://app.rental.example/android/appmember/member/getMemberInfo.json";
        RequestParams params = new RequestParams(url);
        DialogUtil.showCancelableProgress(this, "正在查询信息中...", false);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("用户信息", result);
                try {
                    DialogUtil.dismissProgress();
                    JSONObject json = new JSONObject(result);
                    String status = json.optString("status");
                    switch (status) {
                        case "1"://成功
                            JSONObject res = json.optJSONObject("result");
                            JSONObject member = res.optJSONObject("member");
                            JSONObject account = res.optJSONObject("account");
                            // optDouble gives NaN for a missing field, and NaN plus anything is
                            // NaN, so one missing value makes moneyTotal NaN.
                            Double cashBalance = account.optDouble("cashbalance");
                            Double voucher = account.optDouble("voucher");
                            moneyTotal = cashBalance + voucher;
                            // The order list is first requested only here, after the balance is
                            // known, so a failed member query leaves the list empty until the user
                            // pulls to refresh.
                            getRentInfo(1);
                            break;

                        case "0":
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            // On a successful quick login the whole member query
                                            // runs again, which in turn loads page 1.
                                            getCustomerInfo();
                                        } else {
                                            isLoad =false;
                                        }
                                    }
                                });
                            } else {
                                String msg = json.optString("msg");
                                ToastUtil.makeText(RentRecordActivity.this, msg, Toast.LENGTH_SHORT).show();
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

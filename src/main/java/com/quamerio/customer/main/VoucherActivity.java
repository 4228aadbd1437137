/*
 * Shows the member's coupons in a pull-to-refresh list and lets the user redeem a code for a new
 * coupon. queryCoupon posts the current page to the server. On success it stores the rows in
 * orderList and messages the handler, which replaces the adapter data when page is 1 and appends
 * otherwise. Refresh and load-more set page after a one-second delay, then send a handler message
 * that runs the query again. A successful redemption closes the dialog, resets page to 1 and
 * reloads. Error code 50001 leads to quickLogin, after which the query is retried or showLoad is
 * called.
 */
package com.quamerio.customer.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.VoucherAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.AppConfig;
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
 * 代金卷
 */
public class VoucherActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * One-based page number sent with each query. The handler reads this field again when the
     * reply arrives to choose between replacing and appending, so it must still hold the value the
     * request was made with.
     */
    private int page = 1;
    private XListView voucher_list;
    private VoucherAdapter adapter;
    private ImageView voucher_button;
    private TextView show_rule;
    private RelativeLayout relVoucher;
    private RelativeLayout relNoVoucher;
    private AlertDialog alert;
    private String userTime;
    /**
     * Rows of the latest successful reply, replaced on each one. The handler hands this list to
     * the adapter.
     */
    private ArrayList<JSONObject> orderList = new ArrayList<JSONObject>();
    private final int REFASH_DATA = 6, ADD_DATA = 7, REFUSH_OR_ADD = 8;//刷新、上拉加载更多 信号量
    /**
     * Runs on the thread that created the activity. REFASH_DATA and ADD_DATA do the same work
     * because onRefresh or onLoadMore has already set page. onLoad stops the list indicators as
     * soon as the request is sent, not when the reply comes back.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    queryCoupon();
                    onLoad();
                    break;
                case ADD_DATA:
                    queryCoupon();
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Example: after one load-more, page is 2, so the up to 15 rows of the second
                    // page are appended. After a refresh, page is 1 and the rows replace the list.
                    if (page == 1) {
                        adapter.refresh(orderList);
                    } else {
                        adapter.addData(orderList);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, which looks up its views.
        setContentView(R.layout.activity_voucher);
        initView();
        initData();
    }

    /**
     * 绑定控件
     */
    private void initView() {
        initToolbar(true, "", "我的优惠券");

        TextView tvAppeal = (TextView) findViewById(R.id.tv_appeal);
        tvAppeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VoucherActivity.this, VoucherHistoryActivity.class));
            }
        });
        relNoVoucher = (RelativeLayout) findViewById(R.id.rel_novoucher);
        relVoucher = (RelativeLayout) findViewById(R.id.rel_voucher);
        voucher_button = (ImageView) findViewById(R.id.voucher_button);
        show_rule = (TextView) findViewById(R.id.show_rule);
        voucher_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCarDialog();
            }
        });

        show_rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule text in AppConfig.usageRule holds literal backslash-n and backslash-t
                // sequences. They are turned into real newline and tab characters before display.
                showPopupwindow("使用说明", AppConfig.usageRule.replace("\\n", "\n").replace("\\t", "\t"));
            }
        });

        // The adapter must exist before queryCoupon runs, because the reply path calls
        // adapter.refresh or addData.
        setRecyclerView();
        queryCoupon();
    }

    /**
     * 初始化数据
     */
    private void initData() {

    }

    /**
     * 设置RecyclerView
     */
    private void setRecyclerView() {
        voucher_list = (XListView) findViewById(R.id.voucher_list);
        voucher_list.setDividerHeight(0);
        // Enables the load-more footer, so the list can call onLoadMore.
        voucher_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    /**
     * 设置RecyclerView数据
     */
    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        // Builds a new adapter over the given list and registers this activity as the listener for
        // refresh and load-more.
        adapter = null;
        adapter = new VoucherAdapter(this, list);
        voucher_list.setAdapter(adapter);
        voucher_list.setXListViewListener(this);
    }

    /**
     * 代金券查询
     */
    private void queryCoupon() {
        // Without a network the method only shows a toast and returns. No request is sent and the
        // list stays as it was.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.rental-service.example/android/appmember/coupon/queryCoupon.json");
        // page is sent as text, with a fixed page size of 15 rows.
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("pageSize", "15");
        DialogUtil.showProgress(this, "正在查询代金券信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The progress dialog is closed before parsing, so a JSON error cannot leave it on
                // screen.
                DialogUtil.dismissProgress();
                Log.i("正在查询代金券信息", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing status makes getString throw JSONException, which is caught below
                    // and only printed. Any status other than "0" or "1" does nothing.
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "0"://请求失败
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                // For error code 50001 the user is logged in again. If that works,
                                // the query repeats with the unchanged page; if not, showLoad is
                                // called.
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            queryCoupon();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                // Any other failure switches to the empty-state layout and shows
                                // the server's msg text.
                                if (relNoVoucher.getVisibility() == View.GONE) {
                                    relNoVoucher.setVisibility(View.VISIBLE);
                                    relVoucher.setVisibility(View.GONE);
                                }
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(VoucherActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1"://请求成功
                            JSONObject jsonData = jsonObject.optJSONObject("result");
                            // optDouble gives NaN when total is absent, and NaN > 0 is false. Only
                            // a positive total switches to the list layout; otherwise the visible
                            // layout is left as it is.
                            double total = jsonData.optDouble("total");
                            if (total > 0) {
                                if (relVoucher.getVisibility() == View.GONE) {
                                    relNoVoucher.setVisibility(View.GONE);
                                    relVoucher.setVisibility(View.VISIBLE);
                                }
                            }
                            // The rows reach the adapter through the handler, which decides by
                            // page whether to replace or append.
                            orderList = DataUtil.toJsonObjectList(jsonData.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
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
        // After one second, page is reset to 1 and REFASH_DATA runs the query.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // page is advanced before the request is sent. Example: from page 1 it becomes 2,
                // the server is asked for page 2, and the reply handler appends because page is no
                // longer 1.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Ends both the refresh and the load-more animations and sets the refresh-time label.
     */
    private void onLoad() {
        voucher_list.stopRefresh();
        voucher_list.stopLoadMore();
        voucher_list.setRefreshTime("刚刚");
    }

    private void addCarDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates the redeem-code form into a cancelable dialog. alert keeps a reference so a
        // successful exchange can dismiss it.
        View view = inflater.inflate(R.layout.dialog_confirm_verify, null);
        final EditText editText = (EditText) view.findViewById(R.id.et_name);
        Button conform = (Button) view.findViewById(R.id.duihua_button);
        alert = new AlertDialog.Builder(this).create();
        alert.setView(view);
        alert.setCancelable(true);
        alert.show();

        conform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code only shows a toast. Any other text, including spaces, goes to
                // exchangeCoupon, and the dialog stays open until the server accepts the code.
                if (editText.getText().toString().equals("")) {
                    ToastUtil.makeText(VoucherActivity.this, "请输入兑换码!", Toast.LENGTH_SHORT).show();
                } else {
                    exchangeCoupon(editText.getText().toString());
                }
            }
        });
    }

    /**
     * 兑换代金券
     */
    private void exchangeCoupon(String editTex) {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.rental-service.example/android/appmember/coupon/exchangeCoupon.json");
        // The entered code is sent as the couponcode body parameter.
        params.addBodyParameter("couponcode", editTex);
        DialogUtil.showProgress(this, "正在兑换代金券");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                Log.i("兑换优惠券", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "0"://请求失败
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                // After a relogin for error code 50001 the exchange is not
                                // retried. showLoad is called only when the relogin fails.
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (!result) {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(VoucherActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1"://请求成功
                            ToastUtil.makeText(VoucherActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
                            // On success the dialog closes and the list reloads from page 1.
                            alert.dismiss();
                            page = 1;
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 使用说明弹框
     */
    private void showPopupwindow(String title, String content) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.CustomDialog);
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.content_nomal, null);
        RelativeLayout reliclose = (RelativeLayout) view.findViewById(R.id.iv_close);
        // The dialog is shown first, and its window content is then replaced with the inflated
        // view and stretched to full size.
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setContentView(view);
        // A touch outside does not close it; the close view's click listener dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        // MATCH_PARENT in both directions makes the dialog fill the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        TextView tvTitle = (TextView) view.findViewById(R.id.iv_title);
        TextView tvWord = (TextView) view.findViewById(R.id.iv_content);
        tvTitle.setText(title);
        tvWord.setText(content);
        reliclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}

/*
 * Runs the wallet screen: it shows balance and deposit when a deposit is held, and otherwise a
 * deposit-payment layout with an Alipay or WeChat choice. Refreshes go through the main-thread
 * handler: onResume and a successful recharge post a member-info request, and its response fills
 * the balance fields and posts SET_CUSTOMER_INFO so initContentView rebuilds the content for the
 * current depositMoney. Paying a deposit posts CREATE_DEPOSITE, which picks the order request by
 * payTpye and hands the server reply to the Alipay SDK on a worker thread or to the WeChat API;
 * the Alipay result returns as an ALIPAY_HANDLER message. Taps are throttled by the static
 * 3-second isFastDoubleClick window and by clickFlag, which ClickResetThread restores after 30
 * seconds, and leaving the screen returns moneyTotal to the caller.
 */
package com.quamerio.customer.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 我的钱包
 */
public class MyWalletActivity extends LocationBaseActivity implements View.OnClickListener {

    /**
     * Static, so one 3-second window is shared by all instances and by every isFastDoubleClick
     * caller. Opening the popup clears it, so its refund button can be pressed at once.
     */
    private static long lastClickTime;//防重复点击
    private static final String TAG = "ADMobGen_Log";
    protected RelativeLayout rlContentWallet;
    protected TextView tvMoney;
    protected TextView tvDepositMoney;
    protected TextView tvDeposit;
    protected RelativeLayout rl_money;
    private ImageView wa_img;
    private double payAccount = 0;//账户余额
    private double depositMoney = 0;//押金
    private double getDepositMoney = 0;//可退押金
    /**
     * Computed as payAccount + voucher in getMemberInfo and returned to the caller as the
     * moneyTotal extra.
     */
    private double moneyTotal = 0;//我的余额
    /**
     * Filled from the member-info response; getCustomerInfo sends it as its custid parameter.
     */
    private String custid = "";
    protected Button btnSave;
    private TextView tvDetail;
    protected RelativeLayout rlAlipay;
    protected RelativeLayout rlWxpay;
    protected ImageView ivWxChecked;
    protected ImageView ivAliChecked;

    private static final int ALIPAY_HANDLER = 6;
    private IWXAPI api;
    private int price = 0;
    private static final int CREATE_DEPOSITE = 7;

    private long cardDay;
    private String disabled;
    private String freetime;
    /**
     * 0 selects Alipay and 1 WeChat; onClick sets it and the CREATE_DEPOSITE branch of the handler
     * reads it.
     */
    private int payTpye = 0;
    private JSONObject monthcard;
    private double voucher = 0;//抵扣券
    /**
     * Cleared by setFlag when a deposit order is started and set back to true only by
     * ClickResetThread.
     */
    private boolean clickFlag = true;//为false时不允许支付押金
    private static final int PAYINFO_HANDLER = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        // Created with a null app id; wxpay registers the appid from the server reply before
        // sending each payment request.
        api = WXAPIFactory.createWXAPI(this, null);
        // initData must run before initView because initContentView chooses its layout from the
        // depositMoney intent extra.
        initData();
        initView();

    }

    private void initData() {
        depositMoney = getIntent().getDoubleExtra("depositMoney", 0);
        getDepositMoney = getIntent().getDoubleExtra("getDepositMoney", 0);

    }

    private void initView() {
        initToolbar(true, "", "我的钱包");
        tvDetail = (TextView) findViewById(R.id.tv_detail);
        tvDetail.setOnClickListener(this);
        findViewById(R.id.rl_pay_record).setOnClickListener(this);
        findViewById(R.id.rl_refund_record).setOnClickListener(this);

        // The toolbar arrow and the back key both return moneyTotal with RESULT_OK, so the caller
        // gets the latest balance whichever way the screen is left.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("moneyTotal", moneyTotal);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        rlContentWallet = (RelativeLayout) findViewById(R.id.rl_content);

        initContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, including after returning from the recharge or record
        // screens.
        handler.sendEmptyMessage(GET_MEMBER_INFO);

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("moneyTotal", moneyTotal);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_detail) {//明细

            startActivity(new Intent(this, RecodDetailActivity.class));
        } else if (view.getId() == R.id.tv_deposit_money) {//可退
            if (!isFastDoubleClick()) {
                showPopupwindow();
                lastClickTime = 0;// 弹窗里的退押金按钮重新计时
            }

        } else if (view.getId() == R.id.rl_money) {//充值
            startActivityForResult(new Intent(this, RechargeActivity.class), REQUEST_RECHARGE);
        } else if (view.getId() == R.id.rl_pay_record) {//充值记录
            startActivity(new Intent(this, PayRecordActivity.class));
        } else if (view.getId() == R.id.rl_refund_record) {//退押金记录
            startActivity(new Intent(this, RefundDepositActivity.class));
        } else if (view.getId() == R.id.btn_save) {//支付押金
            // While clickFlag is false, taps are dropped without feedback; when payClick, set
            // after a successful Alipay result, is true, a "too frequent" toast is shown instead.
            if (clickFlag) {
                if (!payClick) {
                    // The flag is cleared and the 30-second reset thread started before the order
                    // is posted, so the lock counts from the tap, not from the payment result.
                    setFlag();
                    (new ClickResetThread()).start();
                    handler.sendEmptyMessage(CREATE_DEPOSITE);
                } else {
                    ToastUtil.makeText(this, "您的充值过于频繁,请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }//创建订单

        } else if (view.getId() == R.id.rl_alipay) {
            // Only the selection and its checkmarks change here; the method is read when the
            // deposit button posts CREATE_DEPOSITE.
            payTpye = 0;
            ivWxChecked.setBackgroundResource(R.mipmap.icon_duihao_no);
            ivAliChecked.setBackgroundResource(R.mipmap.icon_duihao);

        } else if (view.getId() == R.id.rl_wxpay) {
            payTpye = 1;
            ivAliChecked.setBackgroundResource(R.mipmap.icon_duihao_no);
            ivWxChecked.setBackgroundResource(R.mipmap.icon_duihao);

        }

    }

    private synchronized void setFlag() {
        clickFlag = false;
    }

    /**
     * Re-enables deposit payment after 30 000 ms. It is started by each accepted tap on the
     * deposit button, and again when order creation finds no network.
     */
    private class ClickResetThread extends Thread {

        @Override
        public void run() {

            try {
                sleep(30000);
                // An interrupted sleep skips this assignment, and deposit payment then stays
                // disabled.
                clickFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showPopupwindow() {
        View contentView = View.inflate(this, R.layout.content_wallet_pop, null);
        TextView tvBg = (TextView) contentView.findViewById(R.id.tv_bg);
        Button btnRefund = (Button) contentView.findViewById(R.id.btn_refund);
        Button btnNoRefind = (Button) contentView.findViewById(R.id.btn_norefund);
        // Focusable and full-screen; the transparent background drawable is set alongside
        // setOutsideTouchable so outside touches can dismiss it, and tv_bg covers the backdrop for
        // the same purpose.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.pop__anim);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The toolbar only supplies the window token; Gravity.CENTER with zero offsets centres the
        // popup on screen.
        popupWindow.showAtLocation((View) findViewById(R.id.toolbar), Gravity.CENTER, 0, 0);
        tvBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        btnRefund.setOnClickListener(new View.OnClickListener() {//退押金
            @Override
            public void onClick(View v) {
                // Because the caller reset lastClickTime to 0 after opening the popup, the first
                // tap here is accepted and a second tap within 3 s is ignored, so one refund
                // request goes out per window.
                if (!isFastDoubleClick()) {
                    refundDeposit();
                    popupWindow.dismiss();
                }
            }
        });
        btnNoRefind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK recharge refreshes here; onActivityResult runs before onResume, which
        // posts its own GET_MEMBER_INFO, so a successful recharge leads to two member-info
        // requests.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RECHARGE://充值
                    handler.sendEmptyMessage(GET_CASHBACK_INFO);
                    break;
            }

        }
    }

    /**
     * 距上次点击不到3秒时返回true
     */
    public static boolean isFastDoubleClick() {
        // Example: lastClickTime starts at 0, so the first call sees a large gap and returns
        // false; a call 1200 ms later returns true without updating lastClickTime, so the window
        // is measured from the last accepted tap. A gap of exactly 3000 ms is accepted, and so is
        // a gap of zero or less after a clock change.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 3000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * The what codes for handler must stay distinct from ALIPAY_HANDLER (6), CREATE_DEPOSITE (7)
     * and PAYINFO_HANDLER (8); REQUEST_RECHARGE is a startActivityForResult request code, not a
     * message code.
     */
    private final int SET_CUSTOMER_INFO = 1;
    private final int SET_DEPOSIT_MONEY = 2;
    private final int GET_CASHBACK_INFO = 4;
    private final int GET_MEMBER_INFO = 9;
    private final int REQUEST_RECHARGE = 3;
    private final int REQUSET_DEPOSIT = 5;

    /**
     * Created with the no-argument constructor on the activity's thread, so it runs on the main
     * looper; member-info and Alipay results are posted here so that view updates and toasts
     * happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_CUSTOMER_INFO://刷新钱包界面
                    initContentView();
                    break;
                case SET_DEPOSIT_MONEY:
                    initDepositContent();
                    break;
                // GET_CASHBACK_INFO and GET_MEMBER_INFO do the same work; the separate code only
                // marks a refresh that follows a recharge result.
                case GET_CASHBACK_INFO://获取用户信息
                    getMemberInfo();
                    break;
                case GET_MEMBER_INFO:
                    getMemberInfo();
                    break;
                case CREATE_DEPOSITE:
                    if (payTpye == 0) {
                        createDepositMoneyOrder();//支付宝支付
                    } else if (payTpye == 1) {
                        wxDepositMoneyOrder();//微信支付

                    }
                    break;
                case ALIPAY_HANDLER://支付宝支付结果
                    // msg.obj is the raw string returned by PayTask.pay in pay(), and PayResult
                    // extracts its status code from it.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.parseResult();
                    String resultStatus = payResult.getResultStatus();
                    // On success, payClick is set and payTimer started before the refresh, so a
                    // repeat tap on the deposit button gets the "too frequent" toast while the
                    // refresh can show the new deposit.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.makeText(MyWalletActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        payClick = true;
                        payTimer();
                        handler.sendEmptyMessage(GET_MEMBER_INFO);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        ToastUtil.makeText(MyWalletActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                    } else {
                        ToastUtil.makeText(MyWalletActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                    }
                    break;

            }
        }
    };

    /**
     * 初始化
     */
    private void initContentView() {

        // depositMoney comes first from the intent and later from getMemberInfo; a positive value
        // shows balance and deposit, while zero, a negative value or NaN falls through to the
        // payment layout. Example: a deposit of 199.0 is shown as 199.0 followed by the withdraw
        // label.
        if (depositMoney > 0) {
            // The old layout is removed before the new one is inflated, so the findViewById calls
            // below find the new views, and listeners are attached again on every rebuild.
            rlContentWallet.removeAllViews();
            rlContentWallet.addView(View.inflate(this, R.layout.content_wallet_isdeposit, null));
            tvMoney = (TextView) findViewById(R.id.tv_money);
            tvMoney.setText("¥ " + moneyTotal + "元,");
            tvDepositMoney = (TextView) findViewById(R.id.tv_deposit_money);
            tvDepositMoney.setOnClickListener(this);
            tvDepositMoney.setText(depositMoney + "元,提现");
            wa_img = (ImageView) findViewById(R.id.wa_img);
            rl_money = (RelativeLayout) findViewById(R.id.rl_money);
            rl_money.setOnClickListener(this);
        } else {
            initDepositContent();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initDepositContent() {//未交押金时的界面
        rlContentWallet.removeAllViews();
        rlContentWallet.addView(View.inflate(this, R.layout.content_wallet_nodeposit, null));
        // tvDeposit must be looked up before getCustomerInfo runs, because its response writes to
        // this view.
        tvDeposit = (TextView) findViewById(R.id.tv_deposit);
        ivWxChecked = (ImageView) findViewById(R.id.iv_wx_checked);
        ivAliChecked = (ImageView) findViewById(R.id.iv_ali_checked);
        // The new layout shows Alipay checked; show the method payTpye still holds.
        ivWxChecked.setBackgroundResource(payTpye == 1 ? R.mipmap.icon_duihao : R.mipmap.icon_duihao_no);
        ivAliChecked.setBackgroundResource(payTpye == 1 ? R.mipmap.icon_duihao_no : R.mipmap.icon_duihao);
        rlAlipay = (RelativeLayout) findViewById(R.id.rl_alipay);
        rlAlipay.setOnClickListener(this);
        rlWxpay = (RelativeLayout) findViewById(R.id.rl_wxpay);
        rlWxpay.setOnClickListener(this);
        // Runs on every rebuild of this layout; custid is filled only by getMemberInfo, so the
        // call made from onCreate sends the field's initial value.
        getCustomerInfo();
        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

    }


    /**
     * 获取用户信息
     */
    private void getMemberInfo() {
        // With no network only the toast is shown; nothing is sent.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/getMemberInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            JSONObject member = jsonResult.optJSONObject("member");
                            JSONObject account = jsonResult.optJSONObject("account");
                            // optDouble gives NaN for a missing key, so a missing deposit fails
                            // the depositMoney > 0 test and shows the payment layout. Example:
                            // cashbalance 12.5 and voucher 3.0 give moneyTotal 15.5, shown as "¥
                            // 15.5元,".
                            monthcard=jsonResult.optJSONObject("monthcard");
                            custid = member.optString("custid");
                            Log.d("----",  jsonResult.toString());
                            payAccount = account.optDouble("cashbalance");
                            depositMoney = account.optDouble("deposit");
                            voucher = account.optDouble("voucher");
                            moneyTotal = payAccount + voucher;
                            handler.sendEmptyMessage(SET_CUSTOMER_INFO);
                            break;
                        case "0":
                            // Error code 50001 triggers quickLogin; after a successful login the
                            // request is repeated, and otherwise isLoad is cleared. Other errors
                            // show the server msg.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin) {
                                            getMemberInfo();
                                        } else {
                                            isLoad = false;
                                        }
                                    }
                                });
                            } else {
                                isLoad = false;

                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 创建押金支付订单
     */
    private void createDepositMoneyOrder() {//支付宝支付
        // Without a network, a second reset thread starts alongside the one from onClick, and no
        // order is requested.
        if (!NetUtil.isNetworkAvailable(this)) {
            (new ClickResetThread()).start();
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {

            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/alipayDeposit.json");

            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        switch (status) {
                            case "1":
                                JSONObject jsonResult = jsonObject.optJSONObject("result");
                                // The result url string is passed unchanged to the Alipay SDK as
                                // the order info.
                                String url = jsonResult.optString("url");
                                pay(url);
                                break;
                            case "0":
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 微信支付押金
     */
    private void wxDepositMoneyOrder() {
        if (!NetUtil.isNetworkAvailable(this)) {
            (new ClickResetThread()).start();
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/wxpayDeposit.json");
            ToastUtil.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();

            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        switch (status) {
                            case "1":
                                JSONObject jsonResult = jsonObject.optJSONObject("result");
                                String wxpay = jsonResult.optString("wxpay");
                                // wxpay throws JSONException if the wxpay string is not valid
                                // JSON, and the catch below handles it.
                                wxpay(wxpay);
                                break;
                            case "0":
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 退押金
     */
    private void refundDeposit() {
        // A missing network here does not touch clickFlag, since refunds are throttled only by
        // isFastDoubleClick.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/refundDeposit.json");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        switch (status) {
                            case "1":
                                // A successful refund only shows a toast; the displayed deposit
                                // changes on the next member-info refresh, such as the next
                                // onResume.
                                ToastUtil.makeText(MyWalletActivity.this, "提现成功,具体信息请查看明细-提现记录！", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                if (jsonObject.optString("errorcode").equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isLogin) {
                                            if (isLogin) {
                                                refundDeposit();
                                            } else {
                                                // When the re-login fails, showLoad is called
                                                // instead of a retry.
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String msg = jsonObject.optString("msg");
                                    ToastUtil.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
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

    /**
     * 调起支付宝支付
     */
    private void pay(final String url) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow finishes, so it runs on this worker
                // thread and its result is posted back to the handler instead of being handled
                // here.
                PayTask alipay = new PayTask(MyWalletActivity.this);
                String result = alipay.pay(url, true);

                Message msg = new Message();
                msg.what = ALIPAY_HANDLER;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void getCustomerInfo() {
        // Unlike the other requests, this one is still sent after the no-network toast.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getCustomer.json");
        params.addBodyParameter("custid", custid);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            JSONObject customer = jsonResult.optJSONObject("customer");
                            // The customer record's deposit is stored as getDepositMoney and shown
                            // in tv_deposit.
                            getDepositMoney = customer.optDouble("deposit");
                            tvDeposit.setText(getDepositMoney + "");

                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin) {
                                            getCustomerInfo();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        });
    }

    private void wxpay(String jsonstring) throws JSONException {
        {
            JSONObject json = new JSONObject(jsonstring);
            // A reply that contains retcode is treated as an error and its retmsg is shown;
            // otherwise each PayReq field is copied from the matching key.
            if (json == null || json.has("retcode")) {
                Log.d("PAY_GET", "返回错误" + json.getString("retmsg"));
                ToastUtil.makeText(this, "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
            } else {
                String appId = json.optString("appid");
                // registerApp has to come before sendReq, because the api was created in onCreate
                // without an app id.
                api.registerApp(appId);
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = json.optString("partnerid");
                req.prepayId = json.optString("prepayid");
                req.nonceStr = json.optString("noncestr");
                req.timeStamp = json.optString("timestamp");
                req.packageValue = json.optString("package");
                req.sign = json.optString("sign");
                api.sendReq(req);

            }
        }
    }
}

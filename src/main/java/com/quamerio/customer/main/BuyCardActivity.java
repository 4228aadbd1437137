/*
 * Lets a member buy a riding card. On creation it shows a progress dialog and starts two requests:
 * one loads the account balance into moneyTotal, and one loads the card price and free-ride time
 * into price and freetime, the rule text and the buy button label. The buy button compares
 * moneyTotal with price. A short balance leads to a recharge prompt; otherwise a popup opens whose
 * buy icon posts the purchase request. All three responses share one status convention: "1" is
 * success, and "0" either triggers quickLogin and a retry or reports the server message. Until
 * their responses arrive, price and moneyTotal keep their default of 0.
 */
package com.quamerio.customer.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 购买月卡
 */
public class BuyCardActivity extends BaseActivity {

    /**
     * Receives the rule sentence built in getMonthCardRule, with the daily free-ride phrase
     * coloured red.
     */
    private TextView show_card_time;
    private Button card_buy;
    /**
     * Rule field freetime divided by 60 with integer division, kept as text so it can be spliced
     * into the rule sentence and searched for again.
     */
    private String freetime;
    /**
     * Card price from the rule response; it stays 0 until that response is parsed, so the balance
     * check compares against 0 before then.
     */
    private double price = 0.00;
    /**
     * Sum of cashbalance and voucher from getMemberInfo; the buy button and popup both read it.
     */
    private double moneyTotal;
    /**
     * Always shows two decimals, for example 12.5 becomes "12.50"; used for the amounts in the
     * popup.
     */
    DecimalFormat decimalShow = new DecimalFormat("0.00");
    /**
     * Drops trailing zeros, for example 12.5 becomes "12.5" and 15.0 becomes "15"; used for the
     * buy button label.
     */
    DecimalFormat decimalShow2 = new DecimalFormat("0.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_buy_card);
        // Views must be bound before initData, because the response handlers write straight into
        // show_card_time and card_buy.
        initView();
        initData();
    }

    private void initView() {
        initToolbar(true, "", "购买骑行卡");
        show_card_time = (TextView) findViewById(R.id.show_card_time);
        card_buy = (Button) findViewById(R.id.card_buy);
        card_buy.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Example: cashbalance 3.00 plus voucher 2.50 gives moneyTotal 5.50, which is
                // below a price of 10, so the recharge prompt appears instead of the popup.
                if (moneyTotal < price) {
                    DialogUtil.showConfirmCancel("您的余额不足,请先充值！", BuyCardActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override
                        public void confirm() {
                            Intent intent = new Intent();
                            intent.setClass(BuyCardActivity.this, RechargeActivity.class);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so leaving the
                            // recharge screen does not return here.
                            finish();
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                } else {

                    // With enough balance, the purchase is confirmed in a popup rather than
                    // requested directly.
                    showBuyPopupwindow();

                }
            }
        });
    }

    private void initData() {
        // The progress dialog is dismissed only in the card rule response handler, not by the
        // balance request.
        DialogUtil.showProgress(this, "正在查询信息");
        // Both requests are started one after the other; each writes its own field, so their order
        // of arrival does not matter for the balance check.
        getMemberInfo();
        getMonthCardRule();
    }

    private void showBuyPopupwindow() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.CustomDialog);

        LayoutInflater inflater =
                LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.content_buycard_pop, null);
        RelativeLayout close = (RelativeLayout) v.findViewById(R.id.iv_close);
        TextView moneyCard = (TextView) v.findViewById(R.id.pop_card_money);
        TextView moneyTotals = (TextView) v.findViewById(R.id.pop_money);
        ImageView buy = (ImageView) v.findViewById(R.id.button_buy);
        // The popup shows the price and the combined balance, so the user sees both amounts
        // compared by the button handler.
        moneyCard.setText("¥ " + decimalShow.format(price));
        moneyTotals.setText("账户余额 " + "(¥ " + decimalShow.format(moneyTotal) + ")");

        final Dialog dialog = dlg.create();

        dialog.show();
        // The custom view is set after show(), because AlertDialog installs its own layout when
        // first shown, which would replace content set earlier.
        dialog.getWindow().setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        // Stretches the dialog window to the full screen so the inflated layout controls its own
        // placement.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away without waiting for the purchase response; the
                // result is reported by buyMonthCard's handler.
                buyMonthCard();
                dialog.dismiss();

            }
        });

    }

    // 月卡规则
    private void getMonthCardRule() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/getMonthCardRule.json");


        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                int i;
                DialogUtil.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");

                    // Turns the server status into a branch: "1" gives 0 (success), "0" gives 1
                    // (failure), and anything else gives -1, which neither case handles.
                    switch (status) {
                        case "0":
                            i = 1;
                            break;
                        case "1":
                            i = 0;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    switch (i) {
                        case 0:
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            JSONObject rule = jsonResult.optJSONObject("rule");
                            // price is replaced by the server value, which the balance check and
                            // the popup then use.
                            price = rule.optDouble("price");
                            int freetime = rule.optInt("freetime");
                            // Example: a freetime of 1800 gives "30", and 90 gives "1" because the
                            // remainder is dropped.
                            BuyCardActivity.this.freetime = "" + freetime / 60;

                            String ruleText = "2.\u00a0骑行卡生效期间，不限骑行次数，每天免费骑行" + BuyCardActivity.this.freetime + "分钟，超出时长正常计费。了解计费详情，请返回首页，点击车辆图标查看；";
                            // Finds the free-ride phrase inside the sentence just built; with
                            // freetime "30", start is the index of that phrase and end is start
                            // plus its length.
                            int start = ruleText.indexOf("每天免费骑行" + BuyCardActivity.this.freetime + "分钟");
                            int end = start + ("每天免费骑行" + BuyCardActivity.this.freetime + "分钟").length();
                            SpannableStringBuilder ss = new SpannableStringBuilder(ruleText);
                            // Colours only that phrase red.
                            ss.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                            show_card_time.setText(ss);
                            // Example: a price of 15.0 gives the label "15元立即购买".
                            card_buy.setText(decimalShow2.format(price) + "元立即购买");
                            break;
                        case 1:

                            // For errorcode "50001", quickLogin runs and this request is repeated
                            // when it reports success; otherwise showLoad is called.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin)
                                            getMonthCardRule();
                                        else
                                            showLoad();
                                    }
                                });
                                break;
                            }

                            // Any other failure shows the server's msg text as a toast.
                            String errorMsg = jsonObject.optString("msg");
                            ToastUtil.makeText(BuyCardActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 购买月卡
     *
     */
    private void buyMonthCard() {
        // Without a network the purchase is not attempted; the popup has already closed.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/buyMonthCard.json");


        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                int i;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "0":
                            i = 1;
                            break;
                        case "1":
                            i = 0;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    switch (i) {
                        case 0:
                            ToastUtil.makeText(BuyCardActivity.this, "购买成功!", Toast.LENGTH_SHORT).show();
                            // A successful purchase toasts and closes the screen.
                            finish();

                            break;
                        case 1:

                            if (jsonObject.optString("errorcode").equals("50001")) {
                                // Same errorcode "50001" handling as the rule request, but a
                                // successful login repeats the purchase.
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin)
                                            buyMonthCard();
                                        else
                                            showLoad();
                                    }
                                });
                                break;
                            }


                            // Other failures show the server message in a confirm dialog, and
                            // confirming closes the screen.
                            DialogUtil.showConfirm(jsonObject.optString("msg"), BuyCardActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    finish();
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 账户余额
    private void getMemberInfo() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // This response fills only moneyTotal; it updates no view directly.
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/getMemberInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                int i;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "0":
                            i = 1;
                            break;
                        case "1":
                            i = 0;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    switch (i) {
                        case 0:
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            JSONObject account = jsonResult.optJSONObject("account");
                            double cashbalance = account.optDouble("cashbalance");
                            double voucher = account.optDouble("voucher");
                            // The voucher and cash balance are added together and treated as
                            // spendable; for example 2.50 plus 3.00 gives 5.50.
                            moneyTotal = voucher + cashbalance;


                            break;
                        case 1:

                            // On errorcode "50001", a successful quickLogin repeats the request; a
                            // failed one sets isLoad to false, unlike the other handlers, which
                            // call showLoad.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if (isLogin)
                                            getMemberInfo();
                                        else
                                            isLoad = false;
                                    }
                                });
                                break;
                            }
                            // For other failures, isLoad is cleared and the server message is
                            // shown.
                            isLoad = false;
                            String errorMsg = jsonObject.optString("msg");
                            ToastUtil.makeText(BuyCardActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

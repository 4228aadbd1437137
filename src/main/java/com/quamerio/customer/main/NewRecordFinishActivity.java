/*
 * Shows the summary after a ride ends. Cost, duration and order number come from the launching
 * intent. The order id is also sent to the server, and if the server confirms the order but
 * returns no details, the user is warned that returning the bike failed. Three rows open the
 * wallet, the ride history, or an appeal form for this order.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ShowDialogUtil;
import com.quamerio.customer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class NewRecordFinishActivity extends BaseActivity {
    private static final String TAG = "ADMobGen_Log";
    protected TextView rf_car_money, rf_car_time, rf_car_no;
    private String userTime;
    /**
     * The discount as a number, subtracted from totalamount for the price shown.
     */
    double count;
    private String discount;
    private double balance = 0.0;
    private double  totalamount = 0.0;
    private int freetime = 0;
    private String orderid, orderno;
    private TextView show_card_money, show_discount;
    RelativeLayout nr_money, nr_xingcheng, nr_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_new_record_finish);
        initView();
        initData();

    }

    private void initView() {
        initToolbar(true, "", "骑行结束");
        // Clears the inherited isRent flag, since the ride is over by the time this screen opens.
        isRent = false;
        rf_car_money = (TextView) findViewById(R.id.rf_car_money);
        rf_car_time = (TextView) findViewById(R.id.rf_car_time);
        rf_car_no = (TextView) findViewById(R.id.rf_car_no);
        nr_money = (RelativeLayout) findViewById(R.id.nr_money);
        nr_xingcheng = (RelativeLayout) findViewById(R.id.nr_xingcheng);
        nr_help = (RelativeLayout) findViewById(R.id.nr_help);
        nr_money.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRecordFinishActivity.this, MyWalletActivity.class);
                startActivity(intent);
            }
        });

        nr_xingcheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRecordFinishActivity.this, RentRecordActivity.class);
                startActivity(intent);
            }
        });


        // The appeal screen gets both the order number and the order id read in initData.
        nr_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRecordFinishActivity.this, DoAppealActivity.class);
                intent.putExtra("orderno", orderno);
                intent.putExtra("orderid", orderid);
                startActivity(intent);
            }
        });

    }

    /**
     * Missing extras fall back to 0 for the numbers and null for the strings.
     */
    private void initData() {

        balance = getIntent().getDoubleExtra("balance",0);
        userTime = getIntent().getStringExtra("userTime");
        totalamount = getIntent().getDoubleExtra("totalamount", 0);
        orderno = getIntent().getStringExtra("orderno");
        orderid = getIntent().getStringExtra("orderid");
        discount = getIntent().getStringExtra("discount");
        freetime = getIntent().getIntExtra("freetime", 0);

        // The order check is sent before the summary is filled; its reply is handled separately in
        // the callback and does not change the values shown.
        getOrderInfo(orderid);
        // "" and "0" both mean no discount. Any other string is parsed, e.g. "1.5" becomes 1.5; a
        // non-numeric string makes parseDouble throw.
        if (discount.equals("")) {
            count = 0;
        } else if (discount.equals("0")) {
            count = 0;
        } else {
            count = Double.parseDouble(discount);
        }
        // The price shown is total minus discount with two decimals, e.g. totalamount 3.0 and
        // discount "1.5" show "¥1.50".
        rf_car_money.setText("¥" + DataUtil.formatNumber(totalamount - count, 2));
        rf_car_no.setText("" + orderno);
       rf_car_time.setText(userTime);
    }

    /**
     * Only the stored intent is replaced. initData is not run again, so the summary on screen
     * keeps the values from the first launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void getOrderInfo(String orderid) {
        RequestParams params = new RequestParams("https://api.bikerental.example/android/appmember/rent/getOrderInfo.json");
        params.addBodyParameter("orderid", orderid);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("订单详情", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optString gives "" when status is absent, so state stays -1 and the reply is
                    // ignored.
                    String status = jsonObject.optString("status");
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
                            // A success reply whose result is missing or an empty object is
                            // treated as a failed return. Confirm closes this screen and cancel
                            // leaves it open.
                            if (resultObj == null || resultObj.length() == 0){
                                ShowDialogUtil.showConfirmCancel("还车失败!请注意租车状态！", NewRecordFinishActivity.this, new ShowDialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        finish();
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                            }
                            break;
                        // On failure only the server's msg is toasted, and the summary stays on
                        // screen.
                        case 1:
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(NewRecordFinishActivity.this,msg, Toast.LENGTH_SHORT).show();
                            break;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

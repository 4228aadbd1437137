/*
 * Shows the user's pending long-term rental: the number of days, a deadline 24 hours after the
 * booking was created, and the store address. getLongrent stores the server's fields and posts
 * SET_MESSAGE, and the handler then runs initData to write them into the views. The address row
 * opens LocationShopActivity with the store's details, and the help text opens the service
 * agreement page. The confirm button calls finishLongrent, which opens FinishRentActivity on
 * success. Both requests retry after a quick login when the server returns error code 50001.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ShowRentActivity extends BaseActivity {
    /**
     * Expected as "yyyy-MM-dd HH:mm:ss" so that initData can parse it.
     */
    private String createtime;
    private String day;
    private String storeaddress;
    private TextView show_address,showday;
    private TextView show_time_day,show_time_min;
    private Button confirm_car;
    private RelativeLayout rel_address;
    private TextView tv_rent_help;

    /**
     * Deadline in epoch milliseconds; it stays 0 if createtime cannot be parsed.
     */
    private long deadTime;//长租截止日期
    private String servicetel;//商家联系电话
    /**
     * Read with optDouble, so a missing key gives NaN.
     */
    private double storelat,storelng;//商家坐标

    private final int SET_MESSAGE = 1;
    /**
     * This handler is created as a field on the main thread and is tied to its looper, so initData
     * runs there and can touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                    case SET_MESSAGE://设置参数
                    initData();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_showrent);
        // The views must exist before the response's SET_MESSAGE makes initData write to them.
        initView();

        getLongrent();
    }

    private void initView() {
        initToolbar(true, "", "长租预约");
        show_address = (TextView) findViewById(R.id.show_address);
        showday = (TextView) findViewById(R.id.showday);
        show_time_day = (TextView) findViewById(R.id.show_time_day);
        show_time_min = (TextView) findViewById(R.id.show_time_min);
        confirm_car = (Button) findViewById(R.id.confirm_car);
        rel_address = (RelativeLayout) findViewById(R.id.rel_address);
        tv_rent_help = (TextView) findViewById(R.id.tv_rent_help);
        rel_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If tapped before the response arrives, these extras hold null strings and 0.0
                // coordinates.
                Intent intent = new Intent(ShowRentActivity.this,LocationShopActivity.class);
                intent.putExtra("storeaddress",storeaddress);
                intent.putExtra("servicetel",servicetel);
                intent.putExtra("storelat",storelat);
                intent.putExtra("storelng",storelng);
                startActivity(intent);
            }
        });
        tv_rent_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog();
            }
        });
        confirm_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLongrent();

            }
        });
    }
    /**
     * Adds 86,400,000 ms (24*60*60*1000) to the parsed creation time, so a booking created at
     * 09:30:00 gives a deadline of 09:30:00 the next day. Both parsing and formatting use the
     * device's default time zone. If parsing fails the deadline views are left unchanged, but the
     * days and the address are still set.
     */
    private void initData() {
        showday.setText(day+"天");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date1 = null;
        try {
            date1 = formatter.parse(createtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1 != null) {
            deadTime = date1.getTime()+24*60*60*1000;
            SimpleDateFormat formatter_day = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatter_min = new SimpleDateFormat("HH:mm:ss");
            show_time_day.setText(formatter_day.format(deadTime));
            show_time_min.setText(formatter_min.format(deadTime));
        }
        show_address.setText(storeaddress);
    }
    private void getLongrent() {
        // Offline, this shows a toast and sends no request.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikerent.example/android/appmember/rent/getLongrent.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("获取长租信息",result);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    String status = responseJson.optString("status");
                    int statename = -1;
                    // Maps "1" to 0 and "0" to 1; any other status stays -1 and is ignored.
                    switch (status) {
                        case "1":
                            statename = 0;
                            break;
                        case "0":
                            statename = 1;
                            break;
                    }
                    switch (statename) {
                        case 0:
                            JSONObject resultJson = responseJson.optJSONObject("result");
                            // The booking time and day count come from the nested "longrentapply"
                            // object, and the store fields from the outer result.
                            JSONObject longrentapply = resultJson.optJSONObject("longrentapply");
                            //时间
                            createtime = longrentapply.optString("createtime");
                            day = longrentapply.optString("day");

                            storeaddress = resultJson.optString("storeaddress");
                            servicetel = resultJson.optString("servicetel");
                            storelat = resultJson.optDouble("storelat");
                            storelng = resultJson.optDouble("storelng");
                            // The view update goes through the handler instead of touching views
                            // in this callback.
                            handler.sendEmptyMessage(SET_MESSAGE);
                            break;
                        case 1:
                            String errorcode = responseJson.optString("errorcode");
                            // Error code 50001 starts quickLogin; the request is repeated if it
                            // succeeds, and showLoad is called if it fails.
                            if (errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean bo) {
                                        if (bo)
                                            getLongrent();
                                        else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = responseJson.optString("msg");
                                ToastUtil.makeText(ShowRentActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Has the same offline check, status mapping and 50001 retry as getLongrent.
     */
    private void finishLongrent() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikerent.example/android/appmember/rent/finishLongrent.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("确认长租",result);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    String status = responseJson.optString("status");
                    int statename = -1;
                    switch (status) {
                        case "1":
                            statename = 0;
                            break;
                        case "0":
                            statename = 1;
                            break;
                    }
                    switch (statename) {
                        case 0:
                            Intent intent = new Intent(ShowRentActivity.this,FinishRentActivity.class);
                            startActivity(intent);
                            // Finishing this screen means Back from the finish screen does not
                            // return to the confirmed booking.
                            finish();
                            break;
                        case 1:
                            String errorcode = responseJson.optString("errorcode");
                            if (errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean bo) {
                                        if (bo)
                                            finishLongrent();
                                        else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = responseJson.optString("msg");
                                ToastUtil.makeText(ShowRentActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Opens the service agreement page.
     */
    public void showMessageDialog(){
        Intent intent = new Intent(ShowRentActivity.this,ShowXieYiActivity.class);
        startActivity(intent);
    }
}

/*
 * Shows the user's long-rent booking: it fetches the booking, stores its finish time and day
 * count, then renders the booked days and the time left until the finish. The network callback
 * only stores finishtime and day and then posts SET_MESSAGE. The handler reacts to that message by
 * calling initData, so both fields must be set before the message is sent. Two links open a help
 * page and the usage agreement.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.TimeUtil;
import com.quamerio.customer.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class FinishRentActivity extends BaseActivity {
    private RelativeLayout showHelp;
    private TextView show_have_day;
    private TextView finish_day;
    private TextView tv_rent_help;
    private long useTime;
    private long  deadTime;
    private String finishtime;
    private int day;
    /**
     * what code that tells the handler to render the fetched booking.
     */
    private final int SET_MESSAGE = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_finishrent);
        initView();
        getLongrent();
    }

    private void initView() {
        initToolbar(true, "", "长租预约");
        showHelp = (RelativeLayout) findViewById(R.id.showHelp);
        show_have_day = (TextView) findViewById(R.id.show_have_day);
        finish_day = (TextView) findViewById(R.id.finish_day);
        tv_rent_help = (TextView) findViewById(R.id.tv_rent_help);

        showHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FinishRentActivity.this,HelpDetActivity.class);
                intent.putExtra("whichquestion","1");
                startActivity(intent);
            }
        });

        tv_rent_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageDialog();
            }
        });

    }
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and initData can touch views whatever thread the network callback used.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_MESSAGE:
                    initData();
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        finish_day.setText(day + "天");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // now is formatted in the same yyyy-MM-dd HH:mm:ss pattern passed to TimeUtil.getCountdown
        // alongside finishtime, using the device time zone.
        String now = df.format(new Date());// new Date()为获取当前系统时间
        long[] time = TimeUtil.getCountdown(finishtime, now);
        // Index 0 is shown as days and index 1 as hours. One hour is added before display, so a
        // result of 2 days 3 hours reads 2天4小时.
        long hours = time[1];
        hours += 1;
        show_have_day.setText(time[0] + "天" + hours + "小时");

    }

    private void getLongrent() {

        if (!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.rental.example/android/appmember/rent/getLongrent.json";
        RequestParams params = new RequestParams(url);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("获取长租信息",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives "" for a missing status, so the switch leaves s at -1 and
                    // nothing happens.
                    String status = jsonObject.optString("status");
                    int s = -1;
                    switch (status) {
                        case "1":
                            s = 0;
                            break;

                        case "0":
                            s = 1;
                            break;

                    }
                    switch (s) {
                        case 0://成功
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject longrentapply = result.optJSONObject("longrentapply");
                            // Both values are stored before SET_MESSAGE is posted, since initData
                            // reads them when the handler runs.
                            finishtime = longrentapply.optString("finishtime");
                            day = longrentapply.optInt("day");
                            handler.sendEmptyMessage(SET_MESSAGE);
                            break;
                        case 1:

                            String errorcode = jsonObject.optString("errorcode");
                            // Error 50001 runs quickLogin and repeats the fetch if it succeeds,
                            // otherwise calls showLoad.
                            if (errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag) {
                                            getLongrent();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(FinishRentActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * 使用协议
     */
    public void showMessageDialog() {
        Intent intent = new Intent(FinishRentActivity.this, ShowXieYiActivity.class);
        startActivity(intent);
    }

}

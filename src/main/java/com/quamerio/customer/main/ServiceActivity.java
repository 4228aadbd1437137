/*
 * Lists the customer-service contacts for the city the device is in. LocationBaseActivity delivers
 * fixes to onLocationChanged. The first successful fix stores the city code, stops location and
 * calls getServerPhone, which posts that code to the server. A successful reply clears serverList
 * and refills it in place, then a GET_DATA message makes the adapter redraw. A reply with
 * errorcode 50001 runs quickLogin and, on success, sends the query again with the same city code.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.quamerio.customer.R;
import com.quamerio.customer.adapter.CustomAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;

/**
 * 客服服务
 */
public class ServiceActivity extends LocationBaseActivity {
    private ListView lvCustomService;
    private CustomAdapter customAdapter;
    /**
     * Handed to the adapter once in initData; after that it is only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<JSONObject> serverList = new ArrayList<>();
    private final int GET_DATA = 0X2;
    /**
     * Null until a location fix succeeds; getServerPhone is only called after it is set.
     */
    private String cityCode;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // GET_DATA only asks the adapter to redraw; the rows are already in serverList by
                // the time it is sent.
                case GET_DATA:
                    customAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_service);
        initView();
        initData();
    }

    private void initView() {
        initToolbar(true, "", "客户服务");
        lvCustomService = (ListView)findViewById(R.id.lv_custom_service);
        // The 2 dp divider is converted to pixels for the device's density.
        lvCustomService.setDividerHeight(DensityUtil.dip2px(2));
        lvCustomService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void initData() {
        // initData runs after initView, so lvCustomService has already been found when the adapter
        // is attached.
        customAdapter = new CustomAdapter();
        customAdapter.setServerList(serverList);
        lvCustomService.setAdapter(customAdapter);
    }


    //获取客服信息
    private void getServerPhone() {
        // Without a network only a toast is shown and no request is sent.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            String url = "https://app.rental.example/android/appmember/open/queryCustomer.json";
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("citycode", cityCode);
            DialogUtil.showProgress(ServiceActivity.this, "正在获取客服信息");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.i("客服信息", result);
                    DialogUtil.dismissProgress();
                    try {
                        JSONObject json = new JSONObject(result);
                        String status = json.optString("status");
                        switch (status) {
                            case "1":
                                JSONObject res = json.optJSONObject("result");
                                // Clearing first makes each successful reply replace the previous
                                // contacts rather than add to them.
                                serverList.clear();
                                serverList.addAll(DataUtil.toJsonObjectList(res.getJSONArray("customers")));
                                handler.sendEmptyMessage(GET_DATA);
                                break;

                            case "0":
                                if (json.optString("errorcode").equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isSuccess) {
                                            if (isSuccess) {
                                                // Retries with the cityCode still held, so the same
                                                // city is queried.
                                                getServerPhone();
                                            } else {
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String msg = json.optString("msg");
                                    ToastUtil.makeText(ServiceActivity.this, msg, Toast.LENGTH_SHORT).show();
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
     * 当有新位置可用时调用
     *
     * @param location AMapLocation：位置信息的集成类，可以使用其提供的方法
     * @see AMapLocation
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // A null location is ignored.
        if (null != location) {
            if (location.getErrorCode() == 0) {//定位成功
                // Stopping right after the first good fix means the service list is fetched once
                // per location run.
                cityCode = location.getCityCode();
                //停止定位
                locationClient.stopLocation();
                //获取客服信息
                getServerPhone();
            } else {
                // Location is stopped on failure too, so nothing here retries; the user only sees
                // a fixed toast asking to turn on network and GPS.
                locationClient.stopLocation();
                String errText = "定位失败," + location.getErrorCode() + ": " +
                        location.getErrorInfo();
                ToastUtil.makeText(ServiceActivity.this, "网络定位失败，请开启网络和GPS并重试", Toast.LENGTH_LONG).show();
            }
        }
    }
}

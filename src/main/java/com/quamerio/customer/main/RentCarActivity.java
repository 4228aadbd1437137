/*
 * Runs the pre-rental check for the bike whose plate arrives in the "licence_plate" extra, then
 * rents it once the check passes. Start-up fetches the member's profile; only a member with
 * verifystatus "1" and a deposit above zero goes on to load the bike, draw it and its districts on
 * the map, and start a 15-second Bluetooth check. The check passes when a scan sees a device whose
 * address, with colons removed, equals the bike's "bluetooth" value, and that enables the rent
 * button. Pressing it looks up the latest deposit refund, may ask for a confirmation, and then
 * posts the rent request. Steps are chained through Handler messages; a failed first check offers
 * one relaunch, and a failed relaunch reports a fault.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quamerio.customer.R;
import com.quamerio.customer.ble.BleBase2Activity;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Members used here but not declared here, such as mBluetoothAdapter, mLeScanCallback,
 * mBLEAddress, sp, editor, locationClient and isfinalLock, are inherited from BleBase2Activity, as
 * are doHttp, quickLogin, showLoad and the service start and stop calls.
 */
public class RentCarActivity extends BleBase2Activity {

    private TextView tv_pay_account, tv_hour_rent;
    private Button btn_confirm_rent;
    /**
     * latitude and longitude hold the last location as strings from onLocationChanged and become
     * the rent start point; bikeid comes from getBike and names the bike in rentBike; priority
     * holds verifystatus, where only "1" lets the flow continue.
     */
    private String username = "", token = "", latitude, longitude,
            licencePlate, carNumber, bikeid, priority;
    /**
     * payAccount and voucher are read as whole numbers with optInt and summed for the balance
     * label; depositMoney must be above zero before getBike is called.
     */
    private int payAccount, voucher;
    private double depositMoney;
    private MapView mapView;
    private JSONObject bikeInfo, rentInfo;
    private AMap aMap;
    private Marker marker;
    private Polygon polygon;
    private Polyline polyline;
    private ArrayList<Polygon> polygons;
    private ArrayList<Polyline> polylines;
    /**
     * Set only by the scan callback on a match; onStop uses it to keep the rent button enabled,
     * and onRestart uses it to skip re-running the check.
     */
    boolean isfindBle = false;
    /**
     * Loaded from the "isFirstRent" preference, then set to true and saved after a successful
     * rent.
     */
    boolean isFirstRent = false;
    /**
     * 0 on a first attempt; 1 when the screen was relaunched by reStartActivity, in which case a
     * failed check shows the fault dialog and offers no further retry.
     */
    int isAgain = 0;

    /**
     * Values of msg.what understood by handler; each code selects one step of the flow.
     */
    private final int GET_CUSTOMER_INFO = 1,
            GET_BLE_INFO = 2, RENT_CAR = 3, RECHARGE_INFO = 4,
            START_SCAN = 18, STOP_SCAN = 19;
    /**
     * The 15-second check timer built in initData; cancelled on a scan match, by onStop and by
     * reStartActivity, and restarted from the full 15 seconds by onRestart.
     */
    private CountDownTimer waitRent;
    /**
     * Refund records from queryRefundDeposit; only the first entry is inspected, and an empty list
     * leads straight to renting.
     */
    private ArrayList<JSONObject> getRechargeList = new ArrayList<JSONObject>();
    private boolean isConfim = false;
    private boolean isChecking = false;// 车况检测计时中
    /**
     * Static, so it is shared by every instance and the 2-second debounce window carries over into
     * the instance started by reStartActivity.
     */
    private static long lastClickTime;

    // 消息处理
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CUSTOMER_INFO:
                    getCustomerInfo();
                    break;
                case GET_BLE_INFO:
                    // Marks the check as running before the timer and service start; the scan
                    // itself begins only when setServiceConnected posts START_SCAN.
                    isChecking = true;
                    waitRent.start();
                    startBleService();
                    break;
                case RENT_CAR:
                    rentBike();
                    break;
                case RECHARGE_INFO:
                    // Chooses whether renting needs an extra confirmation: only when the first
                    // refund record has refundstatus WAIT. Example: rows [{refundstatus: WAIT}]
                    // show the dialog, while rows [] or a first row with any other status send
                    // RENT_CAR at once.
                    if (getRechargeList.size() != 0) {
                        if (getRechargeList.get(0).optString("refundstatus").equals("WAIT")) {
                            DialogUtil.showConfirmCancel("您已申请保证金退款，如果再次租车，将自动取消退款申请！", RentCarActivity.this,
                                    new DialogUtil.NoticeCallBack() {
                                        @Override
                                        public void confirm() {
                                            // On this path both coordinates must be non-empty; a
                                            // failed fix with nothing saved in preferences leaves
                                            // empty strings, and the toast is shown instead of
                                            // renting.
                                            if (!(TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude))) {
                                                handler.sendEmptyMessage(RENT_CAR);
                                            } else {
                                                ToastUtil.makeText(RentCarActivity.this, "暂无定位信息，请打开GPS后再次尝试!",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void cancel() {

                                        }
                                    });
                        } else {
                            handler.sendEmptyMessage(RENT_CAR);
                        }
                    }else {
                        handler.sendEmptyMessage(RENT_CAR);
                    }
                    break;

                case START_SCAN:
                    // The same callback object built in initBluetooth is passed to both
                    // startLeScan and stopLeScan, which is how the platform knows which scan to
                    // stop.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    break;
                case STOP_SCAN:
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_car);
        // MapView must receive onCreate with the saved state before initView calls getMap; the
        // lifecycle overrides below forward each later stage to it.
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // Order matters: initData builds waitRent and the scan callback used later, and initView
        // then starts the request chain by sending GET_CUSTOMER_INFO.
        initData();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops a scan and the service that the check may have left running when the screen goes
        // away.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        stopBleService();
    }

    @Override
    protected void onStop() {
        // Cancelling here keeps onFinish from opening a failure dialog while the screen is not
        // visible; onRestart starts the check's timer again. The rent button stays enabled only
        // if the bike was found.
        waitRent.cancel();
        DialogUtil.dismissProgress();
        Log.e("jj", "111");
        btn_confirm_rent.setEnabled(isfindBle);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes only an unfinished check: isChecking still true means onFinish has not run, and
        // !isfindBle means no match yet. The timer restarts from 15 seconds, not from where onStop
        // cut it.
        if (isChecking && !isfindBle) {
            DialogUtil.showCancelableProgress(RentCarActivity.this, "车况检测中...", true);
            waitRent.start();
        }
    }

    /**
     * Relaunches this screen with the same plate and isAgainEnt=1, so the new instance allows no
     * further retry; the timer is cancelled first so it cannot fire in the instance being
     * finished.
     */
    private void reStartActivity() {
        waitRent.cancel();
        Intent intent = getIntent();
        intent.putExtra("licence_plate", licencePlate);
        intent.putExtra("isAgainEnt", 1);
        finish();
        startActivity(intent);
    }

    private void initData() {
        licencePlate = getIntent().getStringExtra("licence_plate");
        // isAgainEnt defaults to 0 when absent, marking a first attempt.
        isAgain = getIntent().getIntExtra("isAgainEnt", 0);
        isFirstRent = sp.getBoolean("isFirstRent", false);
        polygons = new ArrayList<>();
        polylines = new ArrayList<>();
        initBluetooth();
        // 蓝牙连接计时
        waitRent = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Ends the check whether or not it succeeded: clears isChecking, hides the progress
            // and stops the service; a dialog appears only when no matching device was seen.
            public void onFinish() {
                isChecking = false;
                DialogUtil.dismissProgress();
                Log.e("jj", "222");
                stopBleService();
                if (!isfindBle) {
                    // A first attempt offers a retry through reStartActivity or an exit; a
                    // relaunched attempt only reports a fault. Both exit buttons turn Bluetooth
                    // off and close the screen, and setCancelable(false) forces a choice.
                    if (isAgain == 0) {
                        new AlertDialog.Builder(RentCarActivity.this)
                                .setTitle("提示")
                                .setMessage("车况检测失败，请重新尝试！")
                                .setPositiveButton("重新检测",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface,
                                                                int i) {
                                                reStartActivity();
                                            }
                                        }).setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mBluetoothAdapter.disable();
                                        finish();
                                    }
                                }).setCancelable(false).show();
                    } else {
                        new AlertDialog.Builder(RentCarActivity.this)
                                .setTitle("提示")
                                .setMessage("车辆故障，请换一辆再试！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mBluetoothAdapter.disable();
                                        finish();
                                    }
                                }).setCancelable(false).show();

                    }
                }
            }
        };

    }

    private void initView() {
        initToolbar(true, "", "租用车辆");
        initAMap();
        tv_pay_account = (TextView) findViewById(R.id.tv_pay_account);
        tv_hour_rent = (TextView) findViewById(R.id.tv_hour_rent);
        btn_confirm_rent = (Button) findViewById(R.id.btn_confirm_rent);
        // The button starts disabled and is enabled only by a scan match. The customer request is
        // queued after the views are bound, because its success path writes to tv_pay_account.
        btn_confirm_rent.setEnabled(false);
        btn_confirm_rent.setBackgroundResource(R.mipmap.img_login);
        handler.sendEmptyMessage(GET_CUSTOMER_INFO);
    }

    private void initListener() {
        btn_confirm_rent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within 2 seconds of the last accepted one is ignored.
                if (!isFastDoubleClick()) {
                    DialogUtil.showConfirmCancel("确认租车?", RentCarActivity.this,
                            new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    // Renting starts with the refund lookup, which leads to
                                    // RECHARGE_INFO and then RENT_CAR.
                                    queryRefundDeposit();
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                }
            }
        });
        findViewById(R.id.tv_rent_agre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RentCarActivity.this, RentAgreactivity.class));
            }
        });
    }

    private void initAMap() {
        // Setup runs once; later calls keep the existing map. setAMapMarker later moves the camera
        // to the bike at the same zoom 17.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            aMap.setMyLocationEnabled(true);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);//缩放按钮
            uiSettings.setMyLocationButtonEnabled(false);//定位按钮（蓝色箭头）
        }
    }

    private void setAMapMarker(JSONObject jsonObject) {
        // Keeps a single bike marker by removing the previous one. The camera jumps to the bike,
        // and carNumber takes the same bikecode shown in the marker title.
        if (marker != null) {
            marker.remove();
        }
        LatLng latLng = new LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lng"));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        // 显示车辆
        MarkerOptions markerOptions = new MarkerOptions();
        carNumber = jsonObject.optString("bikecode");
        markerOptions.position(latLng);
        markerOptions.title("车牌：" + jsonObject.optString("bikecode"));
        markerOptions.snippet("剩余电量:" + jsonObject.optString("electricity") + "%");
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car));
        marker = aMap.addMarker(markerOptions);
        // Opens the title and snippet bubble at once, without waiting for a tap.
        marker.showInfoWindow();
    }

    // 获取车辆信息
    private void getBike() {
        RequestParams requestParams = new RequestParams(
                "https://app.rental.example/android/appmember/bike/getBikeInfo.json");
        requestParams.addBodyParameter("bikecode", licencePlate);
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("车辆信息", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status "0" with errorcode 50001 logs in again and repeats this request on
                    // success; any other "0" shows the server's msg; statuses other than "0" and
                    // "1" are ignored. rentBike and queryRefundDeposit handle failures the same
                    // way.
                    switch (jsonObject.optString("status")) {
                        case "0":// 重新登录
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getBike();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(RentCarActivity.this, msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":// 成功
                            JSONObject jsResult = jsonObject.optJSONObject("result");
                            bikeInfo = jsResult.optJSONObject("bike");
                            bikeid = bikeInfo.optString("bikeid");
                            // onLeScan compares each device address against mBLEAddress, so it
                            // must be set here before GET_BLE_INFO starts the scan.
                            mBLEAddress = bikeInfo.optString("bluetooth");
                            if (bikeInfo.optString("rentstatus").equals("0")) {// 空闲
                                setAMapMarker(bikeInfo);
                                // 显示区域
                                JSONArray districts = jsResult.optJSONArray("districts");
                                // Shapes from an earlier load are removed from the map before the
                                // new districts are drawn.
                                if (polygons != null) {
                                    for (int i = 0; i < polygons.size(); i++) {
                                        polygon = polygons.get(i);
                                        polygon.remove();
                                    }
                                }
                                if (polylines != null) {
                                    for (int i = 0; i < polylines.size(); i++) {
                                        polyline = polylines.get(i);
                                        polyline.remove();
                                    }
                                }

                                // Each entry of districts is an array of {lat, lng} points, and
                                // each entry gets its own polygon and outline. Example: two
                                // districts of four points each give two polygons and two
                                // five-point outlines.
                                for (int i = 0; i < districts.length(); i++) {
                                    JSONArray district = districts.getJSONArray(i);
                                    ArrayList<LatLng> arrayList = new ArrayList<LatLng>();
                                    for (int j = 0; j < district.length(); j++) {
                                        JSONObject point = district.getJSONObject(j);
                                        LatLng latLng = new LatLng(point.optDouble("lat"),
                                                point.optDouble("lng"));
                                        arrayList.add(latLng);
                                    }
                                    setPolyline(arrayList);
                                }
                                // Starts the check only for a free bike and shows the progress
                                // that a scan match or onFinish later dismisses. Any other
                                // rentstatus offers only a dialog that closes the screen.
                                handler.sendEmptyMessage(GET_BLE_INFO);
                                DialogUtil.showCancelableProgress(RentCarActivity.this,
                                        "车况检测中...", true);
                                tv_hour_rent.setText(jsResult.optString("metereddesc"));
                            } else {
                                DialogUtil.showConfirm("此车已被出租,请换一辆车", RentCarActivity.this,
                                        new DialogUtil.NoticeCallBack() {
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
                        default:

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        super.onLocationChanged(aMapLocation);
        // Keeps only the first callback: updates stop either way. An error code of 0 means a fix;
        // otherwise the coordinates saved under "latitude" and "longitude" in preferences are
        // used, or empty strings if none were saved.
        if (aMapLocation.getErrorCode() == 0) {
            latitude = aMapLocation.getLatitude() + "";
            longitude = aMapLocation.getLongitude() + "";
            locationClient.stopLocation();
        } else {
            latitude = sp.getString("latitude", "");
            longitude = sp.getString("longitude", "");
            locationClient.stopLocation();
        }
    }

    // 获取用户信息
    private void getCustomerInfo() {
        RequestParams requestParams = new RequestParams(
                "https://app.rental.example/android/appmember/member/getMemberInfo.json");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    switch (jsonObject.optString("status")) {
                        case "0":// 重新登录
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getCustomerInfo();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(RentCarActivity.this, msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":// 成功
                            JSONObject jsResult = jsonObject.optJSONObject("result");
                            JSONObject member = jsResult.optJSONObject("member");
                            JSONObject account = jsResult.optJSONObject("account");
                            JSONObject verify = jsResult.optJSONObject("verify");
                            priority = member.optString("verifystatus");
                            username = member.optString("membername");
                            token = member.optString("token");
                            payAccount = account.optInt("cashbalance");
                            depositMoney = account.optDouble("deposit");
                            voucher = account.optInt("voucher");

                            // Gates renting. Example: deposit 0.0 opens the deposit prompt, where
                            // both buttons close this screen; deposit 99.0 with cashbalance 20 and
                            // voucher 5 shows a balance of 25 and loads the bike.
                            if (priority.equals("1")) {
                                if (depositMoney <= 0) {
                                    DialogUtil.showConfirmCancel("请充值保证金", RentCarActivity.this,
                                            new DialogUtil.NoticeCallBack() {
                                                @Override
                                                public void confirm() {
                                                    Intent intent = new Intent(RentCarActivity.this,
                                                            MyWalletActivity.class);
                                                    intent.putExtra("depositMoney", depositMoney);
                                                    intent.putExtra("getDepositMoney", "");
                                                    startActivity(intent);
                                                    finish();
                                                }

                                                @Override
                                                public void cancel() {
                                                    finish();
                                                }
                                            });
                                } else {
                                    tv_pay_account.setText("账户余额:" + (voucher + payAccount) + "元");
                                    getBike();
                                }
                            } else {
                                // An unverified member is sent to CardIDActivity along with their
                                // status, and this screen closes on confirm.
                                DialogUtil.showConfirm("您的身份未认证,暂时不能租车", RentCarActivity.this,
                                        new DialogUtil.NoticeCallBack() {
                                            @Override
                                            public void confirm() {
                                                Intent intent = new Intent(RentCarActivity.this,
                                                        CardIDActivity.class);
                                                intent.putExtra("priority", priority);
                                                startActivity(intent);
                                                finish();
                                            }

                                            @Override
                                            public void cancel() {

                                            }
                                        });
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

    // 租车
    private void rentBike() {
        Log.e("jj", "bikeid" + bikeid);
        RequestParams requestParams = new RequestParams(
                "https://app.rental.example/android/appmember/rent/rentBike.json");
        // Sends the bike id from getBike with the start coordinates last set by onLocationChanged.
        requestParams.addBodyParameter("bikeid", bikeid);
        requestParams.addBodyParameter("startlat", latitude);
        requestParams.addBodyParameter("startlng", longitude);
        DialogUtil.showCancelableProgress(RentCarActivity.this, "确认租车中", false);
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                Log.e("jj", "333");
                Log.i("还车信息", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    switch (jsonObject.optString("status")) {
                        case "1":// 成功
                            // On success the lock and first-rent flags are saved to preferences in
                            // a single apply; then CarBleActivity takes over with fromRent=true,
                            // and the check's service is stopped before this screen closes.
                            isfinalLock = true;
                            isFirstRent = true;
                            editor.putBoolean("isLock", isfinalLock);
                            editor.putBoolean("isFirstRent", isFirstRent);
                            editor.apply();
                            Intent intent = new Intent(RentCarActivity.this, CarBleActivity.class);
                            intent.putExtra("fromRent", true);
                            startActivity(intent);
                            stopBleService();
                            finish();
                            break;
                        case "0":// 失败
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            rentBike();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(RentCarActivity.this, msg,
                                        Toast.LENGTH_SHORT).show();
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

    // 查询保证金退款记录
    private void queryRefundDeposit() {
        RequestParams requestParams = new RequestParams(
                "https://app.rental.example/android/appmember/member/account/queryRefund.json");
        // Requests a single row of page 1, which is the record that RECHARGE_INFO inspects.
        requestParams.addBodyParameter("page", "1");
        requestParams.addBodyParameter("pageSize", "1");
        DialogUtil.showCancelableProgress(RentCarActivity.this, "查询保证金中", false);
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                Log.e("jj", "444");
                Log.i("查询保证金中", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    switch (jsonObject.optString("status")) {
                        case "1":// 成功
                            JSONObject jsResult = jsonObject.optJSONObject("result");
                            // The list is replaced rather than appended to before RECHARGE_INFO
                            // reads it.
                            getRechargeList = DataUtil.toJsonObjectList(jsResult.optJSONArray("rows"));
                            handler.sendEmptyMessage(RECHARGE_INFO);
                            break;
                        case "0":// 失败
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            queryRefundDeposit();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(RentCarActivity.this, msg,
                                        Toast.LENGTH_SHORT).show();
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

    // 绘制区域
    private void setPolyline(ArrayList<LatLng> list) {
        // Draws one district twice: a filled polygon and a dashed red outline. The polygon's
        // stroke has alpha 0, so the visible border is the polyline, and the fill uses alpha 51 of
        // 255. The list must hold at least one point because its first point is appended again to
        // close the outline, so n points give an (n+1)-point polyline.
        PolygonOptions polygonOptions = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < list.size(); i++) {
            polygonOptions.add(list.get(i));
            polylineOptions.add(list.get(i));
        }
        polylineOptions.add(list.get(0));
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        polylineOptions.zIndex(1);
        polylineOptions.visible(true);
        polylineOptions.setDottedLine(true);
        polylineOptions.useGradient(true);
        polylineOptions.geodesic(true);
        polyline = aMap.addPolyline(polylineOptions);
        // Each shape is kept in polylines or polygons so that the next getBike can remove it from
        // the map.
        polylines.add(polyline);
        polygonOptions.strokeWidth(7)// 多边形的边框
                .strokeColor(Color.argb(0, 235, 95, 69)) // 边框颜色
                .fillColor(Color.argb(51, 255, 19, 19));// 多边形的填充色

        polygon = aMap.addPolygon(polygonOptions);
        polygons.add(polygon);
    }


    @Override
    protected void initBluetooth() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Asks the adapter to turn on, then builds the scan callback that START_SCAN and STOP_SCAN
        // pass to the adapter.
        mBluetoothAdapter.enable();
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i("蓝牙连接扫描", "电动车:" + mBLEAddress + ";蓝牙地址:" + device.getAddress());
                // Match rule: the server's address must be non-empty and equal the device address
                // with colons removed, compared case-sensitively. Example: device
                // 12:34:56:78:9A:BC matches a stored 123456789ABC but not 123456789abc.
                if (!mBLEAddress.equals("") && (mBLEAddress.equals(device.getAddress().replace(":", "")))) {
                    // On a match the scan stops and the timer is cancelled, so onFinish never
                    // reports a failure, and the rent button is enabled.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    isfindBle = true;
                    waitRent.cancel();
                    DialogUtil.dismissProgress();
                    Log.e("jj", "555");
                    btn_confirm_rent.setEnabled(true);
                    btn_confirm_rent.setBackgroundResource(R.mipmap.img_login);
                }
            }
        };
    }

    @Override
    protected void setServiceConnected() {
        Log.i("蓝牙测试", "AndroidService连接成功");
        // Scanning starts only after the service connection is reported, by posting START_SCAN to
        // handler.
        handler.sendEmptyMessage(START_SCAN);
    }

    /**
     * No GATT step is used on this screen; the check succeeds on a scan match alone, so these
     * hooks take no action.
     */
    @Override
    protected void setGattConnected() {

    }

    @Override
    protected void setGattDisconnected() {

    }

    @Override
    protected void setGattDiscovered() {

    }
    /**
     * Shows a full-screen dialog built from rent_dialog_layout in the CustomDialog style; the
     * layout's iv_close view dismisses it, and touches outside do not.
     */
    public void showReturnDialog() {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this, R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.rent_dialog_layout, null);
        RelativeLayout btn_close = (RelativeLayout) rootView.findViewById(R.id.iv_close);
        final Dialog dialog = builder.create();
        dialog.show();

        dialog.getWindow().setContentView(rootView);// 此行代码使自定义内容完全覆盖Dialog
        dialog.setCanceledOnTouchOutside(false);// 周围为不可取消

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);// 使其在窗口居中显示

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }

        });
    }
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: with lastClickTime at 10 000, a tap at 11 500 gives 1 500, so it is ignored and
        // lastClickTime stays the same; a tap at 12 100 gives 2 100, so it is accepted and becomes
        // the new reference. The very first tap is compared with 0 and is accepted, and a gap of
        // zero or less is also accepted.
        if (0 < timeD && timeD < 2000) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }
}

/*
 * Runs the control screen for a rented electric bike: it fetches the current rental from the
 * server, finds the bike over Bluetooth LE by the MAC address in that rental, connects, and
 * answers the bike's numbered reports with further AT queries. The lock, unlock and return buttons
 * send AT commands over the live connection; when there is none but a scan has found the bike,
 * they call the lock and unlock HTTP endpoints instead. Button taps, BLE callbacks and HTTP
 * responses all post message codes to one Handler, which does the Bluetooth and view work on the
 * main thread. They share flags: isConnect picks the BLE or HTTP path, isfindBle records a recent
 * scan hit, whichLock says which button started a scan, isReturnCar carries a return through the
 * lock steps, and the "isLock" preference keeps the last known lock state. The rent response must
 * arrive first, because it supplies the MAC address the scan matches and it starts the BLE
 * service, the 15 s connect timeout and the progress dialog.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.quamerio.customer.R;
import com.quamerio.customer.ble.BleBaseActivity;
import com.quamerio.customer.ble.BleDataParser;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.AutoDialogUtil;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.LocationSettingUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.PermissionUtil;
import com.quamerio.customer.util.ShowDialogUtil;
import com.quamerio.customer.util.TimeUtil;
import com.quamerio.customer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Its fields are read and written from button listeners, the Handler, BLE service callbacks and
 * HTTP callbacks, so a flag set in one path changes how another path branches.
 */
@SuppressWarnings("ResourceType")
public class CarBleActivity extends BleBaseActivity {
    /**
     * Last packet from the bike as ints; setData switches on the first value, and some report
     * types also read the second.
     */
    private int[] bleCode;
    private TextView tv_use_time;
    private TextView tv_electric_quantity;
    private TextView tv_remaining_money;
    private TextView tv_licence_plate;
    private LinearLayout tv_recharge;
    private Button btn_return_car;
    private Button btn_lock;
    private Button btn_unlock;
    private TextView tv_showReturn;

    /**
     * Connect timeout of 15 s, built only when the network is up at start and started once the
     * rent info arrives; SET_BUTTON_ABLE cancels it when the bike sends its first type-5 report.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set when the scan callback matches the bike's address; conncettime clears it 30 s later, so
     * a tap after that scans again instead of reusing an old hit.
     */
    boolean isfindBle = false;
    int isreturnCar = 0;
    /**
     * Set by a button before it starts a scan. At 0 a match connects over GATT; at 1, 2 or 3
     * HAVE_FIND_BLE runs the HTTP lock, the HTTP unlock or the return.
     */
    int whichLock = 0;
    boolean isLocked = false;
    /**
     * Read from the "fromRent" intent extra, false when the extra is absent.
     */
    boolean isFromRent = false;

    /**
     * Bike code from the rent info; shown as the plate and passed to the location screen.
     */
    private String licencePlate = "";
    private String carNumber = "";
    /**
     * Battery text from the last type-5 or type-9 report, with a trailing "%"; returnCar strips
     * the sign before sending it.
     */
    private String electricityPercent = "";
    private String strRemainderMileage = "";
    private String errorStatus = "";
    /**
     * Server clock from the rent response; case 4 in setData counts down from it to expireTime,
     * and getTrueTime converts it.
     */
    private String servertime = "";
    /**
     * True only when the bike's "client" field equals "gpszupig"; when it is false the countdown's
     * end always shows the retry dialog.
     */
    private boolean isGPS = false;
    /**
     * True from the first type-5 report until a GATT disconnect or the end of the countdown; the
     * buttons send AT commands while it is true and use HTTP or a scan while it is false.
     */
    private boolean isConnect = false;

    private JSONObject carInfo;
    private JSONObject rentInfo;
    private String renttype;
    private String startTime = "";
    private String expireTime = "";
    private long hourRent = 0;
    /**
     * Last fix with error code 0 from the location callback, sent as the end point of a return;
     * both stay 0.0 until such a fix arrives.
     */
    private double longitude;
    private double latitude;
    int mc_used_time = 0;

    /**
     * Advanced once per ride-clock tick and wrapped at 30, so it cycles through 0 to 29.
     */
    private int rentFlag = 0;

    /**
     * True from return confirmation until the server rejects the return or the lock before it, or
     * the return's scan times out. While set, a type-5 report leaves the buttons alone and
     * SET_GUARD_STATUS pushes on with the return.
     */
    private boolean isReturnCar = false;
    /**
     * setFlag clears this on a tap and ClickDelayThread sets it back after 2 s; a tap that finds
     * it false does nothing.
     */
    private boolean clickFlag = true; //每次点击的间隔一段时间
    /**
     * Dialog id for showDialog, and INCREASE is the Handler message that advances that dialog's
     * bar.
     */
    private final int PROGRESS_DIALOG = 0x24;
    private final int INCREASE = 0x25;
    private ProgressDialog progressDialog = null;
    /**
     * Handler message codes; handleMessage switches on them, so each value has to stay distinct
     * from every other code here.
     */
    private final int SET_BUTTON_ABLE = 0x02;
    private final int SET_BUTTON_DISABLE = 0x03;
    private final int SET_GUARD_STATUS = 0x04;
    private final int RETURN_CAR = 0x06;
    private final int SET_CAR_STATUS = 0x05;

    private final int GET_DISTRICT_RANGE = 0x7;//获取区域范围
    private final int ADD_LOCATION = 0x8;
    private final int GET_RENT_INFO = 0x9;
    private final int INIT_BLE = 0x11;
    private final int START_SCAN = 0x12;
    private final int STOP_SCAN = 0x13;
    private final int START_SERVICE = 0x14;
    private final int STOP_SERVER = 0x15;
    private final int CONNECT_BLE = 0x16;
    private final int SEND_STRING = 0x17;
    private final int SEND_BYTES = 0x18;
    private final int SHOW_UNLOCK = 0x21;
    private final int SHOW_LOCK = 0x22;
    private final int HAVE_FIND_BLE = 0x29;
    /**
     * Ride duration text built from the return response and passed to the finish screen.
     */
    String userTime;
    String mcuserTime;
    /**
     * Cash plus voucher balance from getCustomerInfo, 0.0 until that response arrives; returnCar
     * derives the balance after payment from it.
     */
    double money;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ble);
        // initData runs before the views are looked up, which works because its countdown fires 15
        // s later and the GET_RENT_INFO message it posts is handled only after onCreate returns.
        // With no network it calls finish, but the views and listeners are still set up.
        initData();
        initView();
        initListener();
    }

    private void initView() {
        initToolbar(true, "", "车辆控制");
        isFromRent = getIntent().getBooleanExtra("fromRent", false);
        // Posted after GET_RENT_INFO, so the Handler builds the adapter and the scan callback
        // right after it has issued the rent request.
        handler.sendEmptyMessage(INIT_BLE);
        tv_use_time = (TextView) findViewById(R.id.tv_use_time);
        tv_electric_quantity = (TextView) findViewById(R.id.tv_electric_quantity);
        tv_remaining_money = (TextView) findViewById(R.id.tv_remaining_money);
        tv_licence_plate = (TextView) findViewById(R.id.tv_licence_plate);
        btn_return_car = (Button) findViewById(R.id.btn_return_car);
        btn_lock = (Button) findViewById(R.id.btn_lock);
        btn_unlock = (Button) findViewById(R.id.btn_unlock);
        tv_showReturn = (TextView) findViewById(R.id.tv_showReturn);
    }

    private void initData() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            this.finish();
        }else{
            // Only onFinish does anything; onTick is empty, so the timer is a 15 s delay that
            // SET_BUTTON_ABLE can cancel.
            countDownTimer = new CountDownTimer(15000, 1000) {
                // 网络正常，开始倒计时15s
                public void onTick(long l) {
                }

                public void onFinish() {
                    // Shows the retry dialog when no scan has matched the bike or the bike is not
                    // the GPS kind; otherwise the bike was seen but sent no type-5 report within
                    // 15 s.
                    if (!isfindBle || !isGPS ) {
                        DialogUtil.showConfirmCancel("连接超时请再次尝试！", CarBleActivity.this,
                                new DialogUtil.NoticeCallBack() {  //弹出提示框，告诉用户没有连接上，是否重新连接
                                    @Override
                                    public void confirm() {
                                        // Turns the radio off before restarting; initBluetooth in
                                        // the new instance turns it on again.
                                        mBluetoothAdapter.disable();
                                        reStartActivity();
                                    }

                                    @Override
                                    public void cancel() {
                                        // After a cancel the BLE service stops and only the return
                                        // button is enabled; lock and unlock stay as they were.
                                        stopBleService();
                                        btn_return_car.setEnabled(true);  //如果连接不上，解锁和上锁都不应该能够操作，
                                    }
                                });
                    } else {
                        // The bike was found but the link never reported in, so the service stops,
                        // isConnect is set false and the buttons are enabled; taps then go through
                        // HTTP while isfindBle holds, and conncettime clears it 30 s later.
                        stopBleService();
                        isConnect = false;
                        btn_lock.setEnabled(true);
                        btn_lock.setClickable(true);
                        btn_unlock.setEnabled(true);
                        btn_unlock.setClickable(true);
                        btn_return_car.setEnabled(true);
                        handler.postDelayed(conncettime,30000);

                    }
                }
            };
            handler.sendEmptyMessage(GET_RENT_INFO);
        }
    }

    private void initListener() {
        btn_return_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 2 s block starts before the network check, so an offline tap also ignores
                // taps for the next 2 s.
                if (clickFlag) {
                    setFlag();
                    new ClickDelayThread().start();
                    if (!NetUtil.isNetworkAvailable(CarBleActivity.this)) {
                        ToastUtil.makeText(CarBleActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
                    } else
                    DialogUtil.showConfirmCancel("请确认车辆在还车区域后再进行还车操作!", CarBleActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override
                        public void confirm() {
                            // Set before branching so that lockBike's success and SET_GUARD_STATUS
                            // both carry on into returnCar instead of stopping after the lock.
                            isReturnCar = true;
                        //未连接蓝牙时，根据是否已扫描到车辆决定上锁/还车或重新扫描
                            if (!isConnect) {
                                // Without a connection: if the scan has found the bike and the
                                // saved state is unlocked, lock over HTTP first; if it is already
                                // locked, return at once; if the bike was not found, scan with
                                // whichLock 3, and HAVE_FIND_BLE then posts RETURN_CAR.
                                if(isfindBle){
                                    if (!sp.getBoolean("isLock", false)) {
                                        DialogUtil.showCancelableProgress(CarBleActivity.this, "正在还车中,请勿离开车辆", false);
                                        lockBike();
                                    } else {    //如果已经上锁，直接发送
                                        DialogUtil.showCancelableProgress(CarBleActivity.this, "正在还车中,请勿离开车辆", false);
                                        handler.sendEmptyMessage(RETURN_CAR);
                                    }
                                }
                                else {
                                 whichLock=3;
                                 scan();
                                    }
                            } else if (bleCarInfo.locked) {
                                // Connected and locked: the query's answer comes back through
                                // setData, and a type-3 report reaches SET_GUARD_STATUS, which
                                // requests the return because isReturnCar is set.
                                DialogUtil.showCancelableProgress(CarBleActivity.this, "正在还车中,请勿离开车辆", false);
                                stringCommand = "AT+Q=?";
                                handler.sendEmptyMessage(SEND_STRING);
                            } else {
                                DialogUtil.showCancelableProgress(CarBleActivity.this, "正在还车中,请勿离开车辆", false);
                                // Connected but unlocked: once a type-3 report arrives,
                                // SET_GUARD_STATUS sends the lock again while the bike still reads
                                // unlocked and requests the return once it reads locked.
                                stringCommand = "AT+ElectLock=1"; //还车上锁
                                handler.sendEmptyMessage(SEND_STRING);
                            }
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                }
            }
        });
        btn_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("jj", "lock");
                if (clickFlag) {
                    setFlag();
                    Log.e("jj", "lockConnect" + isConnect);
                    // Without a connection, a first tap only scans with whichLock 1; HAVE_FIND_BLE
                    // then locks over HTTP with no confirm dialog, while a tap after a recent find
                    // asks for confirmation first.
                    if (!isConnect) {  //如果蓝牙连接不上，上锁需要调用云服务器上锁
                        if (!isfindBle) {  //重新扫描星型
                            whichLock = 1;  //控制在搜到星型的时候哪个执行哪套方案
                            scan();
                        }
                        else {
                            DialogUtil.showConfirmCancel("上锁后，系统正常计费.", CarBleActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    ShowDialogUtil.showCancelableProgress(CarBleActivity.this, "正在上锁中...", false);
                                    lockBike();
                                }
                                @Override
                                public void cancel() {
                                }
                            });
                        }
                    }else if (bleCarInfo.locked) {
                        // Already locked over the link: only the saved "isLock" state is updated
                        // and no command is sent.
                        isfinalLock = true;
                        Log.e("jj", "111aaaa");
                        editor.putBoolean("isLock",isfinalLock);
                        editor.apply();
                        ToastUtil.makeText(CarBleActivity.this,"该车已上锁！",Toast.LENGTH_SHORT).show();
                    } else {     //连接上蓝牙上锁，不用调用http
                        DialogUtil.showConfirmCancel("上锁后，系统正常计费.", CarBleActivity.this, new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                // The bike answers a lock with a type-19 report, and setData then
                                // stores the lock state and hides the progress.
                                stringCommand = "AT+ElectLock=1";
                                handler.sendEmptyMessage(SEND_STRING);
                                DialogUtil.showCancelableProgress(CarBleActivity.this,"上锁中",false);
                            }

                            @Override
                            public void cancel() {
                            }
                        });
                    }
                    // Here the 2 s block starts after the branch runs, unlike the return button,
                    // which starts it first.
                    new ClickDelayThread().start();
                }
            }
        });
        btn_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("jj", "unlock");
                if (clickFlag) {
                    setFlag();
                    // Same split as the lock button: scan with whichLock 2 if the bike was not
                    // found, HTTP unlock if it was, or an AT command when connected.
                    if (!isConnect) {
                        // 如果连接不上，点解锁按钮，先扫描，然后请求解锁
                        if (!isfindBle) {
                            whichLock = 2;
                            scan();
                        } else {
                            ShowDialogUtil.showCancelableProgress(CarBleActivity.this, "正在解锁中...", false);
                            unlockBike();
                        }
                    } else if (!bleCarInfo.locked) {  //首先要判断下该车是否已经解锁，如果已经解锁就不用再解了，直接提示已解锁
                        ToastUtil.makeText(CarBleActivity.this, "该车已解锁！", Toast.LENGTH_SHORT).show();
                    } else {
                        // The type-19 report with 0 in its second value records the unlock and
                        // hides this progress.
                        stringCommand = "AT+ElectLock=0";
                        handler.sendEmptyMessage(SEND_STRING);  //连接蓝牙，发送解锁命令
                        DialogUtil.showCancelableProgress(CarBleActivity.this, "正在解锁中...", false);
                    }
                    new ClickDelayThread().start();
                }
            }
        });
        tv_showReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(CarBleActivity.this, ShowLocatoinActivity.class);
                it.putExtra("licencePlate", licencePlate);
                startActivity(it);
            }
        });
    }

    /**
     * Clears the tap gate; ClickDelayThread is what sets it back.
     */
    private synchronized void setFlag() {
        clickFlag = false;
    }

    private void setTime() {
        // Starts the ride clock 100 ms from now; the runnable then reschedules itself.
        handler.postDelayed(runnable, 100);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Recomputes the elapsed time from startTime on each tick, so a skipped tick does not
            // add drift.
            long[] time= TimeUtil.getTimeDiff(startTime);
            String fen=TimeUtil.formatMinutes(time, 1);
            tv_use_time.setText(fen);
            rentFlag++;  //每次加1
            if (rentFlag == 30) {
                rentFlag = 0;
            }
            // Reposts itself every second until onDestroy removes it.
            handler.postDelayed(this, 1000);

        }
    };

    private void getRentInfo() {//租车信息
        // Asks the server for the current rental; a status "1" response drives the whole connect
        // sequence.
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/getRentInfo.json"); //获取租车信息
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("租车信息", response);
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = rentObject.optJSONObject("result");
                            carInfo = result.optJSONObject("bike"); //单车信息
                            servertime = result.optString("servertime");
                            Log.e("jj","servertime "+servertime);
                            rentInfo = result.optJSONObject("rent"); //租车信息
                            licencePlate = carInfo.optString("bikecode");
                            // The scan callback compares this with the device address after
                            // removing its colons, so a match needs the server value in that same
                            // form and case.
                            mBLEAddress = carInfo.optString("bluetooth");  //蓝牙MAC地址
                            if (carInfo.optString("client").equals("gpszupig")) {
                                isGPS = true;
                            } else {
                                isGPS = false;
                            }
                            renttype = rentInfo.optString("renttype");
                            // Rent type "1" hides the return button; every other value shows it.
                            if (renttype.equals("1")) {
                                btn_return_car.setVisibility(View.GONE);
                            } else {
                                btn_return_car.setVisibility(View.VISIBLE);
                            }
                            tv_licence_plate.setText("车号:" + licencePlate);
                            tv_electric_quantity.setText(carInfo.optString("electricity") + "%");
                            hourRent = rentInfo.optInt("hour_rent_money");
                            startTime = rentInfo.optString("starttime");
                            expireTime = result.optString("expiretime");
                            // The steps from here run in order: store the server time, start the
                            // ride clock, bind the BLE service (its connect callback starts the
                            // scan), show the connect progress, start the 15 s timeout and load
                            // the balance.
                            getTrueTime(servertime);
                            setTime();  //计时器
                            handler.sendEmptyMessage(START_SERVICE);
                            showDialog(PROGRESS_DIALOG);//显示进度条
                            countDownTimer.start();   //请求成功开启定时器
                            getCustomerInfo();
                            break;
                        case "0":
                            if (rentObject.optString("errorcode").equals("50001")) {
                                //登录失效时自动登录
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean tag) {
                                        if (tag) {
                                            getRentInfo();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                // Any other error shows the server's message and closes the screen
                                // when the user confirms.
                                DialogUtil.showConfirm(rentObject.optString("msg"), CarBleActivity.this, new DialogUtil.NoticeCallBack() {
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
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only printed, and the screen stays up with
                    // no rent data and no scan.
                    e.printStackTrace();
                }

            }
        });
    }

    private void getSampleRentInfo() {
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/getRent.json"); //获取租车信息
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "0":
                            handler.removeCallbacks(runnable);
                            finish();
                            break;
                        case "1":
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void returnCar() {
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/returnBike.json");
        // The end point is the last fix, or 0.0, 0.0 when none has arrived.
        params.addBodyParameter("endlat", latitude + "");
        params.addBodyParameter("endlng", longitude + "");
        // For example "76%" is sent as "76"; before any type-5 or type-9 report the value is an
        // empty string.
        params.addBodyParameter("endelectricity", electricityPercent.replace("%", ""));   //结束电量
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("还车", response);
                // The return progress is hidden as soon as any response arrives, before it is
                // parsed.
                DialogUtil.dismissProgress();
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = rentObject.optJSONObject("result");  //result总体
                            JSONObject order = result.optJSONObject("order");   //订单
                            double totalamount = order.optDouble("totalamount");
                            final String bikecode = order.optString("bikecode");
                            //优惠金额
                            final String discount = order.isNull("discount") ? "" : order.optString("discount");
                            final int freetime = order.optInt("freetime");
                            double voucher = order.optDouble("discount", 0);
                            long[] time= TimeUtil.getCountdown(order.optString("starttime"), order.optString("endtime"));
                            // Any remainder in time[3] rounds the minute up. For example 0,1,5
                            // with a remainder gives "0天1小时6分", and without one "0天1小时5分";
                            // the extra minute carries, so 0,1,59 with a remainder gives "0天2小时0分".
                            if (time[3] > 0) {
                                userTime = TimeUtil.formatMinutes(time, 1);
                            } else {
                                userTime = time[0] + "天" + time[1] + "小时" + time[2] + "分";
                            }
                            Intent it = new Intent(CarBleActivity.this, NewRecordFinishActivity.class);
                            it.putExtra("userTime", userTime);
                            it.putExtra("bikecode", bikecode);
                            it.putExtra("totalamount", totalamount);
                            it.putExtra("discount", discount);
                            // Balance after payment is the balance loaded earlier minus the fare
                            // net of the discount; for example 20.0 - (5.0 - 2.0) gives 17.0.
                            it.putExtra("balance", money-(totalamount - voucher));
                            it.putExtra("orderid", order.optString("orderid"));
                            it.putExtra("orderno", order.optString("orderno"));
                            it.putExtra("freetime", freetime);
                            startActivity(it);
                            // Closes this screen so the finish screen replaces it.
                            CarBleActivity.this.finish();
                            break;
                        case "0":
                            // Any rejection ends the return state, so a later lock report no
                            // longer triggers a return.
                            isReturnCar = false;
                            String errorcode = rentObject.optString("errorcode");
                            if (errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean tag) {
                                        if (tag) {
                                            returnCar();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else if (errorcode.equals("50301")) {  //不在还车区域
                                DialogUtil.showFailure("当前车辆不在还车区域，请至指定区域内还车!", CarBleActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        Intent it = new Intent(CarBleActivity.this, ShowLocatoinActivity.class);
                                        it.putExtra("licencePlate", licencePlate);
                                        startActivity(it);
                                    }

                                    @Override
                                    public void cancel() {
                                    }
                                });
                            } else {
                                DialogUtil.showConfirm(rentObject.optString("msg"), CarBleActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                    }

                                    @Override
                                    public void cancel() {
                                    }
                                });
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
     * 初始化蓝牙
     */
    @Override
    protected void initBluetooth() {
        //初始化蓝牙适配器
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Turns the radio on each time this runs, which is what brings it back after the retry
        // dialog turned it off.
        mBluetoothAdapter.enable();
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i("蓝牙连接扫描", "电动车:" + mBLEAddress + ";蓝牙地址:" + device.getAddress());
                // Results are ignored until the rent response has filled in the bike address,
                // which starts as an empty string.
                if (!mBLEAddress.equals("")) {
                    if (mBLEAddress.equals(device.getAddress().replace(":", ""))) {
                        // Scanning stops at the first match, so later results for the same address
                        // are not seen.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);   //停止扫描
                        isfindBle =true;
                        // At 0 the scan came from the service connect, so the device is kept and a
                        // GATT connect follows; otherwise a button started it, so its 5 s timeout
                        // is cancelled, the find is kept for 30 s and HAVE_FIND_BLE runs the
                        // button's action.
                        if(whichLock==0){
                            Log.e("jj","1123");
                            mBleDevice = device;
                            handler.sendEmptyMessage(CONNECT_BLE);}
                        else {
                            Log.e("jj","4444");
                            handler.removeCallbacks(scantime);
                            DialogUtil.dismissProgress();
                            handler.postDelayed(conncettime,30000);
                            handler.sendEmptyMessage(HAVE_FIND_BLE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Scan timeout posted by scan(). It stops the scan, hides the progress and ends a return in
     * progress, and isfindBle stays false.
     */
    Runnable scantime=new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            isReturnCar = false;
            DialogUtil.dismissProgress();
            ToastUtil.makeText(CarBleActivity.this,"连接超时请再次尝试!",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Forgets a scan hit, so the next tap scans again; it is posted 30 s after a find or after the
     * countdown's fallback.
     */
    Runnable conncettime=new Runnable() {
        @Override
        public void run() {
            isfindBle=false;
        }
    };

    /**
     * Posted 5 s after SHOW_LOCK to hide the lock progress.
     */
    Runnable cancelDialog=new Runnable() {
        @Override
        public void run() {
            ShowDialogUtil.dismissProgress();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_BLE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Connects only once the service binding has produced mBLE, using the
                            // device kept by the scan callback.
                            if (mBLE != null) {
                                Log.e("jj","123456777");
                                mBLE.connect(mBleDevice.getAddress());
                            }
                        }
                    });
                    break;
                case SHOW_LOCK:
                    // Records the lock in the "isLock" preference that the return button checks,
                    // and leaves the progress up for 5 s.
                    handler.postDelayed(cancelDialog,5000);
                    isLocked = true;
                    isfinalLock = true;
                    Log.e("jj","333cccc");
                    editor.putBoolean("isLock",isfinalLock);
                    editor.apply();
                    break;
                case SHOW_UNLOCK:
                    isLocked = false;
                    isfinalLock = false;
                    editor.putBoolean("isLock", isfinalLock);
                    editor.apply();
                    // Records the unlock and shows a dialog that closes itself after 2 s.
                    AutoDialogUtil.showTimedDialog(CarBleActivity.this, "正在解锁中...", false, 2000);
                    break;
                case RETURN_CAR:
                    returnCar();
                    break;
                case SET_CAR_STATUS:
                    // Asks the bike for its lock state directly on mBLE, with no null check.
                    mBLE.sendMsgToBle("AT+ElectLock=?"); //查询车辆状态
                    break;
                case INCREASE:
                   // One step per message from the thread started in onPrepareDialog; about 100
                   // steps 145 ms apart fill the bar in roughly 14.5 s, under the 15 s countdown.
                   progressDialog.incrementProgressBy(1);
                    if (progressDialog.getProgress() >= 100) {
                        progressDialog.dismiss();
                    }
                    break;
                case SET_GUARD_STATUS:
                    // Acts only during a return: a locked bike goes to the server, and an unlocked
                    // one is sent the lock command again, whose next status report leads back
                    // here.
                    if (bleCarInfo.locked) {     //确定车辆状态是否锁上
                        if (isReturnCar) {
                            handler.sendEmptyMessage(RETURN_CAR);  //请求服务器
                        }
                    } else {
                        if (isReturnCar) {
                            stringCommand = "AT+ElectLock=1"; //还车上锁
                            handler.sendEmptyMessage(SEND_STRING);
                        }
                    }
                    break;
                case SET_BUTTON_ABLE:   //能够操作
                    // The bike's first type-5 report marks the link ready; cancelling the
                    // countdown keeps onFinish from running later.
                    isConnect = true;
                    progressDialog.dismiss();
                    countDownTimer.cancel();
                    btn_lock.setEnabled(true);
                    btn_lock.setClickable(true);
                    btn_unlock.setEnabled(true);
                    btn_unlock.setClickable(true);
                    btn_return_car.setEnabled(true);
                    // Shows the battery text from the type-5 report that triggered this message,
                    // replacing the server's figure.
                    tv_electric_quantity.setText(electricityPercent);
                    break;
                case SET_BUTTON_DISABLE: //按钮不能操作
                    // Only lock and unlock are disabled, and the return button stays as it was.
                    isConnect = false;
                    btn_lock.setEnabled(false);
                    btn_lock.setClickable(false);
                    btn_unlock.setEnabled(false);
                    btn_unlock.setClickable(false);
                    break;
                case GET_RENT_INFO:
                    getRentInfo();
                    break;
                case INIT_BLE:
                    initBluetooth();
                    break;
                case STOP_SCAN:
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    break;
                case START_SCAN:
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    break;
                case START_SERVICE:
                    startBleService();
                    break;
                case STOP_SERVER:
                    stopBleService();
                    break;
                case SEND_STRING:
                    if (mBLE != null) {
                        mBLE.sendMsgToBle(stringCommand);
                    }
                    break;
                case SEND_BYTES:
                    if (mBLE != null) {
                        mBLE.sendMsgToBle(byteCommand);
                    }
                    break;
                case HAVE_FIND_BLE:
                    // Runs the action that the scan was started for; isfindBle is checked again
                    // because conncettime may have cleared it by the time this message is handled.
                    if(whichLock==1){
                       if(isfindBle) {
                           ShowDialogUtil.showCancelableProgress(CarBleActivity.this, "正在上锁中...", false);
                           lockBike();
                       }else {
                           ToastUtil.makeText(CarBleActivity.this,"连接超时请再次尝试!",Toast.LENGTH_SHORT).show();}
                    }else if(whichLock==2){
                        if(isfindBle) {
                            ShowDialogUtil.showCancelableProgress(CarBleActivity.this, "正在解锁中...", false);
                            unlockBike();
                        }else {
                            ToastUtil.makeText(CarBleActivity.this,"连接超时请再次尝试!",Toast.LENGTH_SHORT).show();
                        }
                    }else if(whichLock==3){
                        if(isfindBle){
                            DialogUtil.showCancelableProgress(CarBleActivity.this,"正在还车中,请勿离开车辆",false);
                            handler.sendEmptyMessage(RETURN_CAR);
                        }else {
                            ToastUtil.makeText(CarBleActivity.this,"连接超时请再次尝试!",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };
    //与ble通讯
    @Override
    protected void setServiceConnected() {
        Log.i("蓝牙测试", "AndroidService连接成功");
        // The scan starts only after the service is bound; a match with whichLock 0 then leads to
        // the GATT connect.
        handler.sendEmptyMessage(START_SCAN);
    }

    @Override
    protected void setGattConnected() {

    }
    
    @Override
    protected void setGattDisconnected() {
        // Disables lock and unlock, then reconnects at once while the service is still present.
        handler.sendEmptyMessage(SET_BUTTON_DISABLE);
        if (mBLE != null) {
            handler.sendEmptyMessage(CONNECT_BLE);
        }
    }

    @Override
    protected void setGattDiscovered() {
        // Sends this greeting first after service discovery; the bike's replies reach setData and
        // drive the query chain that follows.
        stringCommand = "AT+QUAMERIO";
        handler.sendEmptyMessage(SEND_STRING);

    }

    @Override
    protected void setData(byte[] data) {
        // Reports 19, 48 and 224 also read the second value, so those packets need at least two
        // bytes.
        bleCode = DataUtil.bytesToInts(data);
        // Most report types answer with the next AT query, so one report leads to the next until a
        // type-5 report enables the buttons.
        switch (bleCode[0]) {
            case 1:
                stringCommand = "AT+DevInfo=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 2:
                stringCommand = "AT+Q=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 3:
                handler.sendEmptyMessage(SET_GUARD_STATUS);
                break;
            case 4:  //下发剩余时间
                // Sends the time left from the server clock to the rent's expiry as four parts
                // packed into bytes.
                long[] time = TimeUtil.getCountdown(servertime, expireTime);
                byteCommand = DataUtil.timeToBytes(time[0], time[1], time[2], time[3]);
                handler.sendEmptyMessage(SEND_BYTES);
                break;
            case 5:
                // The battery, range and fault text come from bleCarInfo rather than from bleCode.
                electricityPercent = bleCarInfo.remainingPercent;
                strRemainderMileage = bleCarInfo.remainingMileageText;
                errorStatus = bleCarInfo.faultText;
                // During a return the buttons stay as they are, so a status report does not
                // re-enable them in the middle of the lock-and-return steps.
                if (!isReturnCar) {
                    handler.sendEmptyMessage(SET_BUTTON_ABLE);  //能够操作
                }
                // Either branch sends the same lock-state query; the network check only chooses
                // which message carries it.
                if (NetUtil.isNetworkAvailable(this)) {
                    handler.sendEmptyMessage(SET_CAR_STATUS);
                } else {
                    stringCommand = "AT+ElectLock=?";
                    handler.sendEmptyMessage(SEND_STRING);
                }
                DialogUtil.dismissProgress();
                break;
            case 6:
                stringCommand = "AT+Mileage=?";
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 7:  //出错的时候上报车辆故障信息
                stringCommand = "AT+ErrorStatus=?";  //出错直接查询错误状态
                handler.sendEmptyMessage(SEND_STRING);
                break;
            case 9:
                strRemainderMileage = bleCarInfo.remainingMileageText;
                electricityPercent = bleCarInfo.remainingPercent;
                break;
            case 15:
                // Copies the electronic lock flag into the guard setting, 1 when the lock is on
                // and 0 otherwise.
                if (bleCarInfo.electronicLockOn) {
                    stringCommand = "AT+GuardStatus=1";
                    handler.sendEmptyMessage(SEND_STRING);
                }else {
                    stringCommand = "AT+GuardStatus=0";
                    handler.sendEmptyMessage(SEND_STRING);
                }

                break;
            case 19: //用户上锁上报
                Log.e("jj", "bleCode[1]  " + bleCode[1]);
                // The second value is the lock state, 0 for unlocked and 1 for locked; other
                // values change nothing.
                if (bleCode[1] == 0) {  //车子开锁
                    isfinalLock = false;
                    editor.putBoolean("isLock", isfinalLock);
                    editor.apply();
                    DialogUtil.dismissProgress();
                }
                if (bleCode[1] == 1) {
                    isfinalLock = true;
                    Log.e("jj","222bbbb");
                    editor.putBoolean("isLock",isfinalLock);
                    editor.apply();
                    DialogUtil.dismissProgress();
                }

                break;
            case 48:  //心跳包
                if (bleCode[1] == 0) {
                    // Writes the heartbeat reply into the existing byteCommand, so that array must
                    // already hold at least three bytes.
                    byteCommand[0] = 48;
                    byteCommand[1] = 0x00;
                    byteCommand[2] = 0x00;
                    Log.e("jj","heart_beat");
                    handler.sendEmptyMessage(SEND_BYTES);
                }
                break;
            case 224:
                // Only subtype 4 is answered, by asking again for the device info.
                if (bleCode[1] == 4) {
                    stringCommand = "AT+DevInfo=?";   //应答
                    handler.sendEmptyMessage(SEND_STRING);
                }
                break;
            default:
                break;
        }


    }

    /**
     * 定位结果回调
     *
     * @param amapLocation 位置信息类
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Keeps only fixes with error code 0, so a failed fix leaves the previous coordinates in
        // place.
        if (amapLocation.getErrorCode() == 0) {
            latitude = amapLocation.getLatitude();
            longitude = amapLocation.getLongitude();
            if (!amapLocation.getProvider().equalsIgnoreCase("gps")) {

            }
        }
    }

    private void unlockBike() {//解锁
        // HTTP unlock used when the scan has found the bike but no link is up.
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/unlockBike.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("解锁", response);
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":   //如果解锁成功
                            ShowDialogUtil.dismissProgress();
                            ToastUtil.makeText(CarBleActivity.this, "解锁成功!", Toast.LENGTH_SHORT).show();
                            handler.sendEmptyMessage(SHOW_UNLOCK);
                            break;
                        case "0":
                            ShowDialogUtil.dismissProgress();
                            // Error 50001 logs in again and repeats the unlock; any other error
                            // shows the server's message.
                            if (rentObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean tag) {
                                        if (tag) {
                                            unlockBike();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = rentObject.optString("msg");
                                ToastUtil.makeText(CarBleActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void lockBike() {//上锁
        // HTTP lock used when there is no link; during a return its success leads straight to the
        // return request.
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/lockBike.json");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("上锁", response);
                try {
                    // The progress is hidden before the reply is parsed, so it closes even when
                    // the reply is not valid JSON.
                    DialogUtil.dismissProgress();
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            ToastUtil.makeText(CarBleActivity.this, "上锁成功!", Toast.LENGTH_SHORT).show();
                            // During a return a successful lock goes on to returnCar instead of
                            // recording the lock through SHOW_LOCK.
                            if(isReturnCar){
                            handler.sendEmptyMessage(RETURN_CAR);}
                            else {
                            handler.sendEmptyMessage(SHOW_LOCK);
                            }
                            break;
                        case "0":
                            isreturnCar = 0;
                            ShowDialogUtil.dismissProgress();
                            if (rentObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean tag) {
                                        if (tag) {
                                            lockBike();
                                        } else {
                                            // A failed re-login or any other error ends the return
                                            // state; the 50001 retry keeps it, so the retried lock
                                            // still continues into the return.
                                            isReturnCar = false;
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                isReturnCar = false;
                                String msg = rentObject.optString("msg");
                                ToastUtil.makeText(CarBleActivity.this, msg, Toast.LENGTH_SHORT).show();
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
     * 简单的上锁请求
     */
    private void simpleLockBike() {
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/lockBike.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("上锁", response);
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 扫描蓝牙
     */
    public void scan() {
        // Binds the service, posts the 5 s scan timeout and then scans; a match cancels that
        // timeout before it runs.
        DialogUtil.showCancelableProgress(this, "正在扫描蓝牙...", false);
        startBleService();
        handler.postDelayed(scantime, 5000);
        mBluetoothAdapter.startLeScan(mLeScanCallback);  //重新扫描星型
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan, ride clock and connection timeout still running, so nothing fires into a
        // finished activity.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        stopBleService();
        handler.removeCallbacks(runnable);
        // The timer exists only when the network was up at start, hence the null check.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only PROGRESS_DIALOG builds a dialog; any other id returns the current progressDialog
        // field as it is.
        switch (id) {
            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMax(100);//设置最大值
                progressDialog.setProgressNumberFormat("");//不显示进度数值
                progressDialog.setCancelable(false);//不可以用取消按钮取消
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置样式
                progressDialog.setTitle("正在连接车辆中...");//设置标题
                break;
        }
        return progressDialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case PROGRESS_DIALOG:
                // Subtracting the current value resets the bar to 0 each time the dialog is shown.
                progressDialog.incrementProgressBy(-progressDialog.getProgress());
                // Posts INCREASE 145 ms apart, at most 101 times, and stops early once the bar
                // reads 100.
                new Thread() {
                    public void run() {
                        for (int i = 0; i <= 100; i++) {
                            handler.sendEmptyMessage(INCREASE);
                            if (progressDialog.getProgress() >= 100) {
                                break;
                            }
                            try {
                                Thread.sleep(145);//每次延迟145ms
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
                break;
        }
    }

    private class ClickDelayThread extends Thread {
        @Override
        public void run() {
            try {
                // Two seconds after a tap the button listeners accept taps again.
                Thread.sleep(2000);
                clickFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reStartActivity() {
        // Reuses the same intent, so the new instance gets the same extras, including "fromRent".
        Intent it = getIntent();
        finish();
        startActivity(it);
    }

    /**
     * 获取用户信息
     */
    private void getCustomerInfo() {
        // Without a network the balance stays at its previous value, 0.0 at first.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/member/getMemberInfo.json"); //获取用户信息
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("用户信息", response);
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = rentObject.optJSONObject("result");
                            JSONObject member = result.optJSONObject("member");
                            JSONObject account = result.optJSONObject("account");
                            JSONObject verify = result.optJSONObject("verify");
                            double cashbalance = account.optDouble("cashbalance");
                            double votherbalance = account.optDouble("voucher");
                            // For example a cash balance of 12.5 and a voucher of 3.0 give 15.5,
                            // shown as "15.5 元".
                            money = votherbalance + cashbalance;
                            tv_remaining_money.setText(money + " 元");
                            break;
                        case "0":
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateBikeInfo() {
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/updateBikeInfo.json");
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        params.addBodyParameter("mileage", "0");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("上传电量", response);
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            break;
                        case "0":
                            if (rentObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean tag) {
                                        if (tag) {
                                            updateBikeInfo();
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setStartmileage() {
        RequestParams params = new RequestParams("https://app.bike-rental.example/android/appmember/rent/setStartmileage.json");
        Log.e("jj","strThis  "+BleDataParser.thisMileageText);
        params.addBodyParameter("startmileage", BleDataParser.thisMileageText);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("上传里程", response);
                try {
                    JSONObject rentObject = new JSONObject(response);  //json总体
                    String status = rentObject.optString("status");
                    switch (status) {
                        case "1":
                            break;
                        case "0":
                            if (rentObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean tag) {
                                        if (tag) {
                                            setStartmileage();
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void checkLocationPermission() {
        // With location services off it opens the system settings; otherwise it shows the
        // permission dialog when either fine-location app-op check returns MODE_IGNORED.
        if (!PermissionUtil.isLocationEnabled(this)) {  //判断是否开启 GPS 定位服务
            LocationSettingUtil.openLocationSettings(this);
        } else {
            int opMode2 = PermissionUtil.checkOp(this, 2, AppOpsManager.OPSTR_FINE_LOCATION);
            int opMode1 = PermissionUtil.checkOp(this, 1, AppOpsManager.OPSTR_FINE_LOCATION);
            if (AppOpsManager.MODE_IGNORED == opMode2 || AppOpsManager.MODE_IGNORED == opMode1) {//显示未开启定位权限的dialog
                LocationSettingUtil.showPermissionDialog(this);
            }
        }
    }

    public void getTrueTime(String servertime){

        // Stores in the inherited bleTrueTime what TimeUtil.getMillisUntil returns for the server
        // time; it is called once, when the rent response arrives.
        bleTrueTime= TimeUtil.getMillisUntil(servertime);
    }
}

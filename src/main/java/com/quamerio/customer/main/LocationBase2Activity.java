/*
 * An abstract base activity that starts AMap location updates when it is created, stops them when
 * it is destroyed, and logs each result. Subclasses inherit the client and option fields, and they
 * get results through onLocationChanged, which they can override. onCreate calls initAmap, which
 * builds the client and listener and then calls initAmapLocation. initAmapLocation applies
 * high-accuracy mode, address lookup and a 2000 ms interval, then starts location. It also builds
 * the client itself if it is called while the client is null.
 */
package com.quamerio.customer.main;

import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德定位
 */
public abstract class LocationBase2Activity extends BaseActivity implements AMapLocationListener {
    //声明AMapLocationClient类对象，定位发起端
    protected AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象，定位参数
    protected AMapLocationClientOption locationOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAmap();
        // When initAmap builds the client, it has already started location, so this call starts
        // the same client again. The else branch runs only if the client is still null.
        if (locationClient != null) {
            locationClient.startLocation();
        } else {
            initAmapLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping, destroying and then nulling both fields means a later initAmap builds a fresh
        // client instead of reusing a destroyed one.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }


    protected void initAmap() {
        // Guarded, so a call made once a client exists does nothing, including not applying the
        // options again.
        if (locationClient == null) {
            //初始化定位
            locationClient = new AMapLocationClient(getApplicationContext());

            //初始化AMapLocationClientOption对象
            locationOption = new AMapLocationClientOption();

            //设置定位回调监听，这里要实现AMapLocationListener接口，AMapLocationListener接口只有onLocationChanged方法可以实现，用于接收异步返回的定位结果，参数是AMapLocation类型。
            locationClient.setLocationListener(this);
            initAmapLocation();
        }
    }

    protected void initAmapLocation() {
        // Repeats the construction done in initAmap, so this method also works when it is called
        // before initAmap.
        if (locationClient == null) {
            //初始化定位
            locationClient = new AMapLocationClient(getApplicationContext());

            //初始化AMapLocationClientOption对象
            locationOption = new AMapLocationClientOption();

            //设置定位回调监听，这里要实现AMapLocationListener接口，AMapLocationListener接口只有onLocationChanged方法可以实现，用于接收异步返回的定位结果，参数是AMapLocation类型。
            locationClient.setLocationListener(this);
        }

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //设置是否返回地址信息（默认返回地址信息）
        locationOption.setNeedAddress(true);
        //设置定位间隔,单位毫秒,默认为2000ms
        locationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A null result is ignored. Error code 0 means success, and any other code sends the code,
        // info and detail to the failure log.
        if (null != location) {
            //errCode等于0代表定位成功，其他的为定位失败，具体的可以参照官网定位错误码说明
            if (location.getErrorCode() == 0) {
                Log.i("定位成功", "");

                Log.i("定位类型: ", location.getLocationType() + "");
                Log.i("经    度    : ", location.getLongitude() + "");
                Log.i("纬    度    : ", location.getLatitude() + "");
                Log.i("精    度    : ", location.getAccuracy() + "米");
                Log.i("提供者    : ", location.getProvider() + "");

                // The provider is compared with the platform GPS provider name, ignoring case, to
                // decide whether to log speed, bearing and satellite count or the address fields.
                if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    // 以下信息只有提供者是GPS时才能获取
                    Log.i("速    度    : ", location.getSpeed() + "米/秒");
                    Log.i("角    度    : ", location.getBearing() + "");
                    // 获取当前提供定位服务的卫星个数
                    Log.i("星    数    : ", location.getSatellites() + "");
                } else {
                    // 提供者是GPS时是没有以下信息的
                    Log.i("国    家    : ", location.getCountry() + "");
                    Log.i("省            : ", location.getProvince() + "");
                    Log.i("市            : ", location.getCity() + "");
                    Log.i("城市编码 : ", location.getCityCode() + "");
                    Log.i("区            : ", location.getDistrict() + "");
                    Log.i("区域 码   : ", location.getAdCode() + "");
                    Log.i("地    址    : ", location.getAddress() + "");
                    Log.i("兴趣点    : ", location.getPoiName() + "");
                }
            } else {
                //定位失败
                Log.i("定位失败", "");
                // Each failure line ends with a newline so that separate entries are easy to tell
                // apart in the log.
                Log.i("错误码:", location.getErrorCode() + "\n");
                Log.i("错误信息:", location.getErrorInfo() + "\n");
                Log.i("错误描述:", location.getLocationDetail() + "\n");
            }
        }
    }
}

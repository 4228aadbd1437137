/*
 * Stand-in for the location SDK's AMapLocationClient: startLocation reads the device's last known
 * location (gps, then network) from LocationManager and hands it to the listener on the main
 * looper; with no fix the listener gets error code 12.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Each startLocation posts one result on the main looper: the last known gps location, else the
 * network one, or error 12. The option is ignored, unlike the SDK client, which locates itself
 * repeatedly.
 */
public class AMapLocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        final AMapLocation location = read();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    /** 停止定位：尚未送出的结果不再送出。 */
    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation read() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // 没有定位权限：与没有定位结果一样处理
        }
        if (fix == null) {
            return new AMapLocation(12, "定位失败：设备没有可用的位置，请开启GPS或网络定位");
        }
        return new AMapLocation(fix);
    }
}

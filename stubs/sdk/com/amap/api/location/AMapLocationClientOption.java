/*
 * Stand-in for the location SDK's AMapLocationClientOption: keeps the settings the app makes.
 * The stand-in client reads the device's last known location whatever they say.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean needAddress = true;
    private long interval = 2000;

    public void setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
    }

    public void setNeedAddress(boolean need) {
        needAddress = need;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}

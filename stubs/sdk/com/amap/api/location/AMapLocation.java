/*
 * Stand-in for the location SDK's AMapLocation: an android Location plus an error code (0 = fix)
 * and the place names, read from the Location's extras ("citycode", "city", "address", ...; ""
 * when absent).
 */
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    private final int errorCode;
    private final String errorInfo;

    /** A fix from the device. */
    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
        errorInfo = "success";
    }

    /** No fix. */
    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLocationDetail() {
        return errorCode == 0 ? "" : errorInfo;
    }

    /** 1 = GPS fix, 6 = network fix, 0 = none. */
    public int getLocationType() {
        if (errorCode != 0) {
            return 0;
        }
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 6;
    }

    public int getSatellites() {
        return getExtras() == null ? 0 : getExtras().getInt("satellites");
    }

    public String getCityCode() {
        return extra("citycode");
    }

    public String getCity() {
        return extra("city");
    }

    public String getAddress() {
        return extra("address");
    }

    public String getCountry() {
        return extra("country");
    }

    public String getProvince() {
        return extra("province");
    }

    public String getDistrict() {
        return extra("district");
    }

    public String getAdCode() {
        return extra("adcode");
    }

    public String getPoiName() {
        return extra("poiname");
    }

    private String extra(String key) {
        String value = getExtras() == null ? null : getExtras().getString(key);
        return value == null ? "" : value;
    }
}

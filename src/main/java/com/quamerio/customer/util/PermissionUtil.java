/*
 * Checks location availability: whether any location provider is switched on, and the app-op mode
 * of a given operation for this app's uid and package.
 */
package com.quamerio.customer.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Process;

/**
 * 定位权限检查
 */
public class PermissionUtil {

    /**
     * GPS 或网络定位是否打开
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only provider switches, not runtime permission.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 查询应用的权限操作状态, 返回 AppOpsManager.MODE_* (MODE_IGNORED = 1 表示被拒绝)
     *
     * @param op       操作编号(按名称 opString 查询)
     * @param opString 如 AppOpsManager.OPSTR_FINE_LOCATION
     */
    public static int checkOp(Context context, int op, String opString) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing SecurityException when the uid and
        // package do not match.
        return manager.checkOpNoThrow(opString, Process.myUid(), context.getPackageName());
    }
}

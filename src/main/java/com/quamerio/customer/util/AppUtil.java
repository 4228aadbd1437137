/*
 * Reads the OS version and device model from Build, for request fields such as those sent by
 * quickLogin.
 */
package com.quamerio.customer.util;

import android.os.Build;

/**
 * 手机系统信息
 */
public class AppUtil {

    /** 系统版本, 如 8.1.0 */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** 手机型号 */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}

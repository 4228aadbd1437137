/*
 * Opens system settings for location. openLocationSettings goes straight to the location source
 * page. showPermissionDialog asks first and then opens this app's details page.
 */
package com.quamerio.customer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 打开定位相关的系统设置
 */
public class LocationSettingUtil {

    public static void openLocationSettings(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * 提示定位权限被关闭, 确定后打开本应用的设置页
     */
    public static void showPermissionDialog(final Context context) {
        // Builds and shows the dialog on the calling thread, so call it from the main thread with
        // an Activity context.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("定位权限已关闭,请在设置中允许本应用使用定位。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI points the details page at this app.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

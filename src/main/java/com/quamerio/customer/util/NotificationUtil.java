/*
 * Posts a notification that opens the given intent. On Android O and later it first ensures the
 * channel exists. Each post uses the current time as both the notification id and the
 * PendingIntent request code, so notifications stack instead of replacing each other and each
 * keeps its own extras.
 */
package com.quamerio.customer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 通知栏消息
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "message";

    /**
     * 显示通知, 点击打开 intent
     *
     * @param title   标题
     * @param ticker  提示文字
     * @param content 内容
     */
    public static void showNotification(Context context, Intent intent, String title, String ticker, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so calling
            // this every time is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Changes the caller's Intent object in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The cast keeps only the low 32 bits of the time, which may be negative; that is still a
        // valid id.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses the app's launcher icon as the small icon; auto-cancel removes the notification
        // when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}

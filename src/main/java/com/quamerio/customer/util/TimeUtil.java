/*
 * Turns yyyy-MM-dd HH:mm:ss strings into epoch milliseconds in the device's default time zone and
 * splits time spans into {days, hours, minutes, seconds}. parseTime's 0 result doubles as the
 * failure marker, which each span method checks before subtracting, and split clamps negative
 * spans to zero.
 */
package com.quamerio.customer.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 时间工具类, 时间格式均为 yyyy-MM-dd HH:mm:ss
 */
public class TimeUtil {

    /**
     * 时间字符串转毫秒, 解析不了返回 0
     */
    public static long parseTime(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            // An input that parses exactly to the epoch also yields 0, so the callers treat it as
            // unparsable.
            return 0;
        }
    }

    /**
     * start 到 end 的时长 {天, 时, 分, 秒}; 已过期或时间无法解析时全为 0
     */
    public static long[] getCountdown(String start, String end) {
        long from = parseTime(start);
        long to = parseTime(end);
        if (from == 0 || to == 0) {
            return split(0);
        }
        return split(to - from);
    }

    /**
     * start 到现在的时长 {天, 时, 分, 秒}
     */
    public static long[] getTimeDiff(String start) {
        long from = parseTime(start);
        if (from == 0) {
            return split(0);
        }
        return split(System.currentTimeMillis() - from);
    }

    /**
     * 给定时间与手机当前时间之差(毫秒)
     */
    public static long getMillisUntil(String time) {
        long t = parseTime(time);
        if (t == 0) {
            return 0;
        }
        // Positive while the time is still ahead, negative once it has passed.
        return t - System.currentTimeMillis();
    }

    /**
     * 手机号中间四位用 * 代替
     */
    public static String maskPhone(String phone) {
        if (phone == null) {
            return "";
        }
        if (phone.length() != 11) {
            return phone;
        }
        // Only 11-character strings are masked: ABCDEFGHIJK becomes ABC****HIJK.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * 时长 {天, 时, 分, ...} 加上 extraMinutes 分钟, 写成 "x天x小时x分"; 分钟满 60 进到小时, 小时满 24 进到天
     */
    public static String formatMinutes(long[] time, long extraMinutes) {
        // Seconds are ignored; {1, 2, 30, x} plus 45 gives 1635 minutes, printed as 1天3小时15分.
        long minutes = (time[0] * 24 + time[1]) * 60 + time[2] + extraMinutes;
        return minutes / 1440 + "天" + minutes / 60 % 24 + "小时" + minutes % 60 + "分";
    }

    private static long[] split(long millis) {
        if (millis < 0) {
            millis = 0;
        }
        // Example: 90061000 ms splits into {1, 1, 1, 1}.
        return new long[]{millis / 86400000, millis % 86400000 / 3600000, millis % 3600000 / 60000, millis % 60000 / 1000};
    }
}

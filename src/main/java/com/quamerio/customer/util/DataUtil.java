/*
 * Static converters: JSON arrays to lists of objects, signed bytes to unsigned ints and a 32-bit
 * unsigned value, doubles to fixed-decimal strings, and a remaining time to a seven-byte command.
 */
package com.quamerio.customer.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * 数据转换工具类
 */
public class DataUtil {

    /**
     * JSONArray 转为可修改的 JSONObject 列表, 跳过不是对象的元素, null 得到空列表
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for non-object elements, so they are skipped and the
                // list can be shorter than the array.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    list.add(object);
                }
            }
        }
        return list;
    }

    /**
     * 每个字节按无符号转为 int (0~255)
     */
    public static int[] bytesToInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = toUnsigned(bytes[i]);
        }
        return ints;
    }

    public static int toUnsigned(byte b) {
        // Masks off sign extension: byte -1 (0xFF) becomes 255.
        return b & 0xFF;
    }

    /**
     * 四个字节组成无符号 32 位整数, b0 为最高位字节
     */
    public static long bytesToUnsignedLong(byte b0, byte b1, byte b2, byte b3) {
        // b0 is widened to long before the shift so that 0xFF << 24 is not negative; bytes 0x80,
        // 0, 0, 1 give 2147483649.
        return ((long) toUnsigned(b0) << 24) | (toUnsigned(b1) << 16) | (toUnsigned(b2) << 8) | toUnsigned(b3);
    }

    /**
     * 保留 decimals 位小数, 四舍五入, 小数点总是 "."
     */
    public static String formatNumber(double value, int decimals) {
        // 霍尔比例未取到时除以 0 会得到 NaN/Infinity, 按 0 显示
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0;
        }
        // BigDecimal.valueOf goes through Double.toString, so 1.005 with 2 decimals gives "1.01";
        // toPlainString avoids exponent notation.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 下发剩余时间的指令: [0]=4, [2..3]=天(高位在前), [4]=时, [5]=分, [6]=秒, 与 BleDataParser.parseRunTime 读取的格式一致
     */
    public static byte[] timeToBytes(long days, long hours, long minutes, long seconds) {
        // Only the low 16 bits of days and the low 8 bits of each other value are kept: 300 days
        // become 0x01, 0x2C.
        return new byte[]{0x04, 0x00, (byte) (days >> 8), (byte) days, (byte) hours, (byte) minutes, (byte) seconds};
    }
}

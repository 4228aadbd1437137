package com.quamerio.customer.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具类, 返回的 Toast 由调用方 show()
 */
public class ToastUtil {

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}

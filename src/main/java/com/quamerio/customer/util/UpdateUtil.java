/*
 * Holds no state: the constructor accepts a Context and keeps nothing.
 */
package com.quamerio.customer.util;

import android.content.Context;

/**
 * 版本更新(目前只创建, 没有检查更新的调用)
 */
public class UpdateUtil {

    public UpdateUtil(Context context) {
    }
}

/*
 * Single-method callback that passes back a clicked child View.
 */
package com.quamerio.customer.callback;

import android.view.View;

/**
 * 子控件点击时的回调
 */
public interface NestClickCallBack {
         void onClick(View view);
}

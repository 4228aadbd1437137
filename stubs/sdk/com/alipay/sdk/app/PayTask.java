/*
 * Stand-in for the payment SDK's PayTask. There is no payment app here: pay() answers with
 * PayTask.result, which says "user cancelled" (unpaid) unless a test sets it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** 支付结果；默认为用户取消（未支付）。测试可以改写它。 */
    public static volatile String result = "resultStatus={6001};memo={用户取消};result={}";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return result;
    }
}

/*
 * Callback run after a quick login attempt, passing whether it succeeded.
 */
package com.quamerio.customer.callback;

/**
 * 登录的回调
 */

public interface QuickLoadCallBack {
         void doSomeThing(Boolean isLogin);
}

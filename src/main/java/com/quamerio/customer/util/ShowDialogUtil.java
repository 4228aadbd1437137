/*
 * Adds a third progress slot built on DialogUtil's helpers. Its show and dismiss touch only its
 * own field, so DialogUtil's progress dialogs can be replaced without closing it. Its alerts go
 * straight to DialogUtil.showAlert, both with confirm and cancel buttons.
 */
package com.quamerio.customer.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 另一套对话框, 进度框与 DialogUtil 的互不影响(上锁/解锁时用)
 */
public class ShowDialogUtil {

    /**
     * Holds at most one dialog; NetUtil also clears it when a request fails.
     */
    private static ProgressDialog progress;

    /**
     * Extends DialogUtil's interface, so instances can be passed to DialogUtil.showAlert
     * unchanged.
     */
    public interface NoticeCallBack extends DialogUtil.NoticeCallBack {
    }

    public static void showCancelableProgress(final Context context, final String msg, final boolean cancelable) {
        DialogUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                DialogUtil.dismiss(progress);
                // Becomes null when the context cannot show a dialog.
                progress = DialogUtil.newProgress(context, msg, cancelable);
            }
        });
    }

    public static void dismissProgress() {
        DialogUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                DialogUtil.dismiss(progress);
                progress = null;
            }
        });
    }

    public static void showConfirmCancel(String msg, Context context, NoticeCallBack callBack) {
        DialogUtil.showAlert(context, null, msg, "确定", "取消", callBack);
    }

    public static void showNoticeDialog(String msg, Context context, NoticeCallBack callBack) {
        // Same as showConfirmCancel but with the title "提示".
        DialogUtil.showAlert(context, "提示", msg, "确定", "取消", callBack);
    }
}

/*
 * Shows a progress dialog on the main thread and schedules its dismissal after the given number of
 * milliseconds.
 */
package com.quamerio.customer.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 显示一段时间后自动关闭的进度框
 */
public class AutoDialogUtil {

    public static void showTimedDialog(final Context context, final String msg, final boolean cancelable, final long duration) {
        DialogUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // The dialog is null when the context cannot show one; DialogUtil.dismiss ignores
                // null, so the delayed step stays harmless.
                final ProgressDialog dialog = DialogUtil.newProgress(context, msg, cancelable);
                // The countdown starts after the dialog is shown, and it is not tracked in
                // DialogUtil's slots, so dismissProgress does not close it.
                DialogUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.dismiss(dialog);
                    }
                }, duration);
            }
        });
    }
}

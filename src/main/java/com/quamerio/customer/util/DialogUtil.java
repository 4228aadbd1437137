/*
 * Static dialog helpers. Two independent progress slots, progress and progressDialog, each hold at
 * most one dialog: showing in a slot first dismisses its previous dialog, and the slot's dismiss
 * method clears it. All UI work goes through runOnMain. newProgress, dismiss and showAlert catch
 * runtime exceptions from windows that are gone. The package-level helpers are also used by
 * AutoDialogUtil and ShowDialogUtil, and NetUtil calls both dismiss methods when a request fails.
 */
package com.quamerio.customer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 对话框工具类。所有方法都可在子线程调用(切到主线程执行),
 * context 为空或页面正在关闭时不显示
 */
public class DialogUtil {

    // showProgress / showCancelableProgress 的进度框
    private static ProgressDialog progress;
    // showProgressDialog 的进度框
    private static ProgressDialog progressDialog;

    /**
     * confirm runs for the positive button and cancel for the negative one; single-button dialogs
     * never call cancel.
     */
    public interface NoticeCallBack {
        void confirm();

        void cancel();
    }

    public static void showProgress(Context context, String msg) {
        showCancelableProgress(context, msg, true);
    }

    public static void showCancelableProgress(final Context context, final String msg, final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The slot may end up null when the new dialog cannot be shown.
                dismiss(progress);
                progress = newProgress(context, msg, cancelable);
            }
        });
    }

    public static void dismissProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss(progress);
                // Cleared so that a later dismiss does nothing.
                progress = null;
            }
        });
    }

    public static void showProgressDialog(final Context context, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss(progressDialog);
                progressDialog = newProgress(context, msg, true);
            }
        });
    }

    public static void dismissProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss(progressDialog);
                progressDialog = null;
            }
        });
    }

    /** 只有确定按钮 */
    public static void showConfirm(String msg, Context context, NoticeCallBack callBack) {
        // Has no negative button, so callBack.cancel is never invoked.
        showAlert(context, null, msg, "确定", null, callBack);
    }

    /** 确定 / 取消 */
    public static void showConfirmCancel(String msg, Context context, NoticeCallBack callBack) {
        showAlert(context, null, msg, "确定", "取消", callBack);
    }

    /** 带标题, 只有确定按钮 */
    public static void showTitledConfirm(String title, String msg, Context context, NoticeCallBack callBack) {
        showAlert(context, title, msg, "确定", null, callBack);
    }

    /** 操作失败提示: 查看还车区域 / 取消 */
    public static void showFailure(String msg, Context context, NoticeCallBack callBack) {
        showAlert(context, "操作失败", msg, "查看还车区域", "取消", callBack);
    }

    static void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once, so the dialog exists when the call returns;
        // from other threads it is posted and shows later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        // The Handler is not kept, so callers cannot cancel the delayed runnable.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    static boolean canShow(Context context) {
        // A non-Activity context passes this check; a show that then fails is caught by the
        // callers' try blocks.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** 新建并显示一个进度框, 显示不了时返回 null */
    static ProgressDialog newProgress(Context context, String msg, boolean cancelable) {
        if (!canShow(context)) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        // Outside taps never close it, even when cancelable; the back key still can when
        // cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (RuntimeException e) {// 页面已关闭时 BadTokenException
            Log.w("DialogUtil", e);
            return null;
        }
        return dialog;
    }

    static void dismiss(Dialog dialog) {
        // Checking isShowing avoids dismissing a dialog that is already closed.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {// 所在页面已销毁
                Log.w("DialogUtil", e);
            }
        }
    }

    /** 提示框, negative 为空时只有一个按钮; 不能按返回键关闭, 保证总有一个回调执行 */
    static void showAlert(final Context context, final String title, final String msg, final String positive,
                          final String negative, final NoticeCallBack callBack) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!canShow(context)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(msg);
                // Not cancelable also means outside taps do not close it.
                builder.setCancelable(false);
                builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Button callbacks run on the main thread.
                        callBack.confirm();
                    }
                });
                // A null negative label leaves a single button.
                if (negative != null) {
                    builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callBack.cancel();
                        }
                    });
                }
                try {
                    builder.show();
                } catch (RuntimeException e) {
                    Log.w("DialogUtil", e);
                }
            }
        });
    }
}

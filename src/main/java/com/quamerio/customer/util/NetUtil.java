/*
 * Wraps xUtils POST requests. postRequest can rewrite the host from a system property, sends the
 * request and passes the response body to the callback on success. On error it closes all shared
 * progress dialogs and shows a toast, and the callback is not invoked. isNetworkAvailable is a
 * separate check of the active connection.
 */
package com.quamerio.customer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求工具类
 */
public class NetUtil {

    /**
     * 请求结果回调, 在主线程执行
     */
    public interface CallBack {
        void onResponse(String response);
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity service or no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * POST 请求。设置了系统属性 quamerio.server 时(如 http://127.0.0.1:8080), 用它替换请求地址的协议和主机
     */
    public static void postRequest(final Context context, RequestParams params, final CallBack callBack) {
        String server = System.getProperty("quamerio.server");
        if (!TextUtils.isEmpty(server)) {
            // The regex replaces the scheme, the "://" and the host (with any port) up to the
            // first following slash; the path and query are kept.
            params.setUri(params.getUri().replaceFirst("^[A-Za-z]+://[^/]+", server));
        }
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callBack.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("NetUtil", "请求失败", ex);
                // 调用方只在 onResponse 里关闭进度框, 失败时在这里关闭
                DialogUtil.dismissProgress();
                DialogUtil.dismissProgressDialog();
                ShowDialogUtil.dismissProgress();
                ToastUtil.makeText(context, "网络连接失败,请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}

/*
 * Base for the app's activities. onCreate takes the shared preferences from the application object
 * and opens one editor, which quickLogin later uses to read and rewrite the saved membername and
 * token. Subclasses call initToolbar after setContentView and send POST requests through doHttp.
 * The static flags isLoad, isRent and payClick are shared by every subclass, so one page's login
 * result or payment lock is seen by all pages. baseTimer and payTimer clear their flags on the
 * main thread sixty seconds after they are called.
 */
package com.quamerio.customer.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.AppUtil;
import com.quamerio.customer.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 所有页面的基类: 偏好设置、标题栏、网络请求和自动登录
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * sp and editor stay null until onCreate runs, so helpers that use them (quickLogin) must not
     * be called before super.onCreate.
     */
    protected SharedPreferences sp;
    protected SharedPreferences.Editor editor;
    protected long readtime;
    /**
     * Set by initToolbar and null until it is called.
     */
    protected Toolbar toolbar;
    // 是否已登录
    protected static boolean isLoad;
    // 是否正在租车
    protected static boolean isRent;
    // 刚支付过保证金, 一分钟内不能再支付
    protected static boolean payClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = MyApplication.getApp().getSp();
        // One editor is reused for every write in this activity; changes are only persisted when
        // apply is called.
        editor = sp.edit();
    }

    /**
     * 标题栏: 显示标题, 左上角返回键关闭页面
     */
    protected void initToolbar(boolean isMain, String leftString, String titleString) {
        // Must run after setContentView: before the layout is set, findViewById finds no toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(titleString);
        // When isMain is false, only the title is set and no back arrow is shown.
        if (isMain) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected void doHttp(RequestParams params, NetUtil.CallBack callBack) {
        // Passes this activity as the context, so NetUtil's failure toast is shown against it.
        NetUtil.postRequest(this, params, callBack);
    }

    /**
     * 用保存的 membername 和 token 重新登录(会话过期 50001 时调用), 结果只回调一次
     */
    protected void quickLogin(final QuickLoadCallBack callBack) {
        String membername = sp.getString("membername", "");
        String token = sp.getString("token", "");
        // With either value missing, no request is sent: isLoad becomes false and the callback
        // gets false at once.
        if (TextUtils.isEmpty(membername) || TextUtils.isEmpty(token)) {
            isLoad = false;
            callBack.doSomeThing(false);
            return;
        }
        // 与短信登录一样上传个推 cid, 取不到时传 "wu"
        String cid = PushManager.getInstance().getClientid(this);
        if (cid == null) {
            cid = "wu";
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/quickLogin.json");
        params.addBodyParameter("membername", membername);
        params.addBodyParameter("token", token);
        params.addBodyParameter("getuicid", cid);
        params.addBodyParameter("system", "2");
        params.addBodyParameter("systemversion", AppUtil.getSystemVersion());
        params.addBodyParameter("systemmodel", AppUtil.getSystemModel());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("快速登录", response);
                // success stays false unless status is "1" and result.member exists; unparsable
                // JSON also ends as false.
                boolean success = false;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject result = jsonObject.optJSONObject("result");
                    JSONObject member = result == null ? null : result.optJSONObject("member");
                    if ("1".equals(jsonObject.optString("status")) && member != null) {
                        // Stores the returned membername and token so the next quickLogin sends
                        // the latest values.
                        editor.putString("membername", member.optString("membername"));
                        editor.putString("token", member.optString("token"));
                        editor.apply();
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // isLoad is updated before the callback, so the callback already sees the new
                // login state.
                isLoad = success;
                callBack.doSomeThing(success);
            }
        });
    }

    /**
     * 未登录: 打开登录页
     */
    protected void showLoad() {
        isLoad = false;
        // Skips the start when already on the login page, so the page is not stacked on itself.
        if (!(this instanceof LoginActivity)) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * 一分钟后允许再次发送短信验证码
     */
    protected void baseTimer() {
        // The runnable is posted to the main looper whatever thread calls this, and finishing the
        // activity does not cancel it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This only clears the flag; setting it to true is left to the caller.
                MyApplication.isMinute = false;
            }
        }, 60000);
    }

    /**
     * 一分钟后允许再次支付
     */
    protected void payTimer() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is static, so the lock is cleared for every page, not just the one that
                // started the timer.
                payClick = false;
            }
        }, 60000);
    }

    /**
     * GPS 或网络定位是否打开
     */
    public boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only checks that a provider is switched on; location permission is not checked here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}

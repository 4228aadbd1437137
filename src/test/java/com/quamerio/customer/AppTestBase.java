package com.quamerio.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quamerio.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/** 测试公共部分: 替身服务器、设备位置、主线程轮询。 */
public abstract class AppTestBase {
    public static final double LAT = 30.2741, LNG = 120.1551;
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("quamerio.server", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        setLocation(app, LAT, LNG);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** 设备的最近位置, 带城市信息 (定位替身从 extras 读取)。 */
    public static void setLocation(Context context, double lat, double lng) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putString("citycode", "0571");
        extras.putString("city", "杭州市");
        extras.putString("address", "城东路1号");
        location.setExtras(extras);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** 以服务器签发的 token 登录: 应用自己的 quickLogin 用它建立会话。 */
    protected void loginAs(String phone) {
        prefs().edit().putString("membername", phone).putString("token", server.memberToken(phone)).apply();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("newzupig", Context.MODE_PRIVATE);
    }

    /** 运行主线程, 直到条件成立 (网络回调在后台线程完成后投递到主线程)。 */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** 运行主线程一段时间, 让已发出的请求完成。 */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        return controller.get();
    }

    public static void waitText(final Activity activity, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View view = activity.findViewById(id);
                return view instanceof TextView && text.equals(((TextView) view).getText().toString());
            }
        });
    }

    public static void waitToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}

/*
 * Shared base for Robolectric app tests. Before each test it starts a StubServer with port 0,
 * records its address in the quamerio.server system property, grants location and camera
 * permissions and plants a last-known GPS fix; after each test it stops the server. Static helpers
 * pump the main looper until a condition holds, launch activities, follow the Intents they start
 * and drive menus and dialogs. post and rentOverHttp call the server directly with a session
 * cookie kept per test instance.
 */
package com.quamerio.customer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quamerio.customer.ble.BleService;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** 测试公共部分: 替身服务器、设备位置、主线程轮询。 */
public abstract class AppTestBase {
    /**
     * Used both for the device location and as the start point sent by rentOverHttp.
     */
    public static final double LAT = 30.2741, LNG = 120.1551;
    protected StubServer server;
    protected Application app;
    /**
     * Set from the last Set-Cookie reply; JUnit creates a new instance per test method, so the
     * session never carries over between tests.
     */
    private String cookie;

    @Before
    public void startServer() {
        // The actual port is read back with port() for the property and for every URL built here.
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
        // Extras carry city details that a Location has no field for.
        extras.putString("citycode", "0571");
        extras.putString("city", "杭州市");
        extras.putString("address", "城东路1号");
        location.setExtras(extras);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** 以服务器签发的 token 登录: 应用自己的 quickLogin 用它建立会话。 */
    protected void loginAs(String phone) {
        // apply updates the in-memory preferences at once, so an activity launched right after
        // sees both values.
        prefs().edit().putString("membername", phone).putString("token", server.memberToken(phone)).apply();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("newzupig", Context.MODE_PRIVATE);
    }

    /** 运行主线程, 直到条件成立 (网络回调在后台线程完成后投递到主线程)。 */
    public static void waitFor(Callable<Boolean> condition) {
        // Wall-clock timeout of 10 seconds; each round runs queued main-looper tasks, checks the
        // condition, then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, an Error rather than an Exception, so it passes
                    // the catch below unchanged.
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition and interrupts during sleep become AssertionError, so
            // callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** 运行主线程一段时间, 让已发出的请求完成。 */
    public static void settle(long millis) {
        // Always runs the full duration, unlike waitFor; an interrupt ends it early.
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

    /**
     * Static, so it is shared by every test in the same JVM.
     */
    private static NetworkInfo net;

    /** 断开 (false) 或恢复 (true) 设备网络。 */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline saves the current info and going online puts the saved value back, so
        // calls must alternate false then true.
        net = on ? net : cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(on ? net : null);
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        // setup runs create, start and resume and makes the activity visible, so its views exist
        // when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        return controller.get();
    }

    public static void waitText(final Activity activity, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View view = activity.findViewById(id);
                // Returns false instead of throwing while the view is missing or not a TextView,
                // so polling continues.
                return view instanceof TextView && text.equals(((TextView) view).getText().toString());
            }
        });
    }

    public static void waitToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checks only the most recent toast; a matching toast followed by another one is
                // not seen.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    // ------------------------------------------------------------ 多个测试类共用: 首页、菜单、启动的页面、对话框

    /** 打开首页, 等主按钮显示 button (按会员状态)。 */
    public static MainActivity homeShows(String button) {
        MainActivity home = launch(MainActivity.class);
        waitText(home, R.id.btn_scan_list, button);
        return home;
    }

    /** 以该手机号登录后打开首页, 等会员信息到达 (侧滑菜单建好时已登录)。 */
    protected MainActivity loggedInHome(String phone) {
        loginAs(phone);
        final MainActivity home = launch(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView rv = (RecyclerView) home.findViewById(R.id.rv_user_tools);
                // The wait ends when the menu adapter reports exactly 8 items.
                return rv.getAdapter() != null && rv.getAdapter().getItemCount() == 8;
            }
        });
        return home;
    }

    /** 点侧滑菜单的第 position 项 (先排好列表, 让每一项都有视图)。 */
    public static void tapMenu(MainActivity home, int position) {
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.rv_user_tools);
        // A RecyclerView that has not been laid out has no child views; a 600x2000 pass creates
        // holders so the lookup below finds the item.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** 打开侧滑菜单, 点第 position 项, 建起它打开的页面。 */
    public static <T extends Activity> T drawer(MainActivity home, int position, Class<T> cls) {
        home.findViewById(R.id.ib_user).performClick();
        tapMenu(home, position);
        return follow(home, cls);
    }

    /** 首页右下角的客服菜单, 点其中一项。 */
    public static void sheet(MainActivity home, int item) {
        home.findViewById(R.id.img_customer).performClick();
        // The latest dialog shown is taken to be the sheet; item is a view id inside it.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** from 刚启动的页面必须是 cls: 按它的 Intent 建起来。 */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the Intent; if nothing was started it is null and
        // getComponent throws.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from that Intent so the new page sees the same extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** 取出 from 下一个启动的 cls 页面的 intent (跳过之前启动的其他页面)。 */
    public static Intent nextStarted(Activity from, Class<?> cls) {
        Intent intent;
        do {
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        assertTrue("not started: " + cls.getSimpleName(), intent != null);
        return intent;
    }

    /** 取出下一个启动的该类页面的 intent (跳过之前启动的其他页面), 建起这个页面。 */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Earlier Intents for other classes are discarded by nextStarted.
        return Robolectric.buildActivity(cls, nextStarted(from, cls)).setup().get();
    }

    /** 等 activity 启动下一个页面, 返回那个 Intent。 */
    public static Intent waitStarted(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the Intent queued, so it is taken with get once the wait ends.
                return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    public static String text(Activity activity, int id) {
        // Throws if the view is absent or not a TextView, unlike waitText, which keeps polling.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String url(Activity activity, int id) {
        // Reads the last URL Robolectric recorded for the WebView.
        return Shadows.shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    /** 最近的提示框内容必须是 message: 点确定。 */
    public static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** 正在显示的、内容为 message 的提示框, 没有则为 null。 */
    public static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** 等内容为 message 的提示框出现, 点它的 which 键。 */
    public static void clickDialog(final String message, int which) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog(message) != null;
            }
        });
        // The dialog is looked up again after the wait; the idle afterwards runs what the click
        // posted to the main thread.
        dialog(message).getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** 读对象 (或其类的静态) 字段, 不论可见性。 */
    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses; for a
        // static field, get ignores target.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** 应用绑定 BleService 时拿到这个服务。 */
    public static BleService bindBle(Context context) {
        BleService ble = Robolectric.setupService(BleService.class);
        // The binder from onBind(null) is registered for Intents naming BleService, so when the
        // app binds it receives this same instance.
        Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, BleService.class), new ComponentName(context, BleService.class), ble.onBind(null));
        return ble;
    }

    // ------------------------------------------------------------ 绕过界面, 以会员会话直接调用替身服务器

    /** 租车属于另一条流程: 以会员 token 在替身服务器上开一个会话 (一次测试只开一次), 直接调用 rentBike。 */
    protected void rentOverHttp(String phone, String bikeid) throws Exception {
        // Logs in only while no cookie is held; the login reply's Set-Cookie becomes the session
        // for the calls that follow.
        if (cookie == null) {
            post("member/quickLogin.json", "membername=" + phone + "&token=" + server.memberToken(phone));
        }
        JSONObject rent = post("rent/rentBike.json", "bikeid=" + bikeid + "&startlat=" + LAT + "&startlng=" + LNG);
        // Fails with the whole reply as the message unless status is the string 1.
        assertEquals(rent.toString(), "1", rent.optString("status"));
    }

    /** 带会话 cookie 的表单 POST (path 在 /android/appmember/ 之下), 记下服务器发的 cookie, 返回回复。 */
    protected JSONObject post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/android/appmember/" + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        // With doOutput set the request goes out as POST; the form is written as UTF-8 and must
        // already be URL-encoded.
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // Keeps only the name=value part before the first semicolon, dropping attributes such as
        // Path; when there are several Set-Cookie headers, getHeaderField returns the last.
        String set = conn.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        // getInputStream throws for HTTP error statuses, so a failing call ends the test here.
        InputStream in = conn.getInputStream();
        // The \A delimiter matches only at the start of input, so next returns the whole body as
        // one token; an empty body makes it throw.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // A body that is not a JSON object throws JSONException.
        return new JSONObject(body);
    }
}

/*
 * Drives the home screen `MainActivity` against the test server. The main button and banner track
 * the member's state as the server changes it, and each `pause().resume()` makes the screen fetch
 * that state again. Long-rent reminder dialogs are checked against end times placed relative to
 * the current clock. Nearby idle bikes appear as titled map markers whose icon depends on battery
 * level. Tapping a marker fills an info card that opens `RentCarActivity`. `waitBikes` and `icon`
 * read the map objects through reflection on private fields.
 */
package com.quamerio.customer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.RentCarActivity;
import com.quamerio.customer.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** 首页: 启动器打开 MainActivity, 主按钮按会员状态变化; 附近车辆与单车信息卡。 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
    static final String PHONE = "13800000001";

    @Test
    public void launcherOpensLoggedOut() {
        homeShows("请登录");
    }

    /** 首页关闭时方向传感器停止。 */
    @Test
    public void compassStopsWhenHomeCloses() throws Exception {
        // An orientation sensor must exist or the compass helper would have nothing to register
        // on.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Shadows.shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // `mSensorHelper` is private and is itself the listener passed to the sensor manager.
        SensorEventListener compass = (SensorEventListener) field(controller.get(), "mSensorHelper");
        assertTrue(Shadows.shadowOf(sm).hasListener(compass));
        controller.pause().stop().destroy();
        assertFalse(Shadows.shadowOf(sm).hasListener(compass));
    }

    /** 未认证 → 请认证 + 提示; 认证无押金 → 充押金; 有押金 → 扫码租车; 租车中 → 车辆控制 + 还车区域。 */
    @Test
    public void mainButtonFollowsMemberState() throws Exception {
        // One member, moved through each state on the server, with the screen re-read after every
        // change.
        loginAs(PHONE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        TextView banner = (TextView) home.findViewById(R.id.tv_unlogin_notice);
        waitText(home, R.id.btn_scan_list, "请认证");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("请先完成实名认证，再租车！", banner.getText().toString());

        server.approveVerify(PHONE);
        // The screen reloads member data on resume, so pausing and resuming picks up the server
        // change.
        controller.pause().resume();
        waitText(home, R.id.btn_scan_list, "充押金");
        server.setDeposit(PHONE, 199);
        controller.pause().resume();
        waitText(home, R.id.btn_scan_list, "扫码租车");
        assertNotEquals(View.VISIBLE, banner.getVisibility());

        rentOverHttp(PHONE, "1");
        controller.pause().resume();
        waitText(home, R.id.btn_scan_list, "车辆控制");
        final AMap map = ((MapView) home.findViewById(R.id.map)).getMap();
        // After renting, the map draws two polygons; the banner text checked below follows the
        // same change.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((List<?>) field(map, "polygons")).size() == 2;
            }
        });
        assertEquals("租车后地图(红色覆盖)区域为还车区域", banner.getText().toString());
    }

    /** 租车中首页取租车信息: 长租将到期时提示剩余时间, 已到期时提示超时。 */
    @Test
    public void longRentRemindersFromRentInfo() {
        loginAs(PHONE);
        server.approveVerify(PHONE);
        server.setDeposit(PHONE, 199);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 7 230 000 ms is 2 h 0 min 30 s ahead, so the whole-minute reminder reads 2 h 0 min; the
        // extra 30 s keeps it from dropping to 1 h 59 min while the test runs.
        server.handOverLongrent(PHONE, "100234", format.format(new Date(System.currentTimeMillis() + 7230000)));
        launch(MainActivity.class);
        clickDialog("\t\t距离您长租结束还有2小时0分钟," + AppConfig.rentNotice, DialogInterface.BUTTON_POSITIVE);

        // An end time one minute in the past gives the overtime dialog instead.
        server.handOverLongrent(PHONE, "100235", format.format(new Date(System.currentTimeMillis() - 60000)));
        launch(MainActivity.class);
        // The stored notice contains literal backslash-n and backslash-t, which the dialog shows
        // as a real newline and tab.
        clickDialog(AppConfig.overtimeNotice.replace("\\n", "\n").replace("\\t", "\t"), DialogInterface.BUTTON_POSITIVE);
    }

    /** 定位后每辆附近的空闲车一个标记 (100300 太远), 图标按电量选: <40, 40-69, 70-99, 100。 */
    @Test
    public void idleBikesNearMeWithBatteryIcons() throws Exception {
        // No login is needed; bikes are listed from the location alone.
        MainActivity home = launch(MainActivity.class);
        Map<String, Marker> bikes = waitBikes(home);
        Map<String, Integer> icons = new HashMap<>();
        icons.put("100234", R.mipmap.img_battary_car3);
        icons.put("100235", R.mipmap.img_battary_car2);
        icons.put("100236", R.mipmap.img_battary_car1);
        icons.put("100237", R.mipmap.img_battary_car4);
        // Exactly these four bikes; a fifth, more distant one must not get a marker.
        assertEquals(icons.keySet(), bikes.keySet());
        for (String code : icons.keySet()) {
            assertEquals(code, (int) icons.get(code), icon(bikes.get(code)));
        }
    }

    /** 点标记: 车号、电量、车费说明; info_go 带车号打开 RentCarActivity。 */
    @Test
    public void bikeCardLeadsToRentCar() throws Exception {
        // The member is verified and has paid a deposit, so the main button reads "扫码租车".
        loginAs(PHONE);
        server.approveVerify(PHONE);
        server.setDeposit(PHONE, 199);
        MainActivity home = homeShows("扫码租车");
        Marker marker = waitBikes(home).get("100236");
        ((MapView) home.findViewById(R.id.map)).getMap().clickMarker(marker);
        waitText(home, R.id.car_money, "车费说明: 3元/小时，不足1小时按1小时计");
        assertEquals(View.VISIBLE, home.findViewById(R.id.info_car_layout).getVisibility());
        assertEquals("100236", ((TextView) home.findViewById(R.id.car_number)).getText().toString());
        assertEquals("30%", ((TextView) home.findViewById(R.id.car_elc)).getText().toString());
        // The tapped marker switches to the selected variant of the lowest-battery icon, matching
        // 30% battery.
        assertEquals(R.mipmap.img_battary_pcar1, icon(marker));

        home.findViewById(R.id.info_go).performClick();
        // `info_go` only starts the next activity; the intent is read from the shadow rather than
        // launched.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(RentCarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100236", next.getStringExtra("licence_plate"));
    }

    /** 等地图上出现 4 个车辆标记 (有标题的标记; "我"的标记没有标题), 按车号返回。 */
    static Map<String, Marker> waitBikes(MainActivity home) {
        // Waits until the map holds four bike markers and returns them keyed by title, which is
        // the bike number.
        final AMap map = ((MapView) home.findViewById(R.id.map)).getMap();
        final Map<String, Marker> bikes = new HashMap<>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Emptied on each poll so markers seen on an earlier pass but since removed are
                // not counted.
                bikes.clear();
                for (Marker m : map.getMarkers()) {
                    if (m.getTitle() != null) {
                        bikes.put(m.getTitle(), m);
                    }
                }
                return bikes.size() == 4;
            }
        });
        return bikes;
    }

    /** 标记图标的资源 id (地图替身只保存不绘制)。 */
    static int icon(Marker marker) throws Exception {
        // The icon's resource id is read from private fields because the map only stores it.
        return (Integer) field(field(marker, "icon"), "resourceId");
    }
}

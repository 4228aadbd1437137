/*
 * Covers returning a rented bike. Each test starts from RentTest.rentBike, opens the vehicle
 * control screen and drives the LE scan and main looper clock by hand. Inside the zone, the return
 * finishes the control screen and opens the bill screen. The bill screen's amount is then checked
 * for a plain total and for one with a discount. Outside the zone, the test waits through a
 * connection timeout and returns anyway; that path opens the zone map, whose compass listener must
 * be removed when the map is destroyed.
 */
package com.quamerio.customer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.quamerio.customer.main.CarBleActivity;
import com.quamerio.customer.main.NewRecordFinishActivity;
import com.quamerio.customer.main.ShowLocatoinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 还车: 在还车区域内得到服务器算好的账单; 区域外提示并打开还车区域地图。 */
@RunWith(RobolectricTestRunner.class)
public class ReturnTest extends AppTestBase {

    @Test
    public void returnInsideZoneShowsBill() {
        CarBleActivity car = Robolectric.buildActivity(CarBleActivity.class, RentTest.rentBike(this)).setup().get();
        // Seeing the bike's address before the 15-second advance keeps the control screen from
        // reaching its connection timeout.
        RentTest.seeBike(RentTest.MAC);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        car.findViewById(R.id.btn_return_car).performClick();
        // The return first asks for confirmation. The positive button sends the return, and the
        // server's bill comes back as the next started screen.
        clickDialog("请确认车辆在还车区域后再进行还车操作!", DialogInterface.BUTTON_POSITIVE);
        Intent bill = waitStarted(car);
        assertEquals(NewRecordFinishActivity.class.getName(), bill.getComponent().getClassName());
        assertTrue(car.isFinishing());
        // 2 元/小时, 不足 1 小时按 1 小时
        NewRecordFinishActivity finish = Robolectric.buildActivity(NewRecordFinishActivity.class, bill).setup().get();
        waitText(finish, R.id.rf_car_money, "¥2.00");
        // Rebuilds the bill screen with explicit extras. A total of 3.3 and a discount of "1.1"
        // show ¥2.20, which matches 3.3 minus 1.1.
        finish = Robolectric.buildActivity(NewRecordFinishActivity.class,
                bill.putExtra("totalamount", 3.3).putExtra("discount", "1.1")).setup().get();
        assertEquals("¥2.20", text(finish, R.id.rf_car_money));
    }

    @Test
    public void returnOutsideZoneShowsZoneMap() throws Exception {
        Intent control = RentTest.rentBike(this);
        // The location is set before the control screen is built, so the return check uses this
        // point, which lies outside the zone.
        setLocation(app, 30.2900, 120.1700);
        CarBleActivity car = Robolectric.buildActivity(CarBleActivity.class, control).setup().get();
        // 15 秒没看到车: 只剩还车可用, 还车时重新扫描
        RentTest.scanCallbacks();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The negative button dismisses the timeout dialog. After that, return stays enabled and
        // lock is disabled.
        clickDialog("连接超时请再次尝试！", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(car.findViewById(R.id.btn_return_car).isEnabled());
        assertFalse(car.findViewById(R.id.btn_lock).isEnabled());
        car.findViewById(R.id.btn_return_car).performClick();
        clickDialog("请确认车辆在还车区域后再进行还车操作!", DialogInterface.BUTTON_POSITIVE);
        // The rescan started by the return must see the bike before the zone check runs and shows
        // its dialog.
        RentTest.seeBike(RentTest.MAC);
        clickDialog("当前车辆不在还车区域，请至指定区域内还车!", DialogInterface.BUTTON_POSITIVE);
        Intent map = waitStarted(car);
        assertEquals(ShowLocatoinActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(RentTest.BIKE, map.getStringExtra("licencePlate"));
        // Going to the zone map does not finish the control screen, so the member can come back to
        // it.
        assertFalse(car.isFinishing());
        // 离开地图页时停掉指南针
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no orientation sensor by default. One is added before the map is built
        // so the map can register its listener.
        Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<ShowLocatoinActivity> zone = Robolectric.buildActivity(ShowLocatoinActivity.class, map).setup();
        SensorEventListener compass = (SensorEventListener) field(zone.get(), "mSensorHelper");
        assertTrue(Shadows.shadowOf(sensors).hasListener(compass));
        zone.destroy();
        assertFalse(Shadows.shadowOf(sensors).hasListener(compass));
    }
}

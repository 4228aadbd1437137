/*
 * Drives the bike-control screen `CarBleActivity` through Robolectric's Bluetooth shadows. With a
 * connected bike, the test injects a serial GATT service and feeds notification packets by hand
 * through `report`. It checks each AT command the activity writes in reply and how `isLock` in
 * preferences follows the bike's lock reports. Without a connection, fake looper time is advanced
 * to cross the 15 s, 30 s and 5 s timers. This shows lock, unlock and return switching to server
 * calls gated on a recent scan sighting. The shared helpers `report`, `clickable` and `idle` all
 * run posted work on the main looper before the next assertion.
 */
package com.quamerio.customer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.quamerio.customer.main.CarBleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 车辆控制: 蓝牙连接时用 AT 命令和车辆上报上锁/开锁; 连不上时扫描看到车辆后走服务器上锁/开锁。 */
@RunWith(RobolectricTestRunner.class)
public class BikeControlTest extends AppTestBase {
    // 车上的蓝牙串口模块
    static final UUID SERIAL = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Full connected path: handshake, battery and charge reports enabling the buttons, heartbeat
     * reply, then a lock command confirmed by the bike's own report.
     */
    @Test
    public void connectedBikeReportsBatteryAndLocksOverBluetooth() {
        CarBleActivity car = Robolectric.buildActivity(CarBleActivity.class, RentTest.rentBike(this)).setup().get();
        RentTest.seeBike(RentTest.MAC);
        // Once the bike has been seen, the activity has opened exactly one GATT client to that
        // device; that client is the one to script.
        List<BluetoothGatt> gatts = Shadows.shadowOf(RentTest.adapter().getRemoteDevice(RentTest.MAC)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        // The activity looks for this serial service and its single data characteristic, which
        // must both accept writes and send notifications.
        BluetoothGattService serial = new BluetoothGattService(SERIAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The client-characteristic-configuration descriptor (0x2902) has to exist for the
        // activity to switch notifications on.
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        serial.addCharacteristic(data);
        ShadowBluetoothGatt bike = Shadows.shadowOf(gatt);
        // The service must be registered before the connection is announced so that the discovery
        // triggered by the connection finds it.
        bike.addDiscoverableService(serial);
        bike.notifyConnection(RentTest.MAC);
        idle();
        // The first write after discovery is the handshake string.
        assertEquals("AT+QUAMERIO", new String(bike.getLatestWrittenBytes()));
        // Controls stay disabled until battery data has arrived.
        assertFalse(car.findViewById(R.id.btn_lock).isEnabled());

        // 电量 (类型 6): 总 1000, 剩余 900; 电池 (类型 5): 剩余 600; 小端
        report(gatt, data, 6, 0xE8, 0x03, 0, 0, 0x84, 0x03, 0, 0, 0, 0, 0, 0);
        // The type 6 packet decodes to total 1000 (0x03E8) and remaining 900 (0x0384); the
        // activity replies by asking for mileage.
        assertEquals("AT+Mileage=?", new String(bike.getLatestWrittenBytes()));
        // The type 5 packet carries 0x0258 = 600 at bytes 2..3; 600 of the earlier total 1000
        // gives the 60% shown, not 900.
        report(gatt, data, 5, 0, 0x58, 0x02, 0, 0, 0, 0, 0, 0);
        assertTrue(car.findViewById(R.id.btn_lock).isEnabled());
        assertTrue(car.findViewById(R.id.btn_unlock).isEnabled());
        assertEquals("60%", ((TextView) car.findViewById(R.id.tv_electric_quantity)).getText().toString());
        // After the battery report the activity asks for the current lock state.
        assertEquals("AT+ElectLock=?", new String(bike.getLatestWrittenBytes()));
        // 心跳应答写的是一开始就分配好的命令数组
        report(gatt, data, 48, 0);
        // The reply to heartbeat type 48 echoes the type followed by two zero bytes.
        assertArrayEquals(new byte[]{48, 0, 0}, bike.getLatestWrittenBytes());

        // Lock report type 19 with 0 means unlocked. The default of true in the read proves the
        // false was actually stored.
        report(gatt, data, 19, 0);
        assertFalse(prefs().getBoolean("isLock", true));
        car.findViewById(R.id.btn_lock).performClick();
        clickDialog("上锁后，系统正常计费.", DialogInterface.BUTTON_POSITIVE);
        assertEquals("AT+ElectLock=1", new String(bike.getLatestWrittenBytes()));
        // The bike confirming the lock is what sets `isLock`; writing the command alone is not
        // checked for that.
        report(gatt, data, 19, 1);
        assertTrue(prefs().getBoolean("isLock", false));
    }

    /**
     * No GATT service is ever offered here, so every action must go through the server after a
     * recent scan sighting.
     */
    @Test
    public void serverLocksAndUnlocksAfterSighting() throws Exception {
        CarBleActivity car = Robolectric.buildActivity(CarBleActivity.class, RentTest.rentBike(this)).setup().get();
        // 看到了车但蓝牙连不上: 15 秒后按钮改走服务器
        RentTest.seeBike(RentTest.MAC);
        // `idleFor` advances the fake clock, firing the 15 s connect timeout that switches the
        // buttons to server mode.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(car.findViewById(R.id.btn_lock).isEnabled());
        car.findViewById(R.id.btn_lock).performClick();
        clickDialog("上锁后，系统正常计费.", DialogInterface.BUTTON_POSITIVE);
        waitToast("上锁成功!");
        assertTrue(prefs().getBoolean("isLock", false));

        // 30 秒后看到车辆的记录失效, 开锁要重新扫描; 5 秒没扫到则超时
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        clickable(car);
        car.findViewById(R.id.btn_unlock).performClick();
        // No sighting within 5 s means timeout: the toast appears, the lock state is untouched and
        // the scan callback is removed.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitToast("连接超时请再次尝试!");
        assertTrue(prefs().getBoolean("isLock", false));
        assertTrue(Shadows.shadowOf(RentTest.adapter()).getLeScanCallbacks().isEmpty());
        clickable(car);
        car.findViewById(R.id.btn_unlock).performClick();
        // A sighting during the new scan lets the server unlock go through.
        RentTest.seeBike(RentTest.MAC);
        waitToast("解锁成功!");
        assertFalse(prefs().getBoolean("isLock", true));

        // 还车时扫描超时, 之后的上锁只是上锁, 不再还车
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        clickable(car);
        car.findViewById(R.id.btn_return_car).performClick();
        clickDialog("请确认车辆在还车区域后再进行还车操作!", DialogInterface.BUTTON_POSITIVE);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitToast("连接超时请再次尝试!");
        clickable(car);
        car.findViewById(R.id.btn_lock).performClick();
        RentTest.seeBike(RentTest.MAC);
        waitToast("上锁成功!");
        // Lets the main looper finish the lock handling before `isLock` is read.
        idle();
        assertTrue(prefs().getBoolean("isLock", false));
    }

    /**
     * Destroying the screen must cancel both the connect timeout and the ride clock posted on its
     * handler.
     */
    @Test
    public void leavingStopsRideClockAndConnectTimeout() throws Exception {
        ActivityController<CarBleActivity> control = Robolectric.buildActivity(CarBleActivity.class, RentTest.rentBike(this)).setup();
        RentTest.scanCallbacks();
        // The 15 s that follow would have fired the timeout dialog if its callback were still
        // queued.
        control.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(null, dialog("连接超时请再次尝试！"));
        // `handler` and `runnable` are private to the activity, so they are read through `field`.
        assertFalse(((Handler) field(control.get(), "handler")).hasCallbacks((Runnable) field(control.get(), "runnable")));
    }

    /** 车辆通过通知上报一包数据。 */
    static void report(BluetoothGatt gatt, BluetoothGattCharacteristic data, int... values) {
        // Each int is narrowed to a byte, so values above 127 such as 0xE8 keep their bit pattern
        // as negative bytes, just as a bike would send them.
        byte[] packet = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            packet[i] = (byte) values[i];
        }
        // The shadow's callback is invoked directly, like a real notification, then the main
        // looper is drained so posted UI updates and replies land before assertions.
        Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
        idle();
    }

    /** 按钮两次点击至少间隔 2 秒 (后台线程到时放开)。 */
    static void clickable(final CarBleActivity car) throws Exception {
        // The activity resets `clickFlag` from a background timer, so this polls the private field
        // until another click is accepted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) field(car, "clickFlag");
            }
        });
    }

    /**
     * Runs only tasks already due on the main looper; it does not move the clock forward.
     */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}

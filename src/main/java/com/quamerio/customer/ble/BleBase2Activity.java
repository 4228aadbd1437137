/*
 * Base activity that binds to BleService and relays its GATT events to overridable hooks.
 * startBleService binds. When the binder arrives, the service gets this activity's listener and
 * setServiceConnected runs, after which a subclass can use mBLE. stopBleService detaches the
 * listener, disconnects, closes and unbinds.
 */
package com.quamerio.customer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quamerio.customer.main.LocationBase2Activity;

/**
 * 带定位的蓝牙基类：绑定 BleService，并把服务的事件交给下面的钩子（都在主线程）。
 * The hooks are empty here, so a subclass overrides only those it needs.
 */
public abstract class BleBase2Activity extends LocationBase2Activity {
    // 车辆蓝牙地址（不带冒号），拿到车辆信息前为空串
    protected String mBLEAddress = "";
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback;
    protected boolean isfinalLock;
    // 蓝牙服务，未绑定时为 null
    protected BleService mBLE;
    /**
     * True only after a successful bindService call and before unbindService runs.
     */
    private boolean isBound = false;

    private final BleService.BleListener bleListener = new BleService.BleListener() {
        @Override
        public void onGattConnected() {
            setGattConnected();
        }

        @Override
        public void onGattDisconnected() {
            setGattDisconnected();
        }

        @Override
        public void onGattDiscovered() {
            setGattDiscovered();
        }

        @Override
        public void onDataAvailable(byte[] data) {
            dataAvailable(data);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBLE = ((BleService.LocalBinder) service).getService();
            // The listener is attached before the hook runs, so events from a connection started
            // inside setServiceConnected reach this activity.
            mBLE.setListener(bleListener);
            setServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; isBound stays true, so stopBleService still unbinds.
            mBLE = null;
        }
    };

    /**
     * 绑定蓝牙服务，绑定成功后调用 setServiceConnected()；已绑定时什么也不做
     */
    protected void startBleService() {
        if (!isBound) {
            // Stores the bind result, so a failed bind leaves isBound false and a later call tries
            // again.
            isBound = bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 断开车辆并解绑服务，可以重复调用
     */
    protected void stopBleService() {
        if (mBLE != null) {
            // The listener is removed first. BleService checks it only when each posted event
            // runs, so the disconnect event and any events still queued never reach the hooks.
            mBLE.setListener(null);
            mBLE.disconnect();
            mBLE.close();
        }
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        mBLE = null;
    }

    // 车辆上报的一包数据
    void dataAvailable(byte[] data) {
    }

    protected void initBluetooth() {
    }

    protected void setServiceConnected() {
    }

    protected void setGattConnected() {
    }

    protected void setGattDisconnected() {
    }

    protected void setGattDiscovered() {
    }
}

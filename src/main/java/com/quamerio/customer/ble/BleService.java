/*
 * Bound service that holds one BluetoothGatt connection to a vehicle's serial module. connect
 * opens the link, and on connect the callback starts service discovery. Discovery sets the shared
 * characteristic and enables notifications, and only then may commands be sent. Writes go through
 * a queue that keeps one write in flight. Connection, discovery and data events are posted to the
 * main thread for the single listener.
 */
package com.quamerio.customer.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * 蓝牙GATT服务：连接车辆的蓝牙串口模块，发送AT命令，并把车辆上报的数据交给绑定的界面。
 * Events reach the listener on the main thread, in the order the GATT callback produced them.
 */
public class BleService extends Service {
    /** 串口服务 */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /** 串口特征值，既用于写命令，也用于接收通知 */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** 打开通知用的描述符（Client Characteristic Configuration） */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface BleListener {
        void onGattConnected();

        void onGattDisconnected();

        /** 服务已发现且通知已打开，可以发送命令 */
        void onGattDiscovered();

        void onDataAvailable(byte[] data);
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * GATT callbacks arrive off the main thread, so events are posted through this handler and
     * listener methods run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when each posted event runs, not when it is posted.
     */
    private BleListener listener;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Null until services are discovered, and again after a disconnect or close; while null, every
     * send is dropped.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    // 一次只允许一个未完成的写操作，其余排队
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    /**
     * True while one characteristic write is in flight; onCharacteristicWrite clears it.
     */
    private boolean writing = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setListener(BleListener listener) {
        this.listener = listener;
    }

    /**
     * @param address 带冒号的蓝牙MAC地址
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        // Any earlier connection and its queued writes are dropped first, so only one
        // BluetoothGatt is held at a time.
        close();
        // autoConnect is false, so the system makes one direct connection attempt. getRemoteDevice
        // throws IllegalArgumentException for an address not in colon-separated form.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * 发送AT命令（ASCII文本）
     */
    public void sendMsgToBle(String msg) {
        // getBytes uses the platform default charset, which encodes AT command text byte for byte
        // as ASCII.
        sendMsgToBle(msg.getBytes());
    }

    public synchronized void sendMsgToBle(byte[] data) {
        // Without a characteristic, the command is dropped rather than queued.
        if (mCharacteristic == null) {
            return;
        }
        // 复制一份：调用方会在发送后改写自己的数组（心跳应答）
        writeQueue.add(data.clone());
        nextWrite();
    }

    public void disconnect() {
        // Only asks the stack to disconnect. The GATT object stays until close, and the disconnect
        // callback later resets the write state.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public synchronized void close() {
        // The write state is reset first, so nothing queued for the old link is written to a new
        // one.
        resetWrites();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    // 连接断开或关闭：丢掉排队的命令，等重新发现服务后才能再写
    private synchronized void resetWrites() {
        writeQueue.clear();
        writing = false;
        mCharacteristic = null;
    }

    private synchronized void nextWrite() {
        // Starts one write when none is in flight. If the stack refuses it, writing is cleared and
        // the loop tries the next entry, so the refused entry is lost. Example: with queue A then
        // B, A refused and B accepted, the loop stops with writing true until
        // onCharacteristicWrite.
        while (!writing && !writeQueue.isEmpty() && mCharacteristic != null) {
            writing = true;
            mCharacteristic.setValue(writeQueue.poll());
            if (!mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
                Log.e("BleService", "write failed");
                writing = false;
            }
        }
    }

    // event: 0 已连接, 1 已断开, 2 已发现服务并打开通知, 3 收到数据
    private void post(final int event, final byte[] data) {
        // Runs later on the main thread, so events keep the order in which the GATT callback
        // posted them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                switch (event) {
                    case 0:
                        listener.onGattConnected();
                        break;
                    case 1:
                        listener.onGattDisconnected();
                        break;
                    case 2:
                        listener.onGattDiscovered();
                        break;
                    case 3:
                        listener.onDataAvailable(data);
                        break;
                }
            }
        });
    }

    /**
     * The callback given to connectGatt. Kept public so that a test host can play the bike through it.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                post(0, null);
                // Discovery starts right after the connect event is posted. Writes stay impossible
                // until onServicesDiscovered sets the characteristic.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Queued writes are dropped before the listener hears of the disconnect.
                resetWrites();
                post(1, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
            // On failure no discovered event is posted, so the listener is never told that
            // commands can be sent.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e("BleService", "serial service not found");
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            if (characteristic == null) {
                return;
            }
            // Set under the service lock because sendMsgToBle and nextWrite read it from other
            // threads.
            synchronized (BleService.this) {
                mCharacteristic = characteristic;
            }
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            // If the config descriptor is missing or its write cannot start, the discovered event
            // is posted at once; otherwise onDescriptorWrite posts it.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    // 等 onDescriptorWrite 再报告
                    return;
                }
            }
            post(2, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Posts the discovered event once the notification descriptor write completes,
            // whatever its status.
            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                post(2, null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any write completion, successful or not, frees the slot and starts the next queued
            // write.
            synchronized (BleService.this) {
                writing = false;
                nextWrite();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            post(3, characteristic.getValue());
        }

        // API 33 起系统调用这个重载
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(3, value);
        }
    };
}

/*
 * Extends the Bluetooth base for vehicle control. Each incoming packet is first parsed into
 * bleCarInfo according to its first byte, then handed to the subclass's setData on the main
 * thread.
 */
package com.quamerio.customer.ble;

import android.bluetooth.BluetoothDevice;

/**
 * 车辆控制用的蓝牙基类：每包上报先按类型解析进 bleCarInfo，再交给 setData（主线程）。
 */
public abstract class BleBaseActivity extends BleBase2Activity {
    protected BluetoothDevice mBleDevice;
    protected BleDataParser bleCarInfo = new BleDataParser();
    protected String stringCommand;
    // 心跳应答会直接改写前三个字节，所以一开始就要分配
    protected byte[] byteCommand = new byte[3];
    // 服务器时间换算的毫秒数
    protected long bleTrueTime;

    @Override
    void dataAvailable(byte[] data) {
        // Null or empty packets stop here and never reach setData.
        if (data == null || data.length == 0) {
            return;
        }
        // The first byte selects the parser, and codes 3 and 19 share one. Unknown codes are
        // parsed by none but are still passed to setData.
        switch (data[0]) {
            case 2:
                bleCarInfo.parseMotorParams(data);
                break;
            case 3:
            case 19:
                bleCarInfo.parseLockState(data);
                break;
            case 5:
                bleCarInfo.parseBatteryRemain(data);
                break;
            case 6:
                bleCarInfo.parseCharge(data);
                break;
            case 7:
                bleCarInfo.parseFaults(data);
                break;
            case 9:
                bleCarInfo.parseMileage(data);
                break;
            case 15:
                bleCarInfo.parseElectronicLock(data);
                break;
            default:
                break;
        }
        setData(data);
    }

    protected abstract void setData(byte[] data);
}

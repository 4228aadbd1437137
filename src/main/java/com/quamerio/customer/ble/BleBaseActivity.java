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
    void dataAvailable(byte[] s) {
        if (s == null || s.length == 0) {
            return;
        }
        switch (s[0]) {
            case 2:
                bleCarInfo.parseMotorParams(s);
                break;
            case 3:
            case 19:
                bleCarInfo.parseLockState(s);
                break;
            case 5:
                bleCarInfo.parseBatteryRemain(s);
                break;
            case 6:
                bleCarInfo.parseCharge(s);
                break;
            case 7:
                bleCarInfo.parseFaults(s);
                break;
            case 9:
                bleCarInfo.parseMileage(s);
                break;
            case 15:
                bleCarInfo.parseElectronicLock(s);
                break;
            default:
                break;
        }
        setData(s);
    }

    protected abstract void setData(byte[] s);
}

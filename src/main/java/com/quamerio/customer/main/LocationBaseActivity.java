package com.quamerio.customer.main;

/**
 * 高德定位, 与 LocationBase2Activity 相同: onCreate 开始定位, onDestroy 停止并释放
 * (MyWalletActivity、RechargeActivity、ServiceActivity 继承)
 */
public abstract class LocationBaseActivity extends LocationBase2Activity {
}

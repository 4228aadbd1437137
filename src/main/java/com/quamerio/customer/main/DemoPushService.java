package com.quamerio.customer.main;

/**
 * 个推推送服务(MainActivity 交给 PushManager.initialize)
 */
public class DemoPushService extends com.igexin.sdk.PushService {
}

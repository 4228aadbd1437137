/*
 * Stand-in for the push SDK's PushManager. initialize makes this install's client id and starts
 * the socket manager (which finds no push server); the client id goes to the registered intent
 * service as action 10002. There is no server to take feedback.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import com.igexin.b.a.b.a.a.d;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private Class<? extends GTIntentService> intentService;
    private d socketManager;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, Class<?> userServiceClass) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        if (socketManager == null) {
            socketManager = new d();
        }
        socketManager.n.sendEmptyMessage(0);
        handClientId(context);
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
        handClientId(context);
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }

    /** 回执要发给推送服务器；这里没有服务器，所以没有发出。 */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        return false;
    }

    private void handClientId(Context context) {
        if (clientId == null || intentService == null) {
            return;
        }
        Intent intent = new Intent(context, intentService);
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.startService(intent);
    }
}

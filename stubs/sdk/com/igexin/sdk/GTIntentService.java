/*
 * Stand-in for the push SDK's GTIntentService: a Service that turns each intent it is started with
 * into a callback of the subclass, with the extras of the push broadcast: int "action" 10001 with
 * byte[] "payload", "taskid", "messageid" -> onReceiveMessageData; 10002 with "clientid" ->
 * onReceiveClientId. Runs on the main thread, then stops itself.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        switch (extras.getInt("action")) {
            case 10001:
                onReceiveMessageData(this, new GTTransmitMessage(extras.getString("appid"),
                        extras.getString("taskid"), extras.getString("messageid"), extras.getByteArray("payload"),
                        getPackageName(), PushManager.getInstance().getClientid(this)));
                break;
            case 10002:
                onReceiveClientId(this, extras.getString("clientid"));
                break;
            default:
                break;
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}

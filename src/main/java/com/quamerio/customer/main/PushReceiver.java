/*
 * Handles push broadcasts whose extras carry an int "action". Action 10001 carries a byte payload
 * holding JSON. Its msg is shown both as a system notification that opens MainActivity and as a
 * confirm dialog on the app's top activity. On confirm, the verifystatus value decides which
 * screen opens next. Action 10002 carries the client id, which is only logged.
 */
package com.quamerio.customer.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.quamerio.customer.util.ActivityCollector;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PushReceiver extends BroadcastReceiver{

    /**
     * Preferences and editor are taken from MyApplication when a broadcast arrives (a receiver
     * may be constructed before the application's onCreate).
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Re-read on every broadcast from the application object rather than kept from
        // construction.
        sharedPreferences = MyApplication.getApp().getSp();
        editor = sharedPreferences.edit();
        Bundle bundle = intent.getExtras();
        Log.e("jj","payload1 "+bundle.getInt("action"));
             // Any action other than 10001 and 10002 is ignored.
             switch (bundle.getInt("action")) {
                 case 10001:
                     // 获取透传数据
                     byte[] payload = bundle.getByteArray("payload");
                     Log.e("jj","payload1 "+payload);
                     ActivityManager manager = (ActivityManager) context
                             .getSystemService(Context.ACTIVITY_SERVICE);
                     // getRunningTasks(1) returns at most the top task, and none while the app
                     // has no task.
                     List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
	            /* 获取Activity类名 */
                     if (!tasks.isEmpty()) {
                         tasks.get(0).topActivity.getClassName();
                     }
                     if (payload != null) {
                         // Decoded with the platform default charset, which on Android is UTF-8.
                         String data = new String(payload);
                         try {
                             JSONObject jsonObject = new JSONObject(data);
                             Log.e("jj","jsonObject "+jsonObject);
                             // optString returns "" for missing keys, so a payload without
                             // verifystatus shows the dialog but opens no screen on confirm.
                             final String msg = jsonObject.optString("msg");
                             final String verifyStatus = jsonObject.optString("verifystatus");
                             NotificationUtil.showNotification(context,
                                     new Intent(context, MainActivity.class), "租八戒", "消息提醒", msg);

                             // The dialog is shown on whichever activity ActivityCollector reports
                             // on top when the broadcast arrives. The confirm handler asks for the
                             // top activity again when it is clicked.
                             DialogUtil.showConfirmCancel(msg, ActivityCollector.getInstance().getTopActivity(), new DialogUtil.NoticeCallBack() {
                                 @Override
                                 public void confirm() {
                                     // "REJETED" opens CardIDActivity and "VERIFIED" opens
                                     // MyWalletActivity; any other value only closes the dialog's
                                     // choice with no navigation.
                                     if (verifyStatus.equals("REJETED")){
                                         Intent cardIntent = new Intent(ActivityCollector.getInstance().getTopActivity(), CardIDActivity.class);
                                         ActivityCollector.getInstance().getTopActivity().startActivity(cardIntent);
                                     }else  if (verifyStatus.equals("VERIFIED")){
                                         Intent walletIntent = new Intent(ActivityCollector.getInstance().getTopActivity(), MyWalletActivity.class);
                                         ActivityCollector.getInstance().getTopActivity().startActivity(walletIntent);
                                     }

                                 }

                                 @Override
                                 public void cancel() {

                                 }
                             });

                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                     }
                     break;
                 case 10002:
                     // 获取ClientID(CID)
                     String cid = bundle.getString("clientid");
                     Log.i("个推CID",cid);
                     break;
                 default:
                     break;
             }

        }
    }

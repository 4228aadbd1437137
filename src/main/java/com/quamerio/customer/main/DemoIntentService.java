/*
 * Receives push-service callbacks in a background service and turns them into log output, a system
 * notification and an in-app dialog. Transmitted payloads are parsed as JSON, and their "msg" text
 * is shown twice: as a notification that opens MainActivity and as a confirm dialog over the
 * activity ActivityCollector reports on top. Command results are routed by their action code to
 * one of four handlers. Three of those handlers map a numeric result code to a string resource
 * before logging it. Client ids and payload text are handed to sendMessage, which wraps them in a
 * Message keyed by what.
 */
package com.quamerio.customer.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;
import com.quamerio.customer.R;
import com.quamerio.customer.util.ActivityCollector;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class DemoIntentService extends GTIntentService {

    private static final String TAG = "GetuiSdkDemo";

    /**
     * 为了观察透传数据变化.
     */
    private static int cnt = 0;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        // Only logs the pid of the push service process; nothing else depends on it.
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        Log.e("jj", "getuinimabi");
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();
        // Acknowledges the transmitted message to the push service by its task and message ids
        // with a fixed code. This happens before any parsing, so the acknowledgement goes out even
        // when the payload later fails to parse.
        PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // 应用没有任务时列表为空
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // An empty task list gives a null component and so an empty class name, instead of an
        // index error on get(0).
        ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;
        String clsname = cn == null ? "" : cn.getClassName();

        // A null payload is treated as empty text and forwarded with what 0, the code also used
        // for payload text.
        if (payload == null) {
            String data = ""; // 没有透传数据
            Log.d(TAG, "receiver payload = " + data);
            if(data.equals(getResources().getString(R.string.push_transmission_data))){
                data = data + "-" + cnt;
                cnt++;
            }
            sendMessage(data, 0);

        } else {
            // 数据读取处理
            String data = new String(payload);
            try {
                JSONObject jsonObject = new JSONObject(data);
                Log.e("jj", "jsonObject " + jsonObject);
                // optString yields an empty string when the payload has no msg field, so the
                // notification and dialog still appear with empty text. A payload that is not a
                // JSON object throws, and both are skipped.
                String content = jsonObject.optString("msg");

                NotificationUtil.showNotification(context,new Intent(context,MainActivity.class),"租八戒","消息提醒",content);

                // The dialog is attached to whatever activity ActivityCollector reports on top;
                // both callbacks do nothing.
                DialogUtil.showConfirmCancel(content, ActivityCollector.getInstance().getTopActivity(), new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {

                    }

                    @Override
                    public void cancel() {
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "----------------------------------------------------------------------------------------------");

    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("jj", "onReceiveClientId -> " + "clientid = " + clientid);
        // what 1 marks a client id, as opposed to what 0 for transmitted payload text.
        sendMessage(clientid, 1);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

        // The action code decides which message subclass the command is cast to, so each code must
        // match its subclass or the cast throws ClassCastException. Codes other than the four
        // listed are only logged above.
        int action = cmdMessage.getAction();

        if (action == 10009) {
            setTagResult((SetTagCmdMessage) cmdMessage);
        } else if ((action == 10006)) {
            feedbackResult((FeedbackCmdMessage) cmdMessage);
        } else if (action == 10010) {
            bindAliasResult((BindAliasCmdMessage) cmdMessage);
        } else if (action == 10011) {
            unbindAliasResult((UnBindAliasCmdMessage) cmdMessage);
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        // Only logs the notification's ids, title and content; nothing is shown or forwarded.
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();
        Log.d(TAG, "onNotificationMessageArrived -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());


    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        // Logs the same fields when the user taps the notification; no activity is opened here.
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();
        Log.d(TAG, "onNotificationMessageClicked -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());
    }

    /**
     * Copies data and its kind into a Message taken from the global pool, with what 0 for payload
     * text and 1 for a client id.
     */
    private void sendMessage(String data, int what) {

        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = data;

    }

    private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();

        int text = R.string.add_tag_unknown_exception;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric code, which ends
        // the callback before anything is logged. Known codes replace the preset unknown-exception
        // text. For example, "20003" selects add_tag_error_repeat, while "12345" falls to default
        // and keeps add_tag_unknown_exception.
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.add_tag_success;
                break;

            case 20001:
                text = R.string.add_tag_error_count;
                break;

            case 20002:
                text = R.string.add_tag_error_frequency;
                break;

            case 20003:
                text = R.string.add_tag_error_repeat;
                break;

            case 20004:
                text = R.string.add_tag_error_unbind;
                break;

            case 20006:
                text = R.string.add_tag_error_null;
                break;

            case 20008:
                text = R.string.add_tag_error_not_online;
                break;

            case 20009:
                text = R.string.add_tag_error_black_list;
                break;

            case 20010:
                text = R.string.add_tag_error_exceed;
                break;

            default:
                break;
        }

        // getResources resolves the chosen id to text for the current locale, so the log line
        // carries the readable message next to the raw code.
        Log.d(TAG, "settag result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    private void bindAliasResult(BindAliasCmdMessage bindAliasCmdMessage) {
        String sn = bindAliasCmdMessage.getSn();
        String code = bindAliasCmdMessage.getCode();

        int text = R.string.bind_alias_unknown_exception;
        // Same parsing rule as setTagResult. For example, "30005" selects
        // bind_alias_error_cid_lost, while "30004" has no case and keeps
        // bind_alias_unknown_exception.
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.bind_alias_success;
                break;
            case 30001:
                text = R.string.bind_alias_error_frequency;
                break;
            case 30002:
                text = R.string.bind_alias_error_param_error;
                break;
            case 30003:
                text = R.string.bind_alias_error_request_filter;
                break;
            case 30005:
                text = R.string.bind_alias_error_cid_lost;
                break;
            case 30006:
                text = R.string.bind_alias_error_connect_lost;
                break;
            case 30007:
                text = R.string.bind_alias_error_alias_invalid;
                break;
            case 30008:
                text = R.string.bind_alias_error_sn_invalid;
                break;

            default:
                break;
        }

        Log.d(TAG, "bindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    private void unbindAliasResult(UnBindAliasCmdMessage unBindAliasCmdMessage) {
        String sn = unBindAliasCmdMessage.getSn();
        String code = unBindAliasCmdMessage.getCode();

        int text = R.string.unbind_alias_unknown_exception;
        // Uses the same code table as bindAliasResult but with unbind-specific strings; for
        // example, "0" gives unbind_alias_success.
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.unbind_alias_success;
                break;
            case 30001:
                text = R.string.unbind_alias_error_frequency;
                break;
            case 30002:
                text = R.string.unbind_alias_error_param_error;
                break;
            case 30003:
                text = R.string.unbind_alias_error_request_filter;
                break;
            case 30005:
                text = R.string.unbind_alias_error_cid_lost;
                break;
            case 30006:
                text = R.string.unbind_alias_error_connect_lost;
                break;
            case 30007:
                text = R.string.unbind_alias_error_alias_invalid;
                break;
            case 30008:
                text = R.string.unbind_alias_error_sn_invalid;
                break;

            default:
                break;
        }

        Log.d(TAG, "unbindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Only logs the feedback receipt; the timestamp is a long and is printed as its raw number.
     */
    private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        Log.d(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result
                + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }

}

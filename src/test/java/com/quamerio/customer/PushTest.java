/*
 * Robolectric tests for push handling: a payload sent to DemoIntentService or broadcast to the app
 * must post one notification, and with the home screen as the top task also show a dialog.
 * homeOnTop sets up the faked task list that this handling reads, and assertNotified checks the
 * single notification that was posted. The last test drives class d by sending messages to the
 * Handler in its field n through send. It sets two of its private fields by reflection and checks
 * results through the PushSdk log tag and the messages left queued.
 */
package com.quamerio.customer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.igexin.b.a.b.a.a.d;
import com.quamerio.customer.main.DemoIntentService;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.MyWalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 推送: 透传消息的通知和对话框; 个推套接字管理器的消息处理 i。 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /** 首页在前台: 推送代码要读最上面的任务。 */
    private MainActivity homeOnTop() {
        // Launching the home screen also starts DemoIntentService, which the first test checks.
        MainActivity home = launch(MainActivity.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Shadow task list with MainActivity on top; the dialog test depends on it.
        Shadows.shadowOf(am).setTasks(Collections.singletonList(task));
        return home;
    }

    /** 只有一条通知, 内容为 msg, 点开回到首页。 */
    private void assertNotified(String msg) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification: a second post or none at all both fail here.
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals(msg, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("消息提醒", n.tickerText.toString());
        // The saved content intent targets MainActivity, so tapping the notification opens the
        // home screen.
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessageShowsNotificationAndDialog() throws Exception {
        homeOnTop();
        // 首页把 DemoIntentService 登记给推送 SDK, SDK 先把 cid 交给它
        Intent cid = Shadows.shadowOf(app).getNextStartedService();
        while (!cid.getComponent().getClassName().equals(DemoIntentService.class.getName())) {
            cid = Shadows.shadowOf(app).getNextStartedService();
        }
        // The cid hand-off carries action 10002, while payload pushes below use 10001.
        assertEquals(10002, cid.getIntExtra("action", 0));

        // The payload is UTF-8 encoded JSON bytes whose msg field becomes both the notification
        // text and the dialog message.
        Intent push = new Intent(app, DemoIntentService.class).putExtra("action", 10001)
                .putExtra("taskid", "t1").putExtra("messageid", "m1")
                .putExtra("payload", "{\"msg\":\"您的押金已退回\"}".getBytes("UTF-8"));
        // startCommand runs the service's handling directly, and idling the main looper then runs
        // the posted work that shows the notification and dialog.
        Robolectric.buildService(DemoIntentService.class, push).create().startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotified("您的押金已退回");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的押金已退回", Shadows.shadowOf(dialog).getMessage().toString());
    }

    /** 应用没有任务时: 无数据的透传不出错, 有数据的照常通知。 */
    @Test
    public void pushWithoutTaskOrPayload() throws Exception {
        // Action 10001 with no payload and no task set must not throw.
        Intent push = new Intent(app, DemoIntentService.class).putExtra("action", 10001);
        Robolectric.buildService(DemoIntentService.class, push).create().startCommand(0, 1);
        // The same intent is reused with a payload added, so only the payload differs between the
        // two starts.
        push.putExtra("payload", "{\"msg\":\"您的押金已退回\"}".getBytes("UTF-8"));
        Robolectric.buildService(DemoIntentService.class, push).create().startCommand(0, 1);
        assertNotified("您的押金已退回");
    }

    @Test
    public void receiverWithoutTaskNotifies() throws Exception {
        // The broadcast is addressed to the app's own package with the push action; no task is
        // faked, so only the notification is checked.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.GETUI_APP_ID").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", "{\"msg\":\"实名认证已通过\"}".getBytes("UTF-8")));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotified("实名认证已通过");
    }

    @Test
    public void receiverVerifiedLeadsToWalletOnConfirm() throws Exception {
        MainActivity home = homeOnTop();
        // With verifystatus VERIFIED in the payload, confirming the dialog leads to the wallet.
        Intent broadcast = new Intent("com.igexin.sdk.action.GETUI_APP_ID").setPackage(app.getPackageName())
                .putExtra("action", 10001)
                .putExtra("payload", "{\"msg\":\"实名认证已通过\",\"verifystatus\":\"VERIFIED\"}".getBytes("UTF-8"));
        app.sendBroadcast(broadcast);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotified("实名认证已通过");
        confirm("实名认证已通过");
        // Idles again so that the start posted by the confirm runs before it is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        nextStarted(home, MyWalletActivity.class);
    }

    /**
     * True if any PushSdk log message starts with text; a prefix match lets the exception class be
     * checked without its message.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushSdk")) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private static void send(d manager, int what, Object obj) {
        // Idling the main looper after sending runs the message at once, so the checks that follow
        // see its effects.
        manager.n.sendMessage(Message.obtain(manager.n, what, obj));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void socketHandlerMovesManager() throws Exception {
        // Private fields k and h are made accessible so the test can set and read them; the test
        // calls them connecting and socket.
        d manager = new d();
        Field connecting = d.class.getDeclaredField("k");
        Field socket = d.class.getDeclaredField("h");
        connecting.setAccessible(true);
        socket.setAccessible(true);

        // 0: 正在连接时不再连
        connecting.set(manager, true);
        send(manager, 0, null);
        assertFalse(logged("S-SM|w ex"));
        // Message 0 left k true and logged no connect error.
        assertTrue((Boolean) connecting.get(manager));

        // 0: 空闲时连接; 没有推送服务器, 失败经回调 g 报告, 连接结束 (1)
        connecting.set(manager, false);
        send(manager, 0, null);
        // With no push server to reach, the log shows a ConnectException and k is back to false.
        assertTrue(logged("S-SM|w ex = java.net.ConnectException"));
        assertFalse((Boolean) connecting.get(manager));

        // 4: 没有套接字时请核心稍后重连 (延迟的 0)
        send(manager, 4, null);
        assertTrue(manager.n.hasMessages(0));
        // Removes the delayed message so it cannot affect the checks below.
        manager.n.removeMessages(0);

        // 5: 套接字已关闭, 把 Boolean 交给核心: false 稍后重连, true 立即重连
        Socket closed = new Socket();
        // A socket closed before it ever connects gives the closed state that message 5 looks for.
        closed.close();
        socket.set(manager, closed);
        send(manager, 5, Boolean.FALSE);
        assertTrue(logged("S-SM|tcp already close reconnect immediately"));
        assertTrue(manager.n.hasMessages(0));
        manager.n.removeMessages(0);
        // Clears the log so the ConnectException check below sees only what TRUE causes.
        ShadowLog.clear();
        send(manager, 5, Boolean.TRUE);
        // TRUE reconnects at once instead of queueing 0, so no message is pending and a new
        // ConnectException is logged.
        assertFalse(manager.n.hasMessages(0));
        assertTrue(logged("S-SM|w ex = java.net.ConnectException"));
    }
}

/*
 * Stand-in for the push SDK's socket manager (its obfuscated class d), which the SDK's own g
 * (callback) and i (Handler) in src/main/java drive. There is no push server here: e() (connect)
 * reports the failed connect through g.a(Exception).
 */
package com.igexin.b.a.b.a.a;

import android.os.Handler;

import com.igexin.push.core.e_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class d {

    /** 消息处理（即 i，在主线程）：0 连接，1 连接结束，2 已连上，3 已关闭，4 重启连接，5 重连。 */
    public final Handler n = new i(this);
    /** 回调（即 g）。 */
    final com.igexin.b.a.b.a.a.a.c c = new g(this);
    Socket h;
    InputStream i;
    OutputStream j;
    /** 正在连接。 */
    boolean k;
    /** 待发送的数据。 */
    private final List<k> l = new ArrayList<>();

    public d() {
        e_2.a().h().a(n);
    }

    /** 排队等待发送。 */
    void a(k item) {
        l.add(item);
    }

    /** 连上了：记下套接字和它的流。 */
    void a(Socket socket) {
        h = socket;
        if (socket == null) {
            return;
        }
        try {
            i = socket.getInputStream();
            j = socket.getOutputStream();
        } catch (IOException e) {
            c.a(e);
        }
    }

    /** 出错：关闭套接字，这次连接结束。 */
    void b() {
        f();
        n.sendEmptyMessage(1);
    }

    /** 连接推送服务器：这里没有推送服务器，连接失败经回调报告。 */
    void e() {
        k = true;
        c.a(new ConnectException("no push server"));
    }

    /** 关闭套接字；关闭的事件经回调变成 3 号消息，由 g() 释放并重连。 */
    void f() {
        if (h == null || h.isClosed()) {
            return;
        }
        try {
            h.close();
        } catch (IOException e) {
            // 已经关不上了，照样当作关闭
        }
        c.a(new com.igexin.b.a.b.e());
    }

    /** 释放已关闭的套接字，请核心稍后重连。 */
    void g() {
        h = null;
        i = null;
        j = null;
        e_2.a().h().f(false);
    }

    /** 套接字已关闭（或没有）。 */
    boolean i() {
        return h == null || h.isClosed();
    }

    /** 正在连接。 */
    boolean j() {
        return k;
    }

    /** 丢掉待发送的数据。 */
    void k() {
        l.clear();
    }
}

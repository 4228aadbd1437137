/*
 * Part of the push SDK stand-in (what e_2.a().h() gives): asks the socket manager's Handler to
 * connect again (message 0), at once or after a pause.
 */
package com.igexin.push.core;

import android.os.Handler;

public class Connector {

    private static final long RETRY_DELAY = 30000;

    private Handler handler;

    Connector() {
    }

    /** 记下套接字管理器的 Handler。 */
    public void a(Handler socketHandler) {
        handler = socketHandler;
    }

    /** 请求重连：立即，或稍后。 */
    public void f(boolean immediately) {
        if (handler == null) {
            return;
        }
        if (immediately) {
            handler.sendEmptyMessage(0);
        } else {
            handler.sendEmptyMessageDelayed(0, RETRY_DELAY);
        }
    }
}

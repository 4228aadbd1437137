/*
 * Handler that maps message codes 0 through 5 onto calls to the owning d; codes outside that range
 * are ignored.
 */
package com.igexin.b.a.b.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.igexin.push.core.e_2;

import java.net.Socket;

class i extends Handler {

    final d a;

    public i(d owner) {
        // Binding to the main looper makes every handleMessage call run on that thread, one at a
        // time, whichever thread posted the message.
        super(Looper.getMainLooper());
        this.a = owner;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                if (this.a.j()) {
                    return;
                }
                this.a.e();
                return;
            case 1:
                this.a.k = false;
                return;
            case 2:
                // Code 2 requires message.obj to be a Socket; any other object throws
                // ClassCastException on this cast.
                this.a.a((Socket) message.obj);
                return;
            case 3:
                if (this.a.i()) {
                    this.a.g();
                }
                return;
            case 4:
                this.a.k();
                // After k() runs, if the owner's j, i and h are all null, f(false) goes to the
                // object from e_2's h(). Otherwise the result of i() picks g() or f().
                if (this.a.j == null && this.a.i == null && this.a.h == null) {
                    e_2.a().h().f(false);
                    return;
                } else if (this.a.i()) {
                    this.a.g();
                    return;
                } else {
                    this.a.f();
                    return;
                }
            case 5:
                if (this.a.i()) {
                    com.igexin.b.a.c.b.a("S-SM|tcp already close reconnect immediately");
                    // Code 5 requires message.obj to be a Boolean; a null obj throws
                    // NullPointerException when unboxed.
                    e_2.a().h().f(((Boolean) message.obj).booleanValue());
                    return;
                }
                com.igexin.b.a.c.b.a("S-SM|reconnect will run after close");
                this.a.f();
                return;
            default:
                return;
        }
    }
}

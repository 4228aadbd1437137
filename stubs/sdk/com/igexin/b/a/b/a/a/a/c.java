/*
 * Stand-in for the push SDK's socket callback interface c, which the SDK's own g implements.
 */
package com.igexin.b.a.b.a.a.a;

public interface c {

    /** 套接字的事件（已关闭）。 */
    void a(com.igexin.b.a.b.e event);

    /** 要发送的数据。 */
    void a(com.igexin.b.a.b.a.a.k item);

    /** 出错。 */
    void a(Exception exc);
}

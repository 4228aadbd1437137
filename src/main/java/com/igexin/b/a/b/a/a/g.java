/*
 * Relays callbacks to the owning d: an event posts empty message 3 through the owner's n, an item
 * reaches the owner's a(k) only while m.d() returns false, and an exception leads to the owner's
 * b().
 */
package com.igexin.b.a.b.a.a;

class g implements com.igexin.b.a.b.a.a.a.c {

    final d a;

    g(d owner) {
        this.a = owner;
    }

    @Override // com.igexin.b.a.b.a.a.a.c
    public void a(com.igexin.b.a.b.e event) {
        this.a.n.sendEmptyMessage(3);
    }

    @Override // com.igexin.b.a.b.a.a.a.c
    public void a(k item) {
        if (!com.igexin.push.util.m.d()) {
            this.a.a(item);
        }
    }

    @Override // com.igexin.b.a.b.a.a.a.c
    public void a(Exception exc) {
        com.igexin.b.a.c.b.a("S-SM|w ex = " + exc.toString());
        this.a.b();
    }
}

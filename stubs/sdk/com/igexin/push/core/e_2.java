/*
 * Stand-in for the push SDK's core e_2 (the name is kept as the app's code spells it): one
 * instance, whose h() is the connector that asks the socket manager to connect again.
 */
package com.igexin.push.core;

public class e_2 {

    private static final e_2 INSTANCE = new e_2();

    private final Connector connector = new Connector();

    private e_2() {
    }

    public static e_2 a() {
        return INSTANCE;
    }

    public Connector h() {
        return connector;
    }
}

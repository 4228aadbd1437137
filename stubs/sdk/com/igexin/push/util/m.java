/*
 * Stand-in for the push SDK's util m. d() tells whether the push is switched off; nothing here can
 * switch it off, so it is always on.
 */
package com.igexin.push.util;

public class m {

    public static boolean d() {
        return false;
    }
}

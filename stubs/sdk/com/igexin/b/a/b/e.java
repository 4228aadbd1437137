/*
 * Stand-in for the push SDK's e: the event a socket manager reports when its socket has closed.
 */
package com.igexin.b.a.b;

public class e {
}

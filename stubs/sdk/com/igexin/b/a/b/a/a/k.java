/*
 * Stand-in for the push SDK's k: an item the socket manager d queues for sending.
 */
package com.igexin.b.a.b.a.a;

public class k {
}

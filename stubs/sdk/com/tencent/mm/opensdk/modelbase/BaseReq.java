/*
 * Stand-in for the chat-pay SDK's BaseReq: the type of every request handed to IWXAPI.sendReq.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}

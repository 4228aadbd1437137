/*
 * Stand-in for the chat-pay SDK's WXMediaMessage: the shared message, a title and the object it carries.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {

    public String title;
    public Object mediaObject;

    public WXMediaMessage(Object mediaObject) {
        this.mediaObject = mediaObject;
    }
}

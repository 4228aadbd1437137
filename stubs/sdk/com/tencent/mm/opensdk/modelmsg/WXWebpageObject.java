/*
 * Stand-in for the chat-pay SDK's WXWebpageObject: a shared web page, its address.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;
}

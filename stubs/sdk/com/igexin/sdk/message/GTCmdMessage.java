/*
 * Stand-in for the push SDK's GTCmdMessage: the answer to a command, by action number.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}

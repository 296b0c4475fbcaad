package com.netease.push.utils;

/**
 * Stand-in for the push SDK's message value: a push or local-alarm message as the SDK hands it to
 * the app's PushClientReceiver. mIcon is a drawable id, 0 when the message names none.
 */
public class NotifyMessage {
    public String mTitle;
    public String mMsg;
    public String mExt;
    public int mIcon;
}

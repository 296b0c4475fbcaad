/*
 * Receives network-change broadcasts and hands each one, with its context, to
 * NetworkStatus.change.
 */
package com.netease.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络变化广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkStatus.change(context);
    }
}

/*
 * Passes each newly issued push device id to native code through NativeInterface. Notification
 * messages get only the base receiver's handling.
 */
package com.netease.my;

import android.content.Context;

import com.netease.neox.NativeInterface;
import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

public class PushNotificationReceiver extends PushClientReceiver {
    @Override
    public void onGetNewDevId(Context context, String devId) {
        NativeInterface.NativeOnRegisterPushService(devId);
    }

    @Override
    public void onReceiveNotifyMessage(Context context,
                                       NotifyMessage notifyMessage) {
        super.onReceiveNotifyMessage(context, notifyMessage);
    }
}

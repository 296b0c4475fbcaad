package com.netease.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;

/**
 * Stand-in for the push SDK's receiver base. The app declares its subclasses in the manifest with
 * ACTION; the push service (PushManager, NativePushManager here) broadcasts to them a new device
 * id, or a message with title, text, ext and icon. onReceive turns each into onGetNewDevId or
 * onReceiveNotifyMessage, and sets a repeating local alarm for its next time.
 */
public class PushClientReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.netease.pushclient.RECEIVE";
    public static final String EXTRA_DEVID = "devid";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_EXT = "ext";
    public static final String EXTRA_ICON = "icon";
    static final String EXTRA_ALARM = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        if (intent.hasExtra(EXTRA_DEVID)) {
            onGetNewDevId(context, intent.getStringExtra(EXTRA_DEVID));
            return;
        }
        if (intent.hasExtra(EXTRA_ALARM)) {
            NativePushManager.fired(intent.getStringExtra(EXTRA_ALARM));
        }
        NotifyMessage msg = new NotifyMessage();
        msg.mTitle = intent.getStringExtra(EXTRA_TITLE);
        msg.mMsg = intent.getStringExtra(EXTRA_MSG);
        msg.mExt = intent.getStringExtra(EXTRA_EXT);
        msg.mIcon = intent.getIntExtra(EXTRA_ICON, 0);
        onReceiveNotifyMessage(context, msg);
    }

    public void onGetNewDevId(Context context, String devId) {
    }

    /** The service's own display of a message is not rebuilt: it is logged. */
    public void onReceiveNotifyMessage(Context context, NotifyMessage msg) {
        Log.d("PushClientReceiver", "message " + msg.mTitle + ": " + msg.mMsg + " (" + msg.mExt + ")");
    }
}

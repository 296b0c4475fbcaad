package com.netease.pushclient;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the push SDK's client manager. The push service and its server are not rebuilt:
 * start() gives this install a device id once (kept in the app's preferences), keeps the context
 * for NativePushManager's alarms, and hands the id to the app's PushClientReceivers by the same
 * broadcast that carries messages, as the service does when it registers the app.
 */
public class PushManager {
    private static final String PREFS = "pushclient";
    private static Context sContext = null;
    private static String sDevId = null;

    public static void start(Context context) {
        sContext = context.getApplicationContext();
        sDevId = storedDevId(sContext);
        if (sDevId == null) {
            sDevId = UUID.randomUUID().toString().replace("-", "");
            sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("devid", sDevId).apply();
        }
        System.out.println("[push] started, device id " + sDevId);
        sContext.sendBroadcast(new Intent(PushClientReceiver.ACTION)
                .setPackage(sContext.getPackageName())
                .putExtra(PushClientReceiver.EXTRA_DEVID, sDevId));
    }

    /** The device id, or null until start. */
    public static String getDevId() {
        return sDevId;
    }

    /** The device id this install was given, or null when the app was never registered. */
    public static String storedDevId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("devid", null);
    }

    static Context getContext() {
        return sContext;
    }
}

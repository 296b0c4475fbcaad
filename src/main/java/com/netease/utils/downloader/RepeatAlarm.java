/*
 * Repeating 15-second wake-up alarm that retries network-paused downloads. DownloadProxy calls
 * start when the first task is paused. On each broadcast, if a task is still paused and a network
 * is connected, it asks the Dispatcher to restart paused tasks, passing whether the connection is
 * mobile. Once nothing is paused it cancels itself.
 */
package com.netease.utils.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.utils.handler.Dispatcher;
import com.netease.utils.network.NetworkStatus;

public class RepeatAlarm extends BroadcastReceiver {

    private static final String TAG = "RepeatAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (DownloadProxy.hasPausedTasks()) {
            if (NetworkStatus.isConnected(context)) {
                Dispatcher.getInstance().restartPaused(NetworkStatus.isConnectedMobile(context));
            }
        } else {
            stop(context);
        }
    }

    static void start(Context pContext) {
        Log.d(TAG, "start");
        process(pContext, true);
    }

    private static void stop(Context pContext) {
        Log.d(TAG, "stop");
        process(pContext, false);
    }

    private static void process(Context pContext, boolean start) {
        Intent intent = new Intent(pContext, RepeatAlarm.class);
        intent.setAction("repeating");
        // The same intent, action and request code give a matching PendingIntent, so cancel finds
        // the alarm set by start, and a second start replaces it.
        PendingIntent sender = PendingIntent.getBroadcast(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        if (start) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ 15*1000, 15*1000, sender);
        } else {
            am.cancel(sender);
        }
    }

}

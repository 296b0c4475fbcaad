package com.netease.utils.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.utils.handler.Dispatcher;
import com.netease.utils.task.TaskManager;

/**
 * The network state the downloads follow: on loss the running tasks finish as paused (-3), and
 * on reconnection the paused ones start again.
 */
public class NetworkStatus {

    private static Context sRegisteredContext;

    /**
     * Registers ConnectionChangeReceiver once for the application; connectivity broadcasts reach
     * only receivers registered at run time.
     */
    public static synchronized void initialize(Context pContext) {
        Context app = pContext.getApplicationContext();
        if (sRegisteredContext != app) {
            app.registerReceiver(new ConnectionChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            sRegisteredContext = app;
        }
    }

    public static void change(Context pContext) {
        if (isConnected(pContext)) {
            Dispatcher.getInstance().restartPaused(isConnectedMobile(pContext));
        } else {
            TaskManager.forceTaskFinish();
        }
    }

    public static boolean isConnected(Context pContext) {
        NetworkInfo info = getActiveNetworkInfo(pContext);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedMobile(Context pContext) {
        NetworkInfo info = getActiveNetworkInfo(pContext);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context pContext) {
        ConnectivityManager cm =
                (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}

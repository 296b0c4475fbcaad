/*
 * Static registry of running downloads keyed by the params hashCode, plus a set of handlers paused
 * by network loss. asyncDownload creates and starts a handler unless one with the same key is
 * registered. startDownload registers it and asks the Dispatcher to start. finishDownload removes
 * the entry and, for error -3, parks the handler in the paused set, starting RepeatAlarm if the
 * set was empty. restartAllPausedTasks retries the parked handlers, and the stop methods walk the
 * registered ones.
 */
package com.netease.utils.downloader;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.netease.utils.handler.Dispatcher;
import com.netease.utils.network.NetworkStatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DownloadProxy {

    private static final String TAG = "DownloadProxy";

    private static SparseArray<DownloadHandler> sHandlerInstances = new SparseArray<DownloadHandler>();

    private static Set<DownloadHandler> sNetworkPausedInstances = new HashSet<DownloadHandler>();

    /**
     * Returns null for missing or invalid params, and returns the registered handler unstarted
     * when the key exists. A new handler whose start is refused is still returned but never
     * registered, so a later call creates another one.
     */
    public static DownloadHandler asyncDownload(Context pContext, DownloadParams pParams) {
        NetworkStatus.initialize(pContext);
        DownloadHandler handler = null;
        if (null == pParams || !pParams.isValid()) {
            Log.e(TAG, "invalid download params");
        } else {
            int code = pParams.hashCode();
            if (hasTask(code)) {
                Log.w(TAG, "async task exist");
                handler = get(code);
            } else {
                handler = new DownloadHandler(pContext, pParams);
                Log.d(TAG, "create and start a async task");
                boolean result = handler.start(pContext);
                Log.d(TAG, "start result=" + result);
            }
        }
        return handler;
    }

    static void startDownload(DownloadHandler pHandler) {
        // Params with equal hashCode share one registry entry, so a second such task is rejected
        // here.
        int code = pHandler.getParams().hashCode();
        if (!hasTask(code)) {
            Log.d(TAG, "append task handler-" + code);
            append(pHandler, code);
            // mark as started
            pHandler.setStatus(1);
            Dispatcher.getInstance().start(pHandler.getContext(), pHandler.getParams());
        } else {
            Log.e(TAG, "already has handler-" + code);
        }
    }

    static void stopDownload(DownloadHandler pHandler) {
        Dispatcher.getInstance().stop(pHandler.getParams());
    }

    /**
     * pCode must be the params hashCode used as the registry key; an unknown code is only logged.
     */
    public static void finishDownload(int pErrorCode, int pCode) {
        if (hasTask(pCode)) {
            DownloadHandler handler = get(pCode);
            // mark as finished
            handler.setStatus(2);
            remove(pCode);
            // -3: paused because the network was lost
            if (-3 == pErrorCode) {
                // Checked before the add, so the alarm is started only for the first paused task.
                if (!hasPausedTasks()) {
                    startRepeatAlarm(handler.getContext());
                }
                sNetworkPausedInstances.add(handler);
            }
        } else {
            Log.e(TAG, "finish fail, not exist handler-" + pCode);
        }
    }

    /**
     * Handlers are retried with their last stored context. Wifi-only ones are skipped while on
     * mobile and stay in the set.
     */
    public static synchronized void restartAllPausedTasks(boolean pNowIsMobile) {
        for (Iterator<DownloadHandler> i = sNetworkPausedInstances.iterator(); i.hasNext();) {
            DownloadHandler handler = i.next();
            if (pNowIsMobile && handler.getParams().isOnlyWifi()) {
                continue;
            }
            Log.d(TAG, "create and start a async task");
            boolean result = handler.start(handler.getContext());
            Log.d(TAG, "start result=" + result);
            // A refused start stays paused for the next tick.
            if (result) {
                i.remove();
            }
        }
    }

    static synchronized boolean hasPausedTasks() {
        return !sNetworkPausedInstances.isEmpty();
    }

    private static void startRepeatAlarm(Context pContext) {
        RepeatAlarm.start(pContext);
    }

    public static synchronized void stopAllWifiOnlyTasks() {
        Log.d(TAG, "before stopAllWifiOnlyTasks, cache=" + sHandlerInstances);
        // stop itself removes no entry from the registry.
        for (int i = 0; i != sHandlerInstances.size(); ++i) {
            DownloadHandler handler = sHandlerInstances.valueAt(i);
            if (handler.getParams().isOnlyWifi()) {
                handler.stop();
            }
        }
    }

    public static synchronized void stopAll() {
        Log.d(TAG, "before stopAll, cache=" + sHandlerInstances);
        for (int i = 0; i != sHandlerInstances.size(); ++i) {
            DownloadHandler handler = sHandlerInstances.valueAt(i);
            handler.stop();
        }
    }

    private static synchronized void append(DownloadHandler pHandler, int pCode) {
        Log.d(TAG, "handler-" + pCode + " append");
        sHandlerInstances.put(pCode, pHandler);
    }

    private static synchronized DownloadHandler get(int pCode) {
        Log.d(TAG, "handler-" + pCode + " get");
        return sHandlerInstances.get(pCode);
    }

    private static synchronized boolean hasTask(int pCode) {
        // The null default makes a missing key count as absent.
        return null != sHandlerInstances.get(pCode, null);
    }

    static synchronized void remove(int pCode) {
        Log.d(TAG, "handler-" + pCode + " remove");
        sHandlerInstances.remove(pCode);
    }

}

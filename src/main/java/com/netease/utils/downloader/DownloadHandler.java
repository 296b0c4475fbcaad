/*
 * Represents one download: it holds the params, the Android context and a status that
 * DownloadProxy moves from 0 to 1 when it registers the task and to 2 when the task finishes.
 * start checks the status and the network, then hands the handler to DownloadProxy, which
 * registers it and asks the Dispatcher to begin. stop asks DownloadProxy to stop it through the
 * Dispatcher.
 */
package com.netease.utils.downloader;

import android.content.Context;
import android.util.Log;

import com.netease.utils.network.NetworkStatus;

public class DownloadHandler {

    private static final String TAG = "DownloadHandler";

    private int mStatus;

    private DownloadParams mParams;

    private Context mContext;

    int getStatus() {
        return mStatus;
    }

    void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    Context getContext() {
        return mContext;
    }

    void setContext(Context pContext) {
        mContext = pContext;
    }

    DownloadParams getParams() {
        return mParams;
    }

    void setParams(DownloadParams pParams) {
        mParams = pParams;
    }

    DownloadHandler(Context pContext, DownloadParams pParams) {
        setParams(pParams);
        // 0: initial, 1: started, 2: finished
        setStatus(0);
        setContext(pContext);
    }

    /**
     * Returns true only after handing off to DownloadProxy. A status of 2 does not block a new
     * start, which lets network-paused tasks be started again.
     */
    public boolean start(Context pContext) {
        boolean result = false;
        if (1 == getStatus()) {
            Log.w(TAG, "handler not start");
        } else if (!NetworkStatus.isConnected(pContext)) {
            Log.w(TAG, "no network connected");
        } else if (NetworkStatus.isConnectedMobile(pContext) && getParams().isOnlyWifi()) {
            Log.w(TAG, "this is a wifi only task");
        } else {
            setContext(pContext);
            Log.d(TAG, "handler to start");
            DownloadProxy.startDownload(this);
            result = true;
        }
        return result;
    }

    /**
     * Does not change the status itself; it stays 1 until DownloadProxy.finishDownload sets 2.
     */
    public boolean stop() {
        boolean result = false;
        if (2 == getStatus()) {
            Log.w(TAG, "handler not stop");
        } else {
            Log.d(TAG, "handler to stop");
            result = true;
            DownloadProxy.stopDownload(this);
        }
        return result;
    }

    @Override
    public String toString() {
        return "DownloadHandler{" +
                "mStatus=" + mStatus +
                ", mParams=" + mParams +
                ", mContext=" + mContext +
                '}';
    }
}

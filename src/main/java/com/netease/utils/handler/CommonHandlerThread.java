package com.netease.utils.handler;

import android.os.HandlerThread;

/**
 * The started HandlerThread that the downloads share for callbacks off the main thread.
 */
public class CommonHandlerThread extends HandlerThread {

    private static CommonHandlerThread sInstance;

    private CommonHandlerThread() {
        super("CommonHandlerThread");
    }

    public static synchronized CommonHandlerThread getInstance() {
        if (sInstance == null) {
            sInstance = new CommonHandlerThread();
            sInstance.start();
        }
        return sInstance;
    }
}

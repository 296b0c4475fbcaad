package com.netease.mpay;

import android.util.Log;

/** The account screens' debug log. */
public class LogUtils {
    public static void log(String message) {
        Log.d("mpay", message);
    }
}

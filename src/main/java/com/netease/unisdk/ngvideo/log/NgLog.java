package com.netease.unisdk.ngvideo.log;

import android.util.Log;

/**
 * The video SDK's log: android.util.Log, with info lines shown only in debug mode. A message is a
 * format only when arguments follow it, so paths and URLs holding '%' print as they are.
 */
public class NgLog {
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void i(String tag, String msg, Object... args) {
        if (sDebug) {
            Log.i(tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        return String.format(msg, args);
    }
}

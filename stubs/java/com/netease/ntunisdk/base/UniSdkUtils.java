package com.netease.ntunisdk.base;

import android.os.Build;

/** Stand-in for the channel SDK's helpers (a sign-in and billing SDK, not rebuilt). */
public class UniSdkUtils {
    public static String getMobileModel() {
        return Build.MODEL;
    }
}

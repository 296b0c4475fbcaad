/*
 * Returns the device's Settings.Secure.ANDROID_ID string, read through the given context's content
 * resolver.
 */
package com.netease.mpay.widget;

import android.content.Context;
import android.provider.Settings;

/** Facts about this device. */
public class DeviceInfo {
    public static String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

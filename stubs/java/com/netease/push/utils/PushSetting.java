package com.netease.push.utils;

import android.content.Context;

import com.netease.pushclient.PushManager;

/**
 * Stand-in for the push SDK's settings store. The app is known to the push service once
 * PushManager.start has registered it; before that there are no settings.
 */
public class PushSetting {
    public static AppInfo getAppInfo(Context context) {
        if (PushManager.storedDevId(context) == null) {
            return null;
        }
        return new AppInfo(context.getPackageName());
    }
}

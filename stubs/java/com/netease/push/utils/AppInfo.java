package com.netease.push.utils;

/**
 * Stand-in for the push SDK's per-app settings value: the package a notification opens and whether
 * it vibrates (off unless set).
 */
public class AppInfo {
    public String mPackageName;
    public boolean mbEnableVibrate;

    public AppInfo(String packageName) {
        mPackageName = packageName;
    }
}

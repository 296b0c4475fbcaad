package com.appsflyer;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK (an ad service, not rebuilt; it sends nothing
 * anywhere). It keeps the key it is given; each call prints and records one line "name(args)",
 * which takeCalls returns.
 */
public class AppsFlyerLib {
    private static final List<String> calls = new ArrayList<String>();
    private static String appsFlyerKey = null;

    private static synchronized void record(String call) {
        System.out.println("[AppsFlyerLib] " + call);
        calls.add(call);
    }

    /** The calls recorded since the last take, oldest first; the record is emptied. */
    public static synchronized List<String> takeCalls() {
        List<String> taken = new ArrayList<String>(calls);
        calls.clear();
        return taken;
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
        record("setAppsFlyerKey(" + key + ")");
    }

    public static void sendTracking(Context context) {
        record("sendTracking(" + appsFlyerKey + ")");
    }

    public static void setCurrencyCode(String code) {
        record("setCurrencyCode(" + code + ")");
    }

    public static void setCustomerUserId(String id) {
        record("setCustomerUserId(" + id + ")");
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> values) {
        record("trackEvent(" + eventName + ", " + values + ")");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String value) {
        record("sendTrackingWithEvent(" + eventName + ", " + value + ")");
    }

    public static void onActivityResume(Activity activity) {
        record("onActivityResume(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onActivityPause(Activity activity) {
        record("onActivityPause(" + activity.getClass().getSimpleName() + ")");
    }
}

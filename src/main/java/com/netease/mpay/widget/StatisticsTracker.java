package com.netease.mpay.widget;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The account screens' statistics. The collector they went to is not here: each event is printed,
 * and nothing is sent.
 */
public class StatisticsTracker {
    private static final Map<String, StatisticsTracker> TRACKERS = new HashMap<String, StatisticsTracker>();
    private final String name;

    private StatisticsTracker(String name) {
        this.name = name;
    }

    public static synchronized StatisticsTracker getInstance(Context ctx, String name) {
        if (!TRACKERS.containsKey(name)) {
            TRACKERS.put(name, new StatisticsTracker(name));
        }
        return TRACKERS.get(name);
    }

    public void trackEvent(Context ctx, String gameId, String deviceId, String category, String action,
            String label) {
        System.out.println("[" + name + " statistics] " + gameId + " " + deviceId + " " + category + " " + action
                + " " + label);
    }
}

package com.netease.mpay.widget;

import android.app.Activity;
import android.view.WindowManager;

/** Facts about an activity's window. */
public class WindowUtils {
    /** A fullscreen window is not resized for the keyboard (adjustResize has no effect on it). */
    public static boolean needsSoftInputResize(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}

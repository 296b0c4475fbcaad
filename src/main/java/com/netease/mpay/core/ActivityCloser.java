package com.netease.mpay.core;

import android.app.Activity;

import com.netease.mpay.Constants;

/** Closes an account screen and, through the result it leaves, the screens that opened it. */
public class ActivityCloser {
    public void close(Activity activity) {
        activity.setResult(Constants.RESULT_CLOSE);
        activity.finish();
    }
}

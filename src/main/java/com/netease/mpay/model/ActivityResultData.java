package com.netease.mpay.model;

import android.content.Intent;

/** What a screen opened for result gave back. */
public class ActivityResultData {
    public final int resultCode;
    public final Intent data;

    public ActivityResultData(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}

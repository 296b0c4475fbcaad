package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Acts on what a dialog offers. */
public class DialogHelper {
    /** Contacts customer service: opens its page, or dials its number. */
    public static void openContact(Activity activity, String label, String content) {
        boolean page = content.startsWith("http");
        activity.startActivity(new Intent(page ? Intent.ACTION_VIEW : Intent.ACTION_DIAL,
                Uri.parse(page ? content : "tel:" + content)).putExtra(Intent.EXTRA_TITLE, label));
    }
}

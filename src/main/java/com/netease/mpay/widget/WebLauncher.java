package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens a web page, with its title. */
public class WebLauncher {
    public static void open(Activity activity, String title, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title));
    }
}

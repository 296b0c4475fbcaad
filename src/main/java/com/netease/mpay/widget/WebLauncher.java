package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.netease.mpay.widget.webview.WebPageActivity;

/** Opens a web page, with its title, in the account screens' web page activity. */
public class WebLauncher {
    public static void open(Activity activity, String title, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, WebPageActivity.class)
                .putExtra(Intent.EXTRA_TITLE, title));
    }
}

/*
 * Turns a WebView load failure into an alert on the activity, whose button either retries through
 * the subclass's reload or closes the activity. A failure of the bundled local loading page always
 * offers a retry. Other failures are sorted by WebViewClient error code: URL, scheme and
 * authentication errors close the activity, while proxy authentication and every other code retry.
 * Nothing is shown once the activity is finishing.
 */
package com.netease.mpay.widget.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebViewClient;

import com.netease.mpay.LogUtils;
import com.netease.mpay.core.ActivityCloser;
import com.netease.mpay.widget.AlertHelper;
import com.netease.mpay.widget.RIdentifier;

public abstract class WebViewErrorHandler {

    /**
     * Called from the retry buttons' click handlers; subclasses decide how the page is loaded
     * again.
     */
    abstract void reload();

    /**
     * errorCode is compared with WebViewClient's ERROR_ constants, and failingUrl must be non-null
     * because equals is called on it.
     */
    void showLoadError(final Activity activity, int errorCode, String failingUrl) {
        // A dialog shown on a window that is already going away could fail, so finishing
        // activities get no alert.
        if (!activity.isFinishing()) {
            AlertHelper hp = new AlertHelper(activity);

            final String okButtonString = activity.getString(RIdentifier.string.ok);

            // The local loading page itself failed: offer a retry
            if (failingUrl.equals("file:///android_asset/netease_mpay/loading.html")) {
                hp.showAlert(activity.getString(RIdentifier.string.loading_error),
                        activity.getString(RIdentifier.string.loading_error_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                reload();
                            }
                        });
            } else {
                switch (errorCode) {
                    case WebViewClient.ERROR_BAD_URL:
                    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                        // The log line reads ERROR_BAD_URL for each of the four codes that fall
                        // through to here.
                        LogUtils.log("*** ERROR_BAD_URL ***");
                        hp.showAlert(activity.getString(RIdentifier.string.bad_url_error),
                                okButtonString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new ActivityCloser().close(activity);
                                    }
                                });
                        break;

                    // Proxy authentication failures get the connection-error text but the same
                    // retry action as the default case.
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                        hp.showAlert(activity.getString(RIdentifier.string.connect_error),
                                okButtonString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        reload();
                                    }
                                });
                        break;

                    default:
                        hp.showAlert(activity.getString(RIdentifier.string.network_error),
                                okButtonString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        reload();
                                    }
                                });
                        break;
                }
            }
        }
    }
}

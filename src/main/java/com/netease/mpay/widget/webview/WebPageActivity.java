/*
 * Shows one web page in a WebView that fills the window. The title and URL come from the launching
 * Intent, and SoftInputResizer is attached after the content view is set. Load errors go to a
 * WebViewErrorHandler whose reload reloads the same WebView.
 */
package com.netease.mpay.widget.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The account screens' web page: shows the Intent's URL, under its title (Intent.EXTRA_TITLE). */
public class WebPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        final WebView webView = new WebView(this);
        setContentView(webView);
        SoftInputResizer.attach(this);
        final WebViewErrorHandler errors = new WebViewErrorHandler() {
            @Override
            void reload() {
                webView.reload();
            }
        };
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Each error reported through this callback is passed on with its code and failing
                // URL.
                errors.showLoadError(WebPageActivity.this, errorCode, failingUrl);
            }
        });
        webView.loadUrl(getIntent().getDataString());
    }
}

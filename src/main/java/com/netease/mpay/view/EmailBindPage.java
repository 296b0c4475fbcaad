/*
 * Each call to show creates a new EmailBindView with the stored listener and shows it, so the view
 * and its cached state start fresh every time the page is shown.
 */
package com.netease.mpay.view;

import android.app.Activity;

import com.dodola.rocoo.Hack;
import com.netease.mpay.widget.RIdentifier;

public abstract class EmailBindPage extends BasePage {

    private EmailBindView emailView;
    private EmailBindView.EmailBindListener listener;

    public EmailBindPage(Activity activity, EmailBindView.EmailBindListener listener) {
        super(activity, RIdentifier.layout.email_bind_page);
        this.listener = listener;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public void show() {
        super.show();
        emailView = new EmailBindView(activity, listener);
        emailView.show();
    }
}

package com.netease.mpay.view;

import android.app.Activity;

import com.netease.mpay.widget.RIdentifier;

/** The page that binds an account, or logs in with one, by name and password. */
public abstract class AccountBindPage extends BasePage {
    private final AccountBindView.BindListener listener;
    private final String account;

    /** account fills the name field; the password field starts empty whatever password is given. */
    public AccountBindPage(Activity activity, AccountBindView.BindListener listener, String account, String password) {
        super(activity, RIdentifier.layout.account_bind_page);
        this.listener = listener;
        this.account = account;
    }

    /** Binding gets the new layout of the form's buttons, logging in the old one. */
    @Override
    public void show() {
        super.show();
        new AccountBindView(activity, listener, isBindMode(), account, null).show();
    }

    protected abstract boolean isBindMode();
}

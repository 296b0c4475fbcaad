package com.netease.mpay.model;

import android.content.Intent;

/** The account bind or login page: which of the two, and the account and password to start with. */
public class AccountBindArgs extends FlowModel {
    public final boolean isBindMode;
    public final String account;
    public final String password;

    public AccountBindArgs(Intent intent) {
        super(intent);
        isBindMode = intent.getBooleanExtra("bindMode", false);
        account = intent.getStringExtra("account");
        password = intent.getStringExtra("password");
    }

    /** The app, user and extra that a page opened from this one runs for. */
    public ModelArgs getLaunchParams() {
        return new ModelArgs(getAppId(), getUserId(), getExtra());
    }
}

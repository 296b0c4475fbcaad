package com.netease.mpay.model;

import android.content.Intent;

import com.netease.mpay.model.FlowInfo.FlowMode;

/** The login code check: the phone the code went to and the temporary token it is checked with. */
public class LoginModel extends FlowModel {
    public final String tempToken;
    public final String account;
    public final String phone;
    public final FlowMode mode;
    public final boolean remember;

    public LoginModel(Intent intent) {
        super(intent);
        tempToken = intent.getStringExtra("tempToken");
        account = intent.getStringExtra("account");
        phone = intent.getStringExtra("phone");
        String name = intent.getStringExtra("mode");
        mode = name == null ? null : FlowMode.valueOf(name);
        remember = intent.getBooleanExtra("remember", false);
    }
}

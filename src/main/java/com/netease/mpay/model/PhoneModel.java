package com.netease.mpay.model;

import android.content.Intent;

/** The phone verification: the user's token, phone and whether that phone is bound already. */
public class PhoneModel extends FlowModel {
    public final String token;
    public final boolean bound;
    public final String phone;

    public PhoneModel(Intent intent) {
        super(intent);
        token = intent.getStringExtra("token");
        bound = intent.getBooleanExtra("bound", false);
        phone = intent.getStringExtra("phone");
    }
}

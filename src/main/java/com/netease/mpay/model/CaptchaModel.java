package com.netease.mpay.model;

import android.content.Intent;

/** The captcha step: the account it is for and how the captcha is shown. */
public class CaptchaModel extends FlowModel {
    public final String account;
    public final boolean needRetry;
    public final String userToken;
    public final Config config = new Config();
    public final String hint;
    /** The captcha's show type, handed to the image loader. */
    public final int showType;

    public static class Config {
        /** Whether a captcha may be typed in; off, the screen only goes next or back. */
        public boolean enabled;
    }

    public CaptchaModel(Intent intent) {
        super(intent);
        account = intent.getStringExtra("account");
        needRetry = intent.getBooleanExtra("needRetry", false);
        userToken = intent.getStringExtra("userToken");
        config.enabled = intent.getBooleanExtra("captchaEnabled", true);
        hint = intent.getStringExtra("hint");
        showType = intent.getIntExtra("showType", 0);
    }
}

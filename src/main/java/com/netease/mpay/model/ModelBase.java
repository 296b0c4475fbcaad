package com.netease.mpay.model;

import android.content.Intent;

/** The arguments or the result of an account screen, carried in an Intent's extras. */
public abstract class ModelBase {
    public Intent toIntent() {
        return new Intent();
    }

    public static class ModelArgs {
        final String appId;
        final String userId;
        final String extra;

        public ModelArgs(String appId, String userId, String extra) {
            this.appId = appId;
            this.userId = userId;
            this.extra = extra;
        }
    }
}

package com.netease.mpay.task;

import android.content.Context;

/** Logs in with an account and its password, or binds that account to the user. */
public class AccountLoginTask extends AccountTask {
    public AccountLoginTask(Context ctx, String gameId, String userId, String account, String code,
            boolean loginMode, Callback callback) {
        super(ctx, "account/login", callback, "gameId", gameId, "userId", userId, "account", account,
                "code", code, "loginMode", loginMode);
    }
}

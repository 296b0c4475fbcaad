package com.netease.mpay.task;

import android.content.Context;

/** Binds an e-mail to the user, with the code sent to its mobile, and signs in. */
public class EmailBindTask extends AccountTask {
    /** mobileId: the id of the e-mail's mobile that got the code. */
    public EmailBindTask(Context ctx, String gameId, String userId, String mobileId, String code, String email,
            boolean login, Callback callback) {
        super(ctx, "email/bind", callback, "gameId", gameId, "userId", userId, "password", mobileId, "code", code,
                "email", email, "login", login);
    }
}

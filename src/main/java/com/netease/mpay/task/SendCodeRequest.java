package com.netease.mpay.task;

import android.content.Context;

/** Sends the code that the user's phone got, for a phone that is bound already or is to be bound. */
public class SendCodeRequest extends ApiRequest {
    public SendCodeRequest(Context ctx, String appId, String userId, String token, String code,
            boolean bound, ApiCallback callback) {
        super(ctx, "phone/code", callback, "appId", appId, "userId", userId, "token", token,
                "code", code, "bound", bound);
    }
}

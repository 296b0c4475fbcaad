package com.netease.mpay.task;

import android.content.Context;

import org.json.JSONObject;

/** Checks a login code sent by SMS, with the temporary token of the login under way. */
public class CodeRequest extends BaseTask {
    private final ErrorCallback<Void> callback;

    public CodeRequest(Context ctx, String appId, String userId, String tempToken, String code,
            ErrorCallback<Void> callback) {
        super(ctx, "login/code", "appId", appId, "userId", userId, "tempToken", tempToken, "code", code);
        this.callback = callback;
    }

    @Override
    protected void onReply(String url, JSONObject reply) {
        callback.handleResult(null);
    }

    @Override
    protected void onError(ErrorCallback.ErrorType type, String message) {
        callback.onError(type, message);
    }
}

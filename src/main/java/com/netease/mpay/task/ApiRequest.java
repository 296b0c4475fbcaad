/*
 * Base for calls whose reply becomes a ServerResponse. BaseTask posts the fields and, on the main
 * thread, this class passes the reply and its URL to the ApiCallback, or passes the error kind
 * unchanged.
 */
package com.netease.mpay.task;

import android.content.Context;

import com.netease.mpay.server.response.ServerResponse;

import org.json.JSONObject;

/** A call whose reply says what comes next (ServerResponse). */
public abstract class ApiRequest extends BaseTask {
    private final ApiCallback callback;

    protected ApiRequest(Context ctx, String path, ApiCallback callback, Object... namesAndValues) {
        super(ctx, path, namesAndValues);
        this.callback = callback;
    }

    @Override
    protected void onReply(String url, JSONObject reply) {
        callback.onSuccess(url, new ServerResponse(reply));
    }

    @Override
    protected void onError(ErrorCallback.ErrorType type, String message) {
        // Unlike the account tasks, the kind is not mapped, so a network failure stays
        // ERR_NETWORK.
        callback.onError(type, message);
    }

    public interface ApiCallback {
        void onError(ErrorCallback.ErrorType errorType, String errorMessage);

        void onSuccess(String requestUrl, ServerResponse result);
    }
}

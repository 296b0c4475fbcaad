/*
 * Runs a sign-in call through BaseTask and turns its outcome into Callback calls on the main
 * thread. A reply becomes onSuccess with the reply's tag and an AccountResponse. An error becomes
 * onFailure, with its kind mapped for account tasks.
 */
package com.netease.mpay.task;

import android.content.Context;

import com.netease.mpay.server.response.AccountResponse;
import com.netease.mpay.task.callback.RequestCallback;

import org.json.JSONObject;

/** A call that signs an account in; the reply's "tag" says how. */
public abstract class AccountTask extends BaseTask {
    private final Callback callback;

    protected AccountTask(Context ctx, String path, Callback callback, Object... namesAndValues) {
        super(ctx, path, namesAndValues);
        this.callback = callback;
    }

    public void start() {
        execute();
    }

    @Override
    protected void onReply(String url, JSONObject reply) {
        callback.onSuccess(reply.optString("tag"), new AccountResponse(reply));
    }

    @Override
    protected void onError(ErrorCallback.ErrorType type, String message) {
        // requestError maps the kind, so an unreachable server arrives here as ERR_RETRY.
        callback.onFailure(requestError(type), message);
    }

    public interface Callback {
        void onSuccess(String tag, AccountResponse response);

        void onFailure(RequestCallback.ErrorType type, String description);
    }
}

/*
 * Posts the e-mail to "email/mobiles" and hands the callback a RelatedMobilesResponse built from
 * the reply. On failure it hands over an error kind mapped by requestError, so an unreachable
 * server becomes ERR_RETRY.
 */
package com.netease.mpay.task;

import android.content.Context;

import com.netease.mpay.server.response.urslogin.RelatedMobilesResponse;
import com.netease.mpay.task.callback.RequestCallback;

import org.json.JSONObject;

/** Looks up the mobiles tied to an e-mail. */
public class QueryMobileTask extends BaseTask {
    private final RequestCallback<RelatedMobilesResponse> callback;

    public QueryMobileTask(Context ctx, String gameId, String userId, String email,
            RequestCallback<RelatedMobilesResponse> callback) {
        super(ctx, "email/mobiles", "gameId", gameId, "userId", userId, "email", email);
        this.callback = callback;
    }

    /**
     * Each call starts its own background thread, so calling twice posts the request twice.
     */
    public void start() {
        execute();
    }

    @Override
    protected void onReply(String url, JSONObject reply) {
        callback.onSuccess(new RelatedMobilesResponse(reply));
    }

    @Override
    protected void onError(ErrorCallback.ErrorType type, String message) {
        callback.onFailure(requestError(type), message);
    }
}

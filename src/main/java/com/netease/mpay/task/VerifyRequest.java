package com.netease.mpay.task;

import android.content.Context;

import com.netease.mpay.server.entity.ServerNotice;

import org.json.JSONObject;

/**
 * Asks whether the user's phone is verified, and for the security centre and any suspend notice; or,
 * made with a Target, has a code sent to a mobile.
 */
public class VerifyRequest extends BaseTask {
    private final VerifyErrorCallback errorCallback;
    private final VerifyCallback callback;

    /** withNotice asks the server to include a suspend notice when there is one. */
    public VerifyRequest(Context ctx, String appId, String userId, VerifyErrorCallback errorCallback,
            boolean withNotice, VerifyCallback callback) {
        super(ctx, "phone/verify", "appId", appId, "userId", userId, "token", errorCallback.token,
                "notice", withNotice);
        this.errorCallback = errorCallback;
        this.callback = callback;
    }

    /** Sends a code to the target's number; withNotice asks for customer service to contact if it is refused. */
    public VerifyRequest(Context ctx, String gameId, String userId, Target target, boolean withNotice,
            VerifyCallback callback) {
        super(ctx, "code/send", "gameId", gameId, "userId", userId, "number", target.number, "type", target.type,
                "notice", withNotice);
        this.errorCallback = null;
        this.callback = callback;
    }

    public void start() {
        execute();
    }

    @Override
    protected void onReply(String url, JSONObject reply) {
        if (errorCallback == null) {
            JSONObject notice = reply.optJSONObject("notice");
            if (reply.optBoolean("sent")) {
                callback.onSuccess();
            }
            else {
                callback.onFailure(reply.optString("message"), notice == null ? null
                        : new com.netease.mpay.server.notice.ServerNotice(notice.optString("label"),
                                notice.optString("content")));
            }
            return;
        }
        if (!reply.optBoolean("verified")) {
            callback.onFailure();
            return;
        }
        JSONObject notice = reply.optJSONObject("notice");
        callback.onResult(reply.optString("securityCenterUrl"), notice == null ? null
                : new ServerNotice(notice.optString("title"), notice.optString("url")));
    }

    @Override
    protected void onError(ErrorCallback.ErrorType type, String message) {
        if (errorCallback == null) {
            callback.onFailure(message, null);
        }
        else {
            errorCallback.onError(message);
        }
    }

    /** Gets the errors of a check made with the given token. */
    public abstract static class VerifyErrorCallback {
        final String token;

        public VerifyErrorCallback(String token) {
            this.token = token;
        }

        public abstract void onError(String errorMessage);
    }

    public abstract static class VerifyCallback {
        /** Verified: the security centre's URL and the suspend notice, or null. */
        public void onResult(String securityCenterUrl, ServerNotice suspend) {
        }

        /** Not verified yet. */
        public void onFailure() {
        }

        /** The code was sent. */
        public void onSuccess() {
        }

        /** The code was not sent: why, and the customer service to contact, or null. */
        public void onFailure(String message, com.netease.mpay.server.notice.ServerNotice contact) {
        }
    }

    /** Where a code goes: the number, and what it is for. */
    public static class Target {
        final String number;
        final String type;

        public Target(String number, String type) {
            this.number = number;
            this.type = type;
        }
    }
}

package com.netease.mpay.task;

import android.content.Context;

import com.netease.mpay.server.entity.ServerNotice;

import org.json.JSONObject;

/** Asks whether the user's phone is verified, and for the security centre and any suspend notice. */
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

    @Override
    protected void onReply(String url, JSONObject reply) {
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
        errorCallback.onError(message);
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
    }
}

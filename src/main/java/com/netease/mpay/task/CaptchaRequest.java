/*
 * Posts the typed captcha to "captcha/check"; the reply reaches the ApiCallback as a
 * ServerResponse naming the next screen.
 */
package com.netease.mpay.task;

import android.content.Context;

/** Submits the captcha typed for an account. */
public class CaptchaRequest extends ApiRequest {
    public CaptchaRequest(Context ctx, String appId, String userId, String account, boolean needRetry,
            String code, ApiCallback callback) {
        super(ctx, "captcha/check", callback, "appId", appId, "userId", userId, "account", account,
                "needRetry", needRetry, "code", code);
    }
}

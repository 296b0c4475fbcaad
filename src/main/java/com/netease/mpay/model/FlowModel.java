package com.netease.mpay.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.Constants;

/** The arguments of one account screen: the app and user it runs for, read from its Intent. */
public class FlowModel extends ModelBase {
    private final String appId;
    private final String userId;
    private final String extra;
    private final Bundle data;

    public FlowModel(Intent intent) {
        appId = intent.getStringExtra("appId");
        userId = intent.getStringExtra("userId");
        extra = intent.getStringExtra("extra");
        data = null;
    }

    /** Arguments for another screen; data, if any, goes into its Intent too. */
    public FlowModel(ModelArgs args, Bundle data) {
        appId = args.appId;
        userId = args.userId;
        extra = args.extra;
        this.data = data;
    }

    public String getAppId() {
        return appId;
    }

    /** The game the screens run for: the app's id. */
    public String getGameId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public Intent toIntent() {
        Intent intent = new Intent().putExtra("appId", appId).putExtra("userId", userId)
                .putExtra("extra", extra);
        if (data != null) {
            intent.putExtras(data);
        }
        return intent;
    }

    /** Ends the screen with the given result. */
    public void finish(Context ctx, ModelBase result) {
        ((Activity) ctx).setResult(Activity.RESULT_OK, result.toIntent());
        ((Activity) ctx).finish();
    }

    /** Ends the screen with the account that signed in. */
    public void finishWithResult(Context ctx, LoginResult result) {
        finish(ctx, result);
    }

    /** Ends the screen, telling its opener to log in with the given token or account. */
    public void login(Context ctx, String token) {
        ((Activity) ctx).setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.EXTRA_LOGIN, token));
        ((Activity) ctx).finish();
    }
}

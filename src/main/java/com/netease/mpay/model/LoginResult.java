package com.netease.mpay.model;

import android.content.Intent;

import com.netease.mpay.Constants;
import com.netease.mpay.server.response.AccountResponse;

/** The account a screen signed in, for the game: how (tag), its token and its name. */
public class LoginResult extends ModelBase {
    private final String tag;
    private final AccountResponse response;

    public LoginResult(String tag, AccountResponse response) {
        this.tag = tag;
        this.response = response;
    }

    @Override
    public Intent toIntent() {
        return new Intent().putExtra("tag", tag).putExtra(Constants.EXTRA_LOGIN, response.token)
                .putExtra("account", response.account);
    }
}

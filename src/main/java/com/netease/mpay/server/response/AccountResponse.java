package com.netease.mpay.server.response;

import org.json.JSONObject;

/** The server's reply to a sign-in: the account's token and name. */
public class AccountResponse {
    public final String token;
    public final String account;

    public AccountResponse(JSONObject reply) {
        token = reply.optString("token");
        account = reply.optString("account");
    }
}

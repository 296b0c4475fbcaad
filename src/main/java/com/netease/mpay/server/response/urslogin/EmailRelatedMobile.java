package com.netease.mpay.server.response.urslogin;

import org.json.JSONObject;

/** A mobile tied to an e-mail: its id (bound with), its shown number and the number a code goes to. */
public class EmailRelatedMobile {
    public final String id;
    public final String mobile;
    public final String number;

    public EmailRelatedMobile(JSONObject item) {
        id = item.optString("id");
        mobile = item.optString("mobile");
        number = item.optString("number");
    }
}

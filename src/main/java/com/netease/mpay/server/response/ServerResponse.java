package com.netease.mpay.server.response;

import org.json.JSONObject;

/** A server reply that says which screen comes next ("next", or none) and with what ("data"). */
public class ServerResponse {
    public final String next;
    public final JSONObject data;

    public ServerResponse(JSONObject reply) {
        next = reply.optString("next", null);
        data = reply.optJSONObject("data");
    }
}

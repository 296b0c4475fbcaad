/*
 * Turns a reply's "mobiles" array into EmailRelatedMobile items, kept in array order.
 */
package com.netease.mpay.server.response.urslogin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The mobiles tied to an e-mail (EmailRelatedMobile items). */
public class RelatedMobilesResponse {
    public final List mobiles = new ArrayList();

    public RelatedMobilesResponse(JSONObject reply) {
        JSONArray items = reply.optJSONArray("mobiles");
        // A reply with no "mobiles" array leaves the list empty instead of failing.
        for (int i = 0; items != null && i < items.length(); i++) {
            mobiles.add(new EmailRelatedMobile(items.optJSONObject(i)));
        }
    }
}

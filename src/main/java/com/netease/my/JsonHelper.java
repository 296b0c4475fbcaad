package com.netease.my;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads a JSON object into a plain map for the SDK bridges. Every value is a string: numbers and
 * booleans as their text, nested objects and arrays as their JSON text, and a JSON null as null.
 */
public class JsonHelper {
    @SuppressWarnings("rawtypes")
    public static HashMap toMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value == JSONObject.NULL ? null : value.toString());
        }
        return map;
    }
}

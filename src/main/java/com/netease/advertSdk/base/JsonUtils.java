package com.netease.advertSdk.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the ad SDK bridges.
 */
public class JsonUtils {

	private static final String TAG = "JsonUtils";

	// Each key of the JSON object becomes a string in the Bundle; text that is not a JSON object
	// gives an empty Bundle.
	public static Bundle jsonStringToBundle(String json) {
		Bundle bundle = new Bundle();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				bundle.putString(key, obj.get(key).toString());
			}
		} catch (JSONException e) {
			Log.e(TAG, "not a json object: " + json);
		}
		return bundle;
	}

	// True only for the text of a JSON object.
	public static boolean isJson(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		try {
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	// Nested objects become maps too; every other value stays as JSONObject holds it.
	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			map.put(key, value instanceof JSONObject ? jsonToMap((JSONObject) value) : value);
		}
		return map;
	}
}

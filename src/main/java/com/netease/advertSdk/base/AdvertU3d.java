/*
 * Bridges calls from Unity scripts to AdvertMgr. getInst initialises AdvertMgr.getInst() with the
 * Activity read reflectively from UnityPlayer.currentActivity, then caches it until destroyInst
 * clears the cache. trackEvent takes channel details as a JSON object string plus an optional JSON
 * bundle, and makes one AdvertMgr trackEvent call per key.
 */
package com.netease.advertSdk.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a bridge method for unity3d 
 * 
 */
public class AdvertU3d {

	private static final String TAG = "AdvertU3d";
	private static AdvertU3d instU3d;
	private static AdvertMgr inst;
	private static Class<?> unityPlayClass;

	private static Class<?> getUnityPlayerClass() throws ClassNotFoundException {
		if (unityPlayClass == null) {
			// The class is resolved by name at runtime, so this code compiles without Unity on the
			// classpath. The result is cached after the first lookup.
			unityPlayClass = Class.forName("com.unity3d.player.UnityPlayer");
		}
		return unityPlayClass;
	}

	public static AdvertU3d getInstU3d() {
		if (instU3d == null) {
			instU3d = new AdvertU3d();
		}
		return instU3d;
	}
	
	public static AdvertMgr getInst() throws IllegalAccessException,IllegalArgumentException, NoSuchFieldException, ClassNotFoundException {
		if (inst == null) {
			Log.i(TAG, "AdvertU3d init!");
			// 用UnityPlayer.currentActivity初始化
			AdvertMgr.getInst().init(
					(Context) getUnityPlayerClass().getField("currentActivity").get(null));
			// Cached so later calls skip initialisation. After destroyInst the next call
			// initialises again.
			inst = AdvertMgr.getInst();
		}
		return inst;
	}
	
	public static void destroyInst() {
		Log.i(TAG, "AdvertU3d destroy!");
		inst = null;
	}

	public static void trackEvent(String eventName, String chnlDtl) {
		// The empty bundle string makes the three-argument overload use an empty Bundle.
		trackEvent(eventName, chnlDtl, "");
	}

	// 与unity3d交互的方法
	public static void trackEvent(String eventName, String chnlDtl, String bundle) {
		if (TextUtils.isEmpty(chnlDtl)) {
			Log.e(TAG, "chnlDtl is null");
		} else {
			Bundle bdl = new Bundle();
			if (!TextUtils.isEmpty(bundle)) {
				bdl = JsonUtils.jsonStringToBundle(bundle);
			}
			JSONObject json;
			try {
				json = new JSONObject(chnlDtl);
				Iterator<String> keysItr = json.keys();
				while (keysItr.hasNext()) {
					String key = keysItr.next();
					Object value = json.get(key);
					Log.d(TAG, "param : " + value.toString());
					// For chnlDtl {"a":"x","b":2} this makes two calls, ("a","x") and ("b","2"),
					// which share one Bundle. Invalid JSON is printed and nothing is sent.
					AdvertMgr.getInst().trackEvent(eventName, key, value.toString(), bdl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

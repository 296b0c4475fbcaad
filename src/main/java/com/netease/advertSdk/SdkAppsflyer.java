/*
 * Sends install, login, registration, level, purchase and custom events to the AppsFlyer SDK
 * through static methods that share one stored context, dev key and currency code. init must run
 * first. It stores the context and, when both key and context are present, registers the key,
 * starts tracking and sets the currency. The event handlers check the stored context, then call
 * trackEvent with a value map where one is needed. handleLogin also starts a background lookup of
 * the Google advertising id, and the result becomes the customer user id. onResume and onPause
 * forward activity lifecycle calls.
 */
package com.netease.advertSdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.netease.advertSdk.base.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监控类（使用appsflyer）
 * 
 */
public class SdkAppsflyer {

	private static final String TAG = "SdkAppsflyer";
	private static String devKey;
	private static String currencyCode;
	/**
	 * Assigned only in init and read by every handler. Until init has run, the handlers that check
	 * it log an error and do nothing.
	 */
	private static Context ctx;

	public static void init(Context mCtx, String mDevKey, String mCurrencyCode) {
		Log.i(TAG, "appsflyer init!");
		// The fields are assigned before validation, so ctx is kept even when the key is empty,
		// and the handlers check only ctx.
		devKey = mDevKey;
		ctx = mCtx;
		currencyCode = mCurrencyCode;

		if (TextUtils.isEmpty(devKey)) {
			Log.e(TAG, "devKey is null");
		} else if (ctx == null) {
			Log.e(TAG, "ctx is null");
		} else {

			// 设置dev key并开始上报
			AppsFlyerLib.setAppsFlyerKey(devKey);
			AppsFlyerLib.sendTracking(ctx.getApplicationContext());
			Log.d(TAG, "CurrencyCode = " + currencyCode);
			// The currency is set only after tracking has started, and only when a non-empty code
			// was given.
			if (!TextUtils.isEmpty(currencyCode)) {
				AppsFlyerLib.setCurrencyCode(currencyCode);//设置货币单位
			}	
		}
	}
	
	/** 
     * 获取google广告ID，并设为customer user id
     */
    public static void getAdvertisingId() {
        // The lookup runs in doInBackground because getAdvertisingIdInfo blocks and must not run
        // on the main thread. onPostExecute then hands the result back on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                	AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
					// Any of the four caught failures leaves adInfo null. A null id then reaches
					// onPostExecute, where handleCustomerUserId logs it and sets nothing.
					return adInfo == null ? null : adInfo.getId();
                }

                @Override
                protected void onPostExecute(String id) {
                    Log.i(TAG, "android advertising id:" + id);
                    handleCustomerUserId(id);
                }
            };
        task.execute();
    }

	public static void handleLogin(String userId) {
		if (ctx == null) {
			Log.e(TAG, "ctx is null");
		} else {
			// The id lookup completes later, so af_login is tracked without waiting for the
			// customer user id to be set.
			getAdvertisingId();
			
			AppsFlyerLib.trackEvent(ctx, "af_login", null);
		}
	}

	public static void handleRegister(String method) {
		if (ctx == null) {
			Log.e(TAG, "ctx is null");
		} else {
			Log.d(TAG, "method = " + method);
			Map<String, Object> eventValues = new HashMap<String, Object>();
			// An empty method still sends af_complete_registration, with an empty value map.
			if (!TextUtils.isEmpty(method)) {
				eventValues.put("af_registration_method", method);
			}
			AppsFlyerLib.trackEvent(ctx, "af_complete_registration", eventValues);
		}
	}

	public static void handleLevel(String level) {
		if (TextUtils.isEmpty(level)) {
			Log.e(TAG, "level is null");
		} else if (ctx == null) {
			Log.e(TAG, "ctx is null");
		} else {
			Log.d(TAG, "level = " + level);
			Map<String, Object> eventValues = new HashMap<String, Object>();
			eventValues.put("af_level", level);

			AppsFlyerLib.trackEvent(ctx, "af_level_achieved", eventValues);
		}
	}

	public static void handlePurchase(String money) {
		if (TextUtils.isEmpty(money)) {
			Log.e(TAG, "money is null");
		} else if (ctx == null) {
			Log.e(TAG, "ctx is null");
		} else {
			Map<String, Object> eventValues = new HashMap<String, Object>();
			// The amount is passed as the raw string, for example "9.99". The currency unit comes
			// from the code set in init.
			eventValues.put("af_revenue", money);
			
			AppsFlyerLib.trackEvent(ctx, "af_purchase", eventValues);
		}
	}

	public static void handleCustomerUserId(String userId) {
		if (TextUtils.isEmpty(userId)) {
			Log.e(TAG, "userId is null");
		} else {
			AppsFlyerLib.setCustomerUserId(userId);
		}
	}

	// 自定义事件：eventValue可以是json字符串，也可以是普通的非格式字符串
	public static void handleCustomEvent(String eventName, String eventValue) {
		// A missing name is logged. A null ctx, unlike in the other handlers, returns without any
		// log.
		if (TextUtils.isEmpty(eventName)) {
			Log.e(TAG, "eventName is null");
		} else if (ctx == null) {
		} else {
			// Text that JsonUtils.isJson accepts is parsed, and its fields become the event
			// values. Any other text is sent as a single value through sendTrackingWithEvent.
			if (JsonUtils.isJson(eventValue)) {
				JSONObject json;
				try {
					json = new JSONObject(eventValue);
					AppsFlyerLib.trackEvent(ctx.getApplicationContext(),eventName,JsonUtils.jsonToMap(json));
				} catch (JSONException e) {
					// A parse failure is only printed, and no event is sent.
					e.printStackTrace();
				}
			} else {
				AppsFlyerLib.sendTrackingWithEvent(ctx.getApplicationContext(), eventName, eventValue);
			}
		}
	}

	public static void onResume() {
		if (ctx != null) {
			// The cast requires that init was given an Activity rather than some other Context.
			AppsFlyerLib.onActivityResume((Activity)ctx);
		}
	}

	public static void onPause() {
		if (ctx != null) {
			AppsFlyerLib.onActivityPause((Activity)ctx);
		}
	}
}

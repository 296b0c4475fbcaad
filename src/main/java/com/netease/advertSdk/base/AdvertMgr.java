package com.netease.advertSdk.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.netease.advertSdk.SdkAppsflyer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hands ad-tracking events to the ad network they name. AppsFlyer ("appsflyer") is the one
 * network this client carries; its keys come from the settings file advert.properties.
 */
public class AdvertMgr {

	private static final String TAG = "AdvertMgr";
	private static final String CONFIG_FILE = "advert.properties";
	private static final String PLATFORM_APPSFLYER = "appsflyer";
	private static AdvertMgr inst;

	public static AdvertMgr getInst() {
		if (inst == null) {
			inst = new AdvertMgr();
		}
		return inst;
	}

	// A missing settings file leaves every key empty, so tracking is not started.
	public void init(Context ctx) {
		Properties config = new Properties();
		InputStream in = AdvertMgr.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		try {
			if (in != null) {
				config.load(in);
				in.close();
			} else {
				Log.e(TAG, CONFIG_FILE + " is missing");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		SdkAppsflyer.init(ctx, config.getProperty(AdvertConstProp.APPSFLYER_DEV_KEY),
				config.getProperty(AdvertConstProp.APPSFLYER_CURRENCY_CODE));
	}

	// The Bundle carries extras for networks that take them; AppsFlyer takes none.
	public void trackEvent(String eventName, String platform, String value, Bundle extras) {
		Log.i(TAG, "trackEvent " + eventName + " " + platform + " " + value);
		if (!PLATFORM_APPSFLYER.equals(platform)) {
			Log.e(TAG, "no ad network " + platform);
		} else if (AdvertConstProp.AD_SDK_REGISTRATION.equals(eventName)) {
			SdkAppsflyer.handleRegister(value);
		} else if (AdvertConstProp.AD_SDK_PURCHASE.equals(eventName)) {
			SdkAppsflyer.handlePurchase(value);
		} else if (AdvertConstProp.AD_SDK_LEVEL.equals(eventName)) {
			SdkAppsflyer.handleLevel(value);
		} else if (AdvertConstProp.AD_SDK_CUSTOM_USERID.equals(eventName)) {
			SdkAppsflyer.handleCustomerUserId(value);
		} else if (AdvertConstProp.AD_SDK_ON_RESUME.equals(eventName)) {
			SdkAppsflyer.onResume();
		} else if (AdvertConstProp.AD_SDK_ON_PAUSE.equals(eventName)) {
			SdkAppsflyer.onPause();
		} else {
			SdkAppsflyer.handleCustomEvent(eventName, value);
		}
	}
}

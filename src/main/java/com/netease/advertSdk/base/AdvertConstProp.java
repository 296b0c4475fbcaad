/*
 * Holds string constants of two kinds. The first kind is setting keys, grouped by ad network,
 * whose values repeat their own names. The second kind is event names, whose values drop the
 * AD_SDK_ prefix, except for the custom user id. Callers compare against the values, so changing a
 * value changes what they match, while renaming a constant alone does not.
 */
package com.netease.advertSdk.base;

/**
 * App information constant
 * 
 */
public interface AdvertConstProp {
	
	// 是否开启debug模式
	public static final String DEBUG = "DEBUG";

	// =======================InMobi===============================
	public static final String INMOBI_PROPERTY_ID = "INMOBI_PROPERTY_ID";
	/**
	 * Has its own value, distinct from the first property id key, so both ids can be configured
	 * side by side.
	 */
	public static final String INMOBI2_PROPERTY_ID = "INMOBI2_PROPERTY_ID";
	
	// =======================PARTYTRACK===============================
	public static final String PARTYTRACK_APPID = "PARTYTRACK_APPID";
	public static final String PARTYTRACK_APPKEY = "PARTYTRACK_APPKEY";
	
	// =======================FACEBOOK===============================
	public static final String FACEBOOK_APPID = "FACEBOOK_APPID";
	/**
	 * Like the other keys in its group, the value equals the constant name.
	 */
	public static final String FB_VALUE2SUM = "FB_VALUE2SUM";

	// =======================Google analy===============================
	public static final String GOOGLE_ANALYTICS_TRACKING_ID = "GOOGLE_ANALYTICS_TRACKING_ID";
	public static final String GOOGLE_ANALYTICS_CONFIG_XML = "GOOGLE_ANALYTICS_CONFIG_XML";
	public static final String GOOGLE_ANALYTICS_EVENT = "GOOGLE_ANALYTICS_EVENT";
	/**
	 * This group has four keys: tracking id, config xml, event and screen. Each is valued as its
	 * own name.
	 */
	public static final String GOOGLE_ANALYTICS_SCREEN = "GOOGLE_ANALYTICS_SCREEN";
	// =======================Admob===============================
	public static final String ADMOB_CONVERSION_ID = "ADMOB_CONVERSION_ID";
	
	// =======================Appsflyer===============================
	public static final String APPSFLYER_DEV_KEY = "APPSFLYER_DEV_KEY";
	public static final String APPSFLYER_CURRENCY_CODE = "APPSFLYER_CURRENCY_CODE";
	
	//======================================Vpon============================//
	public static final String VPON_GOAL_ID = "VPON_GOAL_ID";
	//=====================================nanigans=========================//
	public static final String NANIGANS_URL = "NANIGANS_URL";
	public static final String NANIGANS_APP_ID = "NANIGANS_APP_ID";
	/**
	 * Separate from the global DEBUG key, so the two debug settings are independent entries.
	 */
	public static final String NANIGANS_DEBUG_MODE = "NANIGANS_DEBUG_MODE";
	public static final String NANIGANS_USER_ID = "NANIGANS_USER_ID";
	public static final String NANIGANS_FB_APP_ID = "NANIGANS_FB_APP_ID";
	
	// =======================adbert===============================
	public static final String ADBERT_GAMEID = "ADBERT_GAMEID";
	public static final String ADBERT_APPLYID ="ADBERT_APPLYID";
	//=====================advertiser.io======================//
	public static final String ADVERTISER_APPID= "ADVERTISER_APPID";
	
	//=====================ZYZ======================//
	public static final String ZYZ_SID = "ZYZ_SID";

	// =======================CASHSLIDER===============================
	public static final String CASHSLIDER_APPID = "CASHSLIDER_APPID";

	// =======================CHARTBOOST===============================
	public static final String CHARTBOOST_APPID = "CHARTBOOST_APPID";
	/**
	 * Sits beside the app id key. The two are looked up separately by their own names.
	 */
	public static final String CHARTBOOST_APP_SIGNATURE = "CHARTBOOST_APP_SIGNATURE";
	
	// =======================品友===============================
	public static final String PINYOU_CONVERSION_TYPE = "PINYOU_CONVERSION_TYPE";
	public static final String PINYOU_PARAM_A = "PINYOU_PARAM_A";
	// =======================app忘形广告===============================
	public static final String APPANG_KEY = "APPANG_KEY";
	
	//======================自定义事件名======================//
	public static final String AD_SDK_REGISTRATION = "REGISTRATION";	//注册
	/**
	 * From here on the values drop the prefix. For example, AD_SDK_PURCHASE is the string
	 * PURCHASE, not AD_SDK_PURCHASE.
	 */
	public static final String AD_SDK_PURCHASE = "PURCHASE";	//付费
	public static final String AD_SDK_INSTALL = "INSTALL";	//安装
	public static final String AD_SDK_INIT = "INIT";		//初始化
	public static final String AD_SDK_LAUNCH = "LAUNCH";		//启动（激活）
	/**
	 * Its value is ON_START, which differs from LAUNCH even though both carry the same note, so
	 * the two compare as separate events.
	 */
	public static final String AD_SDK_ON_START = "ON_START";		//启动（激活）
	public static final String AD_SDK_TUTORIAL = "TUTORIAL";		//教程完成
	
	public static final String AD_SDK_LEVEL = "LEVEL";		//自定义关卡事件
	
	/**
	 * The four lifecycle names share one note. Each value is the constant name without the prefix.
	 */
	public static final String AD_SDK_ON_PAUSE = "ON_PAUSE";		//生命周期事件
	public static final String AD_SDK_ON_RESUME = "ON_RESUME";		//生命周期事件
	public static final String AD_SDK_ON_DESTROY = "ON_DESTROY";		//生命周期事件
	public static final String AD_SDK_ON_STOP = "ON_STOP";		//生命周期事件
	public static final String AD_SDK_ON_BACKPRESSED = "ON_BACKPRESSED";    //返回键事件

	/**
	 * These three names have no note, but their values follow the same prefix-dropping rule.
	 */
	public static final String AD_SDK_CREATEROLE = "CREATEROLE";
	public static final String AD_SDK_OPEN_SESSION = "OPEN_SESSION";
	public static final String AD_SDK_END_SESSION = "END_SESSION";
	
	/**
	 * The only event-name constant whose value keeps the AD_SDK_ prefix.
	 */
	public static final String AD_SDK_CUSTOM_USERID = "AD_SDK_CUSTOM_USERID";
	//======================end自定义事件名======================//
}

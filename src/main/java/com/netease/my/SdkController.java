/*
 * Connects game code to the SdkMgr singleton and related SDK managers. Static methods forward
 * login, account, payment, user-info, QR, video and exit requests to SdkMgr, NgVideoManager,
 * AdvertMgr or unisdkdctool, and many branch on the app channel string or on the pay channel list.
 * The shared state is SdkMgr's property and user-info stores. checkLoginSucc and setAccessToken
 * write UIN and SESSION, which the getters read back, and uploadUserInfo, uploadServerInfo and
 * checkUserInfo fill the user-info keys that uploadNetState later reads. For a payment, buyProduct
 * hands an OrderInfo to ntCheckOrder; orderCheckDone receives the result, reports it to native
 * code and keeps paid orders in orderInfos until removeOrderRecord consumes them.
 */
package com.netease.my;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.dctool.unisdkdctool;
import com.netease.unisdk.ngvideo.NgVideoCallback;
import com.netease.unisdk.ngvideo.NgVideoManager;
import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method is static and works on SdkMgr or the static fields, so callers can use the
 * class without getInst.
 */
public class SdkController {
	/**
	 * Single-bit flags with values 1, 2, 4 and 8 that getSdkMode ORs into one int, so each
	 * capability can be tested on its own bit.
	 */
	private static int LOGIN = 1 << 0;
	private static int LOGOUT = 1 << 1;
	private static int MANAGER = 1 << 2;
	private static int AUTOOPEN = 1 << 3;
	private static String TAG = "SdkController";
	/**
	 * Request code passed with the extra string in openQRScannerChannel.
	 */
	private static int CHANNEL_LOGIN_REQ_CODE = 8850;	
	/**
	 * Handed to SdkMgr as UNISDK_SERVER_KEY by initWeb; nothing else in this class reads it.
	 */
	private static final String CHANNEL_PAY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyPbNAZbkLwc1Q/oR+wzbEaNfSlZY6Vc2L3We2bAFeHhSGa/FLf/p/ugr8REli0pdizlAbIFgNrea65GY81JCISUUZw8FixX7yIvq6E2lFu30JX12JlXFbmY/rvRSXH4Sw9r3QvdvG0ND8W9lfKbRmdsk3npZd+fOyNHSoOvaW2x3nbZNKEbuVm+z07+ShOIS8+tQeeStElnnf7WqAGbvY5woZfWRUg+PfOJjRKkEDBQ31NiW7eIBIjwhtN1LqUSa7cXSBGx73MS9Hlej2sna3DOyGJt3UGYMfWqViWfQiPqkNTVj7X85HJXptB77eee9BioCYiJCJlx1lim2P9P3YQIDAQAB";
	/**
	 * Base for the three order endpoints that initWeb builds by appending a path.
	 */
	private static final String CHANNEL_WEB_PAY_URL = "http://pay.example:9999";  //渠道特殊支付的URL


	/**
	 * One-shot switch read by openLoginView: once it is set true, the next login on the matching
	 * channel requests announcements and clears it, so later logins skip the request.
	 */
	public static boolean OPEN_ANNOUNCEMENT = false;
	/**
	 * Orders keyed by order id. orderCheckDone adds an entry for status 2 or 10, and
	 * removeOrderRecord consumes it and removes it; putting the same id again replaces the earlier
	 * OrderInfo.
	 */
	private static Map<String, OrderInfo> orderInfos = new HashMap<String, OrderInfo>();
	private static SdkController inst = null;
	/**
	 * Nothing in this class reassigns it, so the early return in adTraceEvent is not taken here.
	 */
	private static boolean AD_OPEN = true;

	private SdkController() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SdkController getInst() {
		if (null == inst) {
			inst = new SdkController();
		}
		return inst;
	}





    /**
     * For example the create URL becomes the base plus "/createorder". SetScannerPayUrl writes the
     * same three keys, so whichever of the two runs last decides the URLs.
     */
    public static void initWeb() {
        SdkMgr.getInst().setPropStr("UNISDK_CREATEORDER_URL", CHANNEL_WEB_PAY_URL + "/createorder");
        SdkMgr.getInst().setPropStr("UNISDK_QUERYORDER_URL", CHANNEL_WEB_PAY_URL + "/queryorder");
        SdkMgr.getInst().setPropStr("UNISDK_CONSUMEORDER_URL", CHANNEL_WEB_PAY_URL + "/consumeorder");
        SdkMgr.getInst().setPropStr("UNISDK_SERVER_KEY", CHANNEL_PAY_KEY);
    }
	
	public static boolean isLogined() {
		return SdkMgr.getInst().hasLogin();
	}
	
	public static void openPauseView() {
		SdkMgr.getInst().ntOpenPauseView();
	}
	
	/**
	 * Login is always requested; only one channel, and only while OPEN_ANNOUNCEMENT is true, also
	 * asks for announcements first.
	 */
	public static void openLoginView() {
		// ---------------------------baidu-------公告---------------------------------------------------------------
				String channel = SdkMgr.getInst().getAppChannel();
		if ((true == OPEN_ANNOUNCEMENT) && ("baidu".equals(channel))){
			// Cleared before the request so that a second openLoginView does not ask again.
			OPEN_ANNOUNCEMENT = false;
			SdkMgr.getInst().ntGetAnnouncementInfo();
		}
		// ---------------------------baidu------------------------------------------------------------------
		SdkMgr.getInst().ntLogin();
	}
	
	 /**
	  * Only the one channel string tested here does anything; any other channel makes this a
	  * no-op.
	  */
	 public static void relogin(String channel) {
	    	if ("zhangyue_sdk".equals(channel)) {
				Log.i("SdkController","zhangyue_sdk relogin");
				// Set before ntLogin so that the login call can see the refresh request.
				SdkMgr.getInst().setPropInt("REFRESH_TOKEN", 1);
			    SdkMgr.getInst().ntLogin();
			}
	    }
	
	 public static void switchAccount() {
		 Log.i("Sdk Controller","======= switchAccount ======");
		 // Without the switch-account feature the fallback is a plain ntLogin.
		 if (SdkMgr.getInst().hasFeature("FEATURE_HAS_SWITCH_ACCOUNT"))
		 {
			 Log.i("Sdk Controller","======= switchAccount ====== has interface");
			 SdkMgr.getInst().ntSwitchAccount();
		 }
		 else
		 {
			 Log.i("Sdk Controller","======= switchAccount ====== no interface");
			 SdkMgr.getInst().ntLogin();
		 }
	    }
	
	public static void openAccountView() {
		SdkMgr.getInst().ntOpenManager();
	}
	
	/**
	 * Logout always runs first. The manager view opens afterwards only when FEATURE_HAS_MANAGER is
	 * present and the channel is one of the three listed, and one of those channels also hides its
	 * float button.
	 */
	public static void logout() {
		SdkMgr.getInst().ntLogout();
		String channel = SdkMgr.getInst().getAppChannel();
		if(SdkMgr.getInst().hasFeature("FEATURE_HAS_MANAGER") 
			&& ("pptv".equals(channel) || "coolpad_sdk".equals(channel) || "3k_sdk".equals(channel))){
			SdkMgr.getInst().ntOpenManager();
		}
		if ("3k_sdk".equals(channel)) {
			SdkMgr.getInst().ntSetFloatBtnVisible(false);
		}
	}
	
	public static void guestBind() {
		SdkMgr.getInst().ntGuestBind();
	}

	public static String getDeviceId() {
		return SdkMgr.getInst().getPropStr("DEVICE_ID");
	}

	public static String getTimeStamp() {
		return SdkMgr.getInst().getPropStr("TIMESTAMP");
	}

	public static String getUdid() {
		return SdkMgr.getInst().getUdid();
	}

	public static String getLoginUin() {
		return SdkMgr.getInst().getPropStr("UIN");
	}
	
	public static String getUserId() {
		return SdkMgr.getInst().getPropStr("USER_ID");
	}


	/**
	 * One channel always reports the fixed session "0"; every other channel returns the stored
	 * SESSION property.
	 */
	public static String getSessionId() {
		String ch = SdkMgr.getInst().getAppChannel();
		if ("3k_sdk".equals(ch)) {
			// 3k_sdk渠道SessionID都是0
			return "0";
		} else {
			return SdkMgr.getInst().getPropStr("SESSION");
		}
	}

	/**
	 * Each non-empty argument is stored on its own, so a call with only a uid updates UIN and
	 * keeps the old SESSION. Login success is reported only when both are non-empty.
	 * "".equals(null) is false, so a null argument is treated as non-empty.
	 */
	public static void checkLoginSucc(String uid, String access_token) {
		Log.i("Sdk Controller", "checkLoginSucc uid=" + uid + " access_token="
				+ ("".equals(access_token) ? "" : "***"));
		if (!"".equals(uid)) {
			SdkMgr.getInst().setPropStr("UIN", uid);
		}
		if (!"".equals(access_token)) {
			SdkMgr.getInst().setPropStr("SESSION", access_token);
		}
		if (!"".equals(uid) && !"".equals(access_token)) {
			SdkMgr.getInst().setPropStr("UIN", uid);
			SdkMgr.getInst().setPropStr("SESSION", access_token);
			String appchannel = SdkMgr.getInst().getAppChannel();
			// The two channels excluded here and any pay list containing google_play report login
			// success from checkUserInfo instead, after the role data is set.
			if(!appchannel.equals("pps") && !appchannel.equals("coolpad_sdk") && !payChannelCheck("google_play")){
				SdkMgr.getInst().ntGameLoginSuccess();
			}
			
		} else {
			Log.i("Sdk Controller",
					"checkLoginSucc :uid or access_token is null return");
		}
	}

	/**
	 * Pushes role data, applies channel-specific tweaks, then either reports login success or
	 * uploads the user info, mirroring the split made in checkLoginSucc.
	 */
	public static void checkUserInfo(String uid, String name, String grade, String hostnum, String hostname) {
		Log.i("Sdk Controller", "checkUserInfo uid=" + uid + " name=" + name
				+ " grade=" + grade + " hostnum=" + hostnum + " hostname="
				+ hostname);
		String appchannel = SdkMgr.getInst().getAppChannel();
		SdkMgr.getInst().setUserInfo("USERINFO_UID", uid);
		SdkMgr.getInst().setUserInfo("USERINFO_NAME", name);
		SdkMgr.getInst().setUserInfo("USERINFO_GRADE", grade);
		if (appchannel.equals("pps")) {
			// The host id gets the literal prefix for this channel, so hostnum "5" is stored as
			// that prefix followed by 5.
			SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", "ppsmobile_s" + hostnum);
		} else {
			SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", hostnum);
		}

		SdkMgr.getInst().setUserInfo("USERINFO_HOSTNAME", hostname);

		if ("3k_sdk".equals(appchannel)) {				
			SdkMgr.getInst().setUserInfo("USERINFO_VIP", "0");
			SdkMgr.getInst().setUserInfo("USERINFO_BALANCE", "0");
			// Forces FEATURE_HAS_MANAGER on for this channel, which getSdkMode then reports as the
			// MANAGER bit.
			SdkMgr.getInst().setPropInt("FEATURE_HAS_MANAGER", 1);
			// Integer.parseInt throws NumberFormatException on a non-numeric hostnum, and nothing
			// here catches it.
			SdkMgr.getInst().setPropInt("SERVER_ID", Integer.parseInt(hostnum));
		}

		if("huawei".equals(appchannel)){
			SdkMgr.getInst().setPropStr("USERINFO_STAGE", "USERINFO_STAGE_ENTER_SERVER"); //华为的渠道角色进入游戏
		}
		
		// Same channel and pay-list test as in checkLoginSucc, negated, so each channel reports
		// login success in exactly one of the two methods.
		if (appchannel.equals("coolpad_sdk") || appchannel.equals("pps") || payChannelCheck("google_play")) {
        	SdkMgr.getInst().ntGameLoginSuccess();
		}else {
			SdkMgr.getInst().ntUpLoadUserInfo();
		}
	}
	
	/**
	 * Goes to unisdkdctool, not SdkMgr, so these keys are kept apart from the
	 * getPropStr/getSdkValue store.
	 */
	public static void netStateSetProp(String key, String value) { 
		Log.i("Sdk Controller", "netStateSetProp" + " key=" + key + " value="
				+ value);
				unisdkdctool.ntSetProp(key, value); 
} 
	 
	public static void setPropString(String key, String value) {
		Log.i("Sdk Controller", "setPropString key=" + key + " value=" + value);
		SdkMgr.getInst().setPropStr(key, value);
	}
	
	public static void setPropInt(String key, int value) {
		SdkMgr.getInst().setPropInt(key, value);   
	 }

	/**
	 * Registers a product through OrderInfo.regProduct under the product id.
	 */
	public static void regProductInfo(String pid, String name, float price,
			int count) {
		Log.i("Sdk Controller", "regProductInfo key=" + pid + " name=" + name);
		OrderInfo.regProduct(pid, name, price, count);
	}

	/**
	 * Stores the parsed server fields as user info. The G18_SERVERINFO keys set here are the ones
	 * uploadNetState reads later.
	 */
	public static void uploadServerInfo(String info_json) {
		Log.i("Sdk Controller", "uploadServerInfo info_json=" + info_json);
		try {
			// A key missing from the JSON yields null from get, and that null is passed to
			// setUserInfo. Only JSONException is caught.
			HashMap<String, String> userinfo = (HashMap<String, String>) JsonHelper.toMap(info_json);
			SdkMgr.getInst().setUserInfo("USERINFO_UID", userinfo.get("role_id"));
			SdkMgr.getInst().setUserInfo("USERINFO_NAME", userinfo.get("cName"));
			SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", userinfo.get("hostid"));
			SdkMgr.getInst().setUserInfo("USERINFO_HOSTNAME", userinfo.get("hostname"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_IP", userinfo.get("ip"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_PORT", userinfo.get("port"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_SERVER_LIST_URL", userinfo.get("server_list_url"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_PATCH_LIST_URL", userinfo.get("patch_list_url"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_PATCH_URL", userinfo.get("patch_url"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_SA_URL", userinfo.get("sa_url"));
			SdkMgr.getInst().setUserInfo("G18_SERVERINFO_UPLOAD_URL", userinfo.get("upload_url")); 	 
			Log.i("Sdk Controller", "uploadServerInfo , ok "+userinfo.get("role_id"));
		}catch (JSONException e){
			e.printStackTrace();
			Log.i("Sdk Controller", "uploaduserinfo , wrong ");
		}
	}

	/**
	 * Copies the role fields into user info, adds stage properties for some channels, then
	 * uploads.
	 */
	public static void uploadUserInfo(String userinfo_json) {
		Log.i("Sdk Controller", "uploadUserinfo userinfo_json=" + userinfo_json);
		try {
			HashMap<String, String> userinfo = (HashMap<String, String>) JsonHelper.toMap(userinfo_json);
			SdkMgr.getInst().setUserInfo("USERINFO_UID", userinfo.get("role_id"));
			SdkMgr.getInst().setUserInfo("USERINFO_NAME", userinfo.get("cName"));
			SdkMgr.getInst().setUserInfo("USERINFO_GRADE", userinfo.get("iGrade"));
			SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", userinfo.get("hostid"));
			SdkMgr.getInst().setUserInfo("USERINFO_HOSTNAME", userinfo.get("hostname"));
			SdkMgr.getInst().setUserInfo("USERINFO_ROLE_TYPE_ID", userinfo.get("iIcon"));
			SdkMgr.getInst().setUserInfo("USERINFO_ROLE_TYPE_NAME", userinfo.get("cIconName"));
			SdkMgr.getInst().setUserInfo("USERINFO_MENPAI_ID", userinfo.get("iSchool"));
			SdkMgr.getInst().setUserInfo("USERINFO_MENPAI_NAME", userinfo.get("cSchoolName"));
			SdkMgr.getInst().setUserInfo("USERINFO_ORG", userinfo.get("cOrg"));

			SdkMgr.getInst().setUserInfo("region_name", userinfo.get("cRegionName"));
			SdkMgr.getInst().setUserInfo("USERINFO_DATATYPE", userinfo.get("scene_id"));
			SdkMgr.getInst().setUserInfo("USERINFO_BALANCE", userinfo.get("balance"));
			SdkMgr.getInst().setUserInfo("USERINFO_CAPABILITY", userinfo.get("score"));
			SdkMgr.getInst().setUserInfo("USERINFO_GANG_ID", userinfo.get("orgId"));
			SdkMgr.getInst().setUserInfo("USERINFO_VIP", userinfo.get("vip"));
		
			String appchannel = SdkMgr.getInst().getAppChannel();
			if (appchannel.equals("xunlei")) {
				// scene_id "2" gives CREATE_ROLE 1 and "1" gives 0; any other value leaves
				// CREATE_ROLE as it was.
				if("2".equals(userinfo.get("scene_id"))){
					SdkMgr.getInst().setPropInt("CREATE_ROLE", 1);  //0进入游戏  1创建角色
				}else if("1".equals(userinfo.get("scene_id"))){
					SdkMgr.getInst().setPropInt("CREATE_ROLE", 0);
				}
				SdkMgr.getInst().setPropStr("USERINFO_UID", userinfo.get("role_id"));
				SdkMgr.getInst().setPropStr("USERINFO_NAME", userinfo.get("cName"));
				SdkMgr.getInst().setPropStr("USERINFO_HOSTID", userinfo.get("hostid"));	
			} 
			
			else if(appchannel.equals("meizu_sdk") 
						|| appchannel.equals("pptv") 
						|| appchannel.equals("360_assistant") 
						|| appchannel.equals("uc_platform") 
						|| appchannel.equals("wandoujia")
						|| appchannel.equals("dangle")
						|| appchannel.equals("iaround")){ 
				// scene_id 1 to 4 map to enter server, create role, level up and leave server;
				// other values leave USERINFO_STAGE as it was.
				if("2".equals(userinfo.get("scene_id"))){
					SdkMgr.getInst().setPropStr("USERINFO_STAGE", "USERINFO_STAGE_CREATE_ROLE");
				}else if("1".equals(userinfo.get("scene_id"))){
					SdkMgr.getInst().setPropStr("USERINFO_STAGE", "USERINFO_STAGE_ENTER_SERVER");
				}else if("3".equals(userinfo.get("scene_id")))
				{
					SdkMgr.getInst().setPropStr("USERINFO_STAGE", "USERINFO_STAGE_LEVEL_UP");
				}else if("4".equals(userinfo.get("scene_id")))
				{
					SdkMgr.getInst().setPropStr("USERINFO_STAGE", "USERINFO_STAGE_LEAVE_SERVER");
				}
				SdkMgr.getInst().setPropStr("USERINFO_ROLE_CTIME", userinfo.get("create_time"));
				SdkMgr.getInst().setPropStr("USERINFO_ROLE_LEVELMTIME", userinfo.get("level_time"));		
			}
			
			// Called after every property above is set, so the upload sees the values written in
			// this call.
			SdkMgr.getInst().ntUpLoadUserInfo();
			Log.i("Sdk Controller", "uploaduserinfo , ok "+userinfo.get("role_id"));
		}catch (JSONException e) {
			e.printStackTrace();
			Log.i("Sdk Controller", "uploaduserinfo , wrong ");
		}
	}
	
	public static void uploadDrpf(String drpfStr) {
		Log.i("Sdk Controller", "uploadDrpf drpfStr=" + drpfStr);
		SdkMgr.getInst().DRPF(drpfStr);
	}
	
	/**
	 * AD_OPEN gates the whole method.
	 */
	public static void adTraceEvent(int eventType) {
		Log.i("SdkController", "adTraceEvent eventType = " + eventType);
		if (!AD_OPEN) return;
		// Any value up to 10, negatives included, matches this empty branch, so only values above
		// 10 go on. For example 12 on the matching channel stores the prefix followed by 12 as
		// host id and uploads.
		if ((eventType == 1) || (eventType == 2) || (eventType <= 10)){
		}else {
			Log.i("SdkController", "PPS createRole succ hostnum = " + eventType);
			String appchannel = SdkMgr.getInst().getAppChannel();
			if ("pps".equals(appchannel)) { 
				SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", "ppsmobile_s" + eventType);
				SdkMgr.getInst().ntUpLoadUserInfo();
			}
		}
	}
	
	/**
	 * Expects the keys name, platform and data. The first two are cast to String, and data is
	 * passed on as its toString.
	 */
	public static void adTraceEventWithData(String eventData) {
		Log.i("SdkController", "adTraceEventWithData eventData = " + eventData);
		try {
			HashMap<String, Object> dataMap = (HashMap<String, Object>)JsonHelper.toMap(eventData);
			// If data is missing, get returns null and toString throws NullPointerException, which
			// the JSONException handler does not catch.
			Log.i("SdkController", "map: name=" + dataMap.get("name") + " dataStr=" + dataMap.get("data").toString() + "platform: " + dataMap.get("platform"));
			AdvertMgr.getInst().trackEvent((String) dataMap.get("name"), (String) dataMap.get("platform"), dataMap.get("data").toString(), null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an OrderInfo for productId, fills in the order id, description and channel-specific
	 * etc, then hands it to ntCheckOrder. The outcome comes back through orderCheckDone.
	 */
	public static void buyProduct(String orderSerial, String productId,
			String productName, int rpice, int oprice, int count, String etc) {
        OrderInfo oi = null;
        try{
            // If the constructor throws, the error is logged and reported through CUtilsSupport,
            // and the method returns without checking any order.
            oi = new OrderInfo(productId);
        }catch (Exception e){
            Log.e("Sdk Controller", "buyProduct: wrong product id");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("buyProduct err 1:" + e.toString()); 
            return;
        }
		// Currency and rate are set as global properties on every call, before any channel
		// branching.
		SdkMgr.getInst().setPropStr("currency", "仙玉");
		SdkMgr.getInst().setPropInt("rate", 10);
		String appchannel = SdkMgr.getInst().getAppChannel();
		if(appchannel.equals("nearme_vivo")){  
			Log.i("Sdk Controller", "vivo etc : " + etc);
			oi.setOrderEtc(etc);
		}else if(appchannel.equals("lenovo_open")){  
			// This channel gets the order serial as its etc and ignores the etc argument.
			oi.setOrderEtc(orderSerial);
		}else if(appchannel.equals("yixin")){
			// etc must contain '|'. For example "A12|xyz" gives sdk order id "A12" and etc "xyz";
			// without the separator, etcdatas[1] throws ArrayIndexOutOfBoundsException.
			String[] etcdatas = etc.split("\\|");
			oi.setSdkOrderId(etcdatas[0]);
			oi.setOrderEtc(etcdatas[1]);
		}else {
			oi.setOrderEtc(etc);
		}
		
		if(appchannel.equals("meizu_sdk")){
			oi.setOrderCurrency("仙玉");
		}
		// Set after the branches, so every channel, including the split case, ends up with
		// orderSerial as the order id.
		oi.setOrderId(orderSerial);
		oi.setOrderDesc(productName);
		SdkMgr.getInst().ntCheckOrder(oi);
	}
	
	/**
	 * The pay channel string is a '+'-separated list that must match channelId exactly. For
	 * example "x+google_play" splits into ["x","google_play"], so "google_play" gives true and
	 * "google" gives false; a null or empty list gives false.
	 */
	public static boolean payChannelCheck(String channelId) {
		boolean bRet = false;
		String channel = SdkMgr.getInst().getPayChannel();
		if (channel != null && !"".equals(channel))
		{
			String[] channelMap= channel.split("\\+");
			 for (int i=0; i<channelMap.length; i++) {
				if (channelId.equals(channelMap[i]))
				{
					bRet = true;
					break;
				}
 		     }
		}
		return bRet;
	}
	
	/**
	 * Sends one activation record per install. first_launch_flag defaults to 0 and is set to 1
	 * only after DRPF is called, so later calls skip it.
	 */
	public static void upload_drpf() {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Client.getInstance());
			int ret = sp.getInt("first_launch_flag", 0);
			if (ret == 0) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("project", "g18");
				jsonObj.put("source", "adlog");
				jsonObj.put("type", "Activation");
				jsonObj.put("udid", SdkMgr.getInst().getUdid());
				jsonObj.put("active_time", String.valueOf(System.currentTimeMillis()));
				String jsonStr = jsonObj.toString();
				Log.i("SdkController", "set_DRPF : " + jsonStr);
				SdkMgr.getInst().DRPF(jsonStr);
				// commit writes synchronously, so the flag is on storage before the method
				// returns.
				sp.edit().putInt("first_launch_flag", 1).commit();
			}
		} catch (JSONException e) {
			Log.e("SdkController", "upload_drpf failed json error");
			e.printStackTrace();
		}
	}

	/**渠道号*/
	public static String getChannel() {
		return SdkMgr.getInst().getChannel();
	}
	
	/**应用渠道号*/
	public static String getAppChannel() {
		// Reads the app channel twice, once for the log and once for the return value.
		Log.i("Sdk Controller", "getAppChannel(): appchannel="+ SdkMgr.getInst().getAppChannel());
		return SdkMgr.getInst().getAppChannel();
	}
	
	/**客户端支付类别*/
	public static String getPayChannel() {
		return SdkMgr.getInst().getPayChannel();
	}

	/**客户端支付类别*/
	public static String getPayChannelByPid(String productID) {
		return SdkMgr.getInst().getPayChannelByPid(productID);
	}


	public static String getCpid() {
		return SdkMgr.getInst().getPropStr("CPID");
	}
	
	public static String getSdkVersion(String sdk)
	{
		return SdkMgr.getInst().getSDKVersion(sdk);
	}

	public static String getPlatform() {
		return SdkMgr.getInst().getPlatform();
	}
	
	// 硬件型号
	public static String getMobileModel() {
		return UniSdkUtils.getMobileModel();
	}
	
	/**
	 * For example, FEATURE_HAS_LOGOUT 1, FEATURE_HAS_MANAGER 0 and FEATURE_NEED_UNITED_LOGIN 0
	 * give 1|2|8 = 11. LOGIN is always set.
	 */
	public static int getSdkMode(){
		//----------------------------0 login --------------------------------------------
		int mode = LOGIN;
		
		if ((SdkMgr.getInst().getPropInt("FEATURE_HAS_LOGOUT", 0)) == 1) {
			mode = mode | LOGOUT;
		}
		if ((SdkMgr.getInst().getPropInt("FEATURE_HAS_MANAGER", 0)) == 1) {
			mode = mode | MANAGER; 
		}
		// AUTOOPEN is set when the united-login flag is 0 or absent, since 0 is also the default.
		if ((SdkMgr.getInst().getPropInt("FEATURE_NEED_UNITED_LOGIN", 0)) == 0) {
			mode = mode | AUTOOPEN;
		}
		
		return mode;
	}

	public static void exit() {
		SdkMgr.getInst().exit();
	}
	
	public static void luaExit() {
		SdkMgr.getInst().exit();
	}
	
	/**
	 * Opens the exit view and returns true only when FEATURE_EXIT_VIEW equals 1; otherwise it
	 * returns false and calls nothing.
	 */
	public static boolean openExitView() {
		if ((SdkMgr.getInst().getPropInt("FEATURE_EXIT_VIEW", 0)) == 1) {
			SdkMgr.getInst().ntOpenExitView();
			return true;
		} else {
			return false;
		}
	}

	public static void handleOnWindowFocusChanged(boolean hasFocus) {
		SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
	}

	/**
	 * Writes both values unconditionally, empty ones too, and unlike checkLoginSucc it never
	 * reports login success.
	 */
	public static void setAccessToken(String uid, String access_token) {
	    SdkMgr.getInst().setPropStr("UIN", uid);
	    SdkMgr.getInst().setPropStr("SESSION", access_token);
	}
	
	//退出界面
	public static void tryExit() {
		if (SdkMgr.getInst().hasFeature("FEATURE_EXIT_VIEW")){
			String channel = SdkMgr.getInst().getAppChannel();
			if ("kugou_sdk".equals(channel)) {
				// 只有酷狗渠道需要游戏直接弹出退出确认框，其他情况走NG通用退出流程
				Log.d("NATIVECALL", "SdkControllerNativeSdkExitCallback 649 in");
				NativeInterface.SdkControllerNativeSdkExitCallback();
				Log.d("NATIVECALL", "SdkControllerNativeSdkExitCallback 649 out");
				
			}else{
				// 有些渠道的退出比较特殊，需要渠道提供的退出界面方法！
				Log.i("sdkController", "tryExit - has feature - ntOpenExitView");
				SdkMgr.getInst().ntOpenExitView();
			}
		}else {
			Log.i("sdkController", "tryExit - has not feature - ntOpenExitView");
			Log.d("NATIVECALL", "SdkControllerNativeSdkExitCallback 662 in");
			NativeInterface.SdkControllerNativeSdkExitCallback();
			Log.d("NATIVECALL", "SdkControllerNativeSdkExitCallback 662 out");
		}
	} 
	
	public static void startCCService() {
		SdkMgr.getInst().ntCCStartService();
	}
	
	/**
	 * Configures unisdkdctool from the stored user info, sends a summary string to native code,
	 * then starts the tool.
	 */
	public static void uploadNetState(String startType, String sdkInit, String scene, String region) {
		unisdkdctool.ntSetLogOpen(false);
		// 设置产品名称
		unisdkdctool.ntSetProduct("g18");
		// 上传游戏内部区服id
		String logToDc = "";
		// Each non-null value is pushed to the tool and appended to logToDc; each null one is
		// logged as a warning and recorded as null.
		if (SdkMgr.getInst().getUserInfo("USERINFO_HOSTID") != null) {
			unisdkdctool.ntSetGroupId(SdkMgr.getInst().getUserInfo("USERINFO_HOSTID"));
			Log.i("Sdk Controller", "uploadNetState : hostId=" + SdkMgr.getInst().getUserInfo("USERINFO_HOSTID"));
			logToDc += " hostid:" + SdkMgr.getInst().getUserInfo("USERINFO_HOSTID");
		} else {
			Log.w("Sdk Controller", "uploadNetState : hostid is null");
			logToDc += "hostid: null";
		}
		// 上传渠道
		if (SdkMgr.getInst().getAppChannel() != null) {
			unisdkdctool.ntSetChannelName(SdkMgr.getInst().getAppChannel());
			Log.i("Sdk Controller", "uploadNetState : appchannel=" + SdkMgr.getInst().getAppChannel());
			logToDc += " appChannel:" + SdkMgr.getInst().getAppChannel();
		} else {
			Log.w("Sdk Controller", "uploadNetState : appchannel is null");
			logToDc += "appchannel: null";
		}
		
		// 上传uid
		if (SdkMgr.getInst().getUserInfo("USERINFO_UID") != null) {
			unisdkdctool.ntSetUserName(SdkMgr.getInst().getUserInfo("USERINFO_UID"));
			Log.i("Sdk Controller", "uploadNetState : uid=" + SdkMgr.getInst().getUserInfo("USERINFO_UID"));
			logToDc += " uid:" + SdkMgr.getInst().getUserInfo("USERINFO_UID");
		} else {
			Log.w("Sdk Controller", "uploadNetState : uid is null");
			logToDc += " uid: null";
		}		
		
		// 上传服务器名称
		if (SdkMgr.getInst().getUserInfo("USERINFO_HOSTNAME") != null) {
			unisdkdctool.ntSetServerName(SdkMgr.getInst().getUserInfo("USERINFO_HOSTNAME"));
			Log.i("Sdk Controller", "uploadNetState : hostname=" + SdkMgr.getInst().getUserInfo("USERINFO_HOSTNAME"));
			logToDc += " hostname:" + SdkMgr.getInst().getUserInfo("USERINFO_HOSTNAME");
		} else {
			Log.w("Sdk Controller", "uploadNetState : hostname is null");
			logToDc += " hostname:null";
		}
		// 服务器列表、更新列表、更新路径、sa服务器的ip、端口 series url 等
		if (SdkMgr.getInst().getUserInfo("G18_SERVERINFO_IP") != null) {
			unisdkdctool.ntSetServerIP(SdkMgr.getInst().getUserInfo("G18_SERVERINFO_IP"));
			Log.i("Sdk Controller", "uploadNetState : ip=" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_IP"));
			logToDc += "ip:" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_IP");
		} else {
			Log.w("Sdk Controller", "uploadNetState : ip is null");
			logToDc += " ip:null";
		}
		if (SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PORT") != null) {
			// The port must parse as an int, otherwise NumberFormatException escapes the method.
			unisdkdctool.ntSetServerPort(Integer.parseInt(SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PORT")));
			Log.i("Sdk Controller", "uploadNetState : port=" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PORT"));
			logToDc += " port:" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PORT"); 
		} else {
			Log.w("Sdk Controller", "uploadNetState : port is null");
			logToDc += " port:null";
		}
		if (SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SERVER_LIST_URL") != null) {
			unisdkdctool.ntSetServerListURL(SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SERVER_LIST_URL"));
			Log.i("Sdk Controller", "uploadNetState : server-list-url=" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SERVER_LIST_URL"));
			logToDc += " server-list-url:" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SERVER_LIST_URL");
		} else {
			// The three URL fields have fallbacks: when the value is null, a fixed default is set
			// instead of leaving it unset.
			Log.w("Sdk Controller", "uploadNetState : server-list-url use default:serverlist.example/list.txt");
			unisdkdctool.ntSetServerListURL("serverlist.example/list.txt");
			logToDc += " server-list-url:null";
		}
		if (SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_LIST_URL") != null) {
			unisdkdctool.ntSetPatchListURL(SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_LIST_URL"));
			Log.i("Sdk Controller", "uploadNetState : patch-list-url=" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_LIST_URL"));
			logToDc += " patch-list-url:" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_LIST_URL");
		} else {
			Log.w("Sdk Controller", "uploadNetState : patch-list-url use default:http://patchlist.example/patchlist");
			unisdkdctool.ntSetPatchListURL("http://patchlist.example/patchlist");
			logToDc += " patch-list-url:null";
		}
		if (SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_URL") != null) {
			unisdkdctool.ntSetPatchURL(SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_URL"));
			Log.i("Sdk Controller", "uploadNetState : patch-list-url=" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_URL"));
			logToDc += " patch-list-url:" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_PATCH_URL");
		} else {
			Log.w("Sdk Controller", "uploadNetState : patch-list-url use default:patch.example");
			unisdkdctool.ntSetPatchURL("patch.example");
			logToDc += " patch-list-url:null ";
		}
		if (SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SA_URL") != null) {
			unisdkdctool.ntSetSaURL(SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SA_URL"));
			Log.i("Sdk Controller", "uploadNetState : sa-url=" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SA_URL"));
			logToDc += " sa-url:" + SdkMgr.getInst().getUserInfo("G18_SERVERINFO_SA_URL");
		} else {
			Log.w("Sdk Controller", "uploadNetState : sa-url is null");
			logToDc += " sa-url:null";
		}
		

		// Empty strings are skipped, but a null passes the check because "".equals(null) is false.
		if (!"".equals(startType)) {
			unisdkdctool.ntSetStartType(startType);
			logToDc += " startType: " + startType;
		}
		// sdkInit "1", "2" and "3" each mark one SDK stage as false; any other value marks
		// nothing.
		if ("1".equals(sdkInit)) {
			unisdkdctool.ntSetChannelSDKInitial(false);
		} else if ("2".equals(sdkInit)) {
			unisdkdctool.ntSetChannelSDKSignIn(false);
		} else if ("3".equals(sdkInit)) {
			unisdkdctool.ntSetChannelSDKPayment(false);			 
		}
		if (!"".equals(scene)) {
			// scene and region must be numeric when non-empty, since Integer.parseInt throws
			// otherwise.
			unisdkdctool.ntSetScene(Integer.parseInt(scene));
			logToDc += " scene:" + scene;
		}
		if (!"".equals(region)) {	
			unisdkdctool.ntSetRegion(Integer.parseInt(region));
			logToDc += " region:" + region;
		}
		Log.d("NATIVECALL", "SdkControllerNativeLeaveSdkPlatform 818 in");
		// The summary reaches native code before ntStart runs.
		NativeInterface.SdkControllerNativeLeaveSdkPlatform("UploadNetState-Log", logToDc);
		Log.d("NATIVECALL", "SdkControllerNativeLeaveSdkPlatform 818 out");
		unisdkdctool.ntStart();
	}

  
/**notify the SDK to stop CCService*/
    public static void stopCCService(){
    	SdkMgr.getInst().ntCCStopService();
    }


/**CC Service is supported on device*/
    public static boolean isCCSupport(){
    	Log.i("SdkController", "isCCSupport:" + SdkMgr.getInst().getCCPerformance());
    	if(SdkMgr.getInst().getCCPerformance() != -1)
    		return true;
    	else
    		return false;
    }

/**CC Service Is Opened */
   public static boolean isCCOpen(){
	   Log.i("SdkController", "isCCOpen: " + SdkMgr.getInst().getCCWindowState());
	   int state = SdkMgr.getInst().getCCWindowState();
	   if(state == 1)
		   return true;
	   else
		   return false;
    }
   
/**Remove OrderRecord*/
   public static void removeOrderRecord(String orderId) {

	   Log.i("sdkController", "removeOrderRecord - orderId =" + orderId);
	   if (orderInfos.containsKey(orderId)) {
		   Log.i("sdkController", "removeOrderRecord - remove succ");
		   SdkMgr.getInst().ntConsume(orderInfos.get(orderId));
		   orderInfos.remove(orderId);
	   }
   }

/**if all channel sdk is completed, uni sdk will call this method */
  	public static void orderCheckDone(OrderInfo oi) {
  		String receipt_data = "";
  		String receipt_sign = "";
		try {
			// Flag 0 is Base64.DEFAULT, which wraps lines, and getBytes uses the platform default
			// charset. If encoding throws, the affected value keeps its initial value.
			receipt_data = URLEncoder.encode(Base64.encodeToString(oi.getOrderEtc().getBytes(), 0), "UTF-8");
			receipt_sign = URLEncoder.encode(oi.getSignature(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
  		Log.i("Sdk Controller", "orderCheckDone orderId=" + oi.getOrderId() + "receipt=" +receipt_data + " sign=" + receipt_sign);
  		NativeInterface.SdkControllerNativeLeaveSdkPlatform("recharge", oi.getOrderId());
		// Only statuses 2 and 10 keep the order in orderInfos for a later removeOrderRecord.
		// Statuses 3 and 1 are reported but not stored, and any other status is only logged.
		if (oi.getOrderStatus() == 2) // 支付成功
		{
			orderInfos.put(oi.getOrderId(), oi);
			Log.i("Sdk Controller", "OrderInfo RetCode:S_SDK_CHECK_OK");
			NativeInterface.SdkControllerNativeBuySuccessfully(oi.getOrderId(), oi.getSdkOrderId(),receipt_data, "", receipt_sign);
			
		} else if (oi.getOrderStatus() == 10) {//支付完成后再回调
			orderInfos.put(oi.getOrderId(), oi);
			Log.i("Sdk Controller", "OrderInfo RetCode:S_SDK_CHECK_ERR");
			NativeInterface.SdkControllerNativeBuySuccessfullyDelay(oi.getOrderId(), oi.getSdkOrderId(),receipt_data, "", receipt_sign);
		} else if (oi.getOrderStatus() == 3) { //支付失败
			Log.i("Sdk Controller", "OrderInfo RetCode:S_SDK_CHECK_ERR reson : " + oi.getOrderErrReason());
			NativeInterface.SdkControllerNativeBuyFailed(oi.getOrderId(), oi.getSdkOrderId(), receipt_data, "", receipt_sign);

		} else if (oi.getOrderStatus() == 1) { //检查中
			Log.i("Sdk Controller", "OrderInfo RetCode:S_SDK_CHECKING");
			NativeInterface.SdkControllerNativeBuyWaiting(oi.getOrderId(), oi.getSdkOrderId(), receipt_data, "", receipt_sign);

		}else {
			Log.i("Sdk Controller", "OrderInfo RetCode:Others");
		}
	}	
	
	/**	紧凑型界面 */
    public static void showCompactView(boolean isRead){
    	SdkMgr.getInst().ntShowCompactView(isRead);
    }
    
/**	紧凑型界面是否显示*/
    public static boolean isCompactOpen(){
    	// Absent property reads as 0, meaning closed.
    	int state = SdkMgr.getInst().getPropInt("USER_COMPACT_OPEN", 0);
    	return state == 1;
    }
    
 //扫一扫------------------------------------------ 打开扫一扫页面
   	public static void openQRScanner() {
		SdkMgr.getInst().ntPresentQRCodeScanner();
	}
   	
   	public static void openQRScannerChannel(String str) {  //str作为附加参数
		SdkMgr.getInst().ntPresentQRCodeScanner(str, CHANNEL_LOGIN_REQ_CODE);
	}
   	
   	public static void openCommonQRScanner() {
		// Opens the general scanner with an empty string argument.
		SdkMgr.getInst().ntScannerQRCode("");
	}
   	
   	public static void createCommonQRCode(String orderID, int width, int height, String logo) {
		SdkMgr.getInst().ntCreateQRCode(orderID, width, height, logo);
	}
   	
   	//set sdk url for Scan code
   	public static void SetSDKScannerPayUrl(String url) {
		Log.i("Sdk Controller", "SetSDKScannerPayUrl url = " + url);
		SdkMgr.getInst().setPropStr("CODE_SCANNER_PAY_URL", url);
	} 
   	
   	//set game url for Scan code
   	public static void SetScannerPayUrl(String url) {
		Log.i("Sdk Controller", "SetScannerPayUrl url = " + url);
		SdkMgr.getInst().setPropStr("UNISDK_CREATEORDER_URL", url + "/createorder");
		SdkMgr.getInst().setPropStr("UNISDK_QUERYORDER_URL", url + "/queryorder");
		SdkMgr.getInst().setPropStr("UNISDK_CONSUMEORDER_URL", url + "/consumeorder");
	}
 	
/**
* 视频录制
* push_info_json 可选字段: duration 录制时间, prefix 文件名前缀, draftdir 草稿箱路径
*/
	public static void videoCapture(String push_info_json) {
		try {
			HashMap<String, String> userinfo = (HashMap<String, String>) JsonHelper.toMap(push_info_json);	
			if(userinfo.get("duration") != null){
				NgVideoManager.ntSetPropStr("VIDEO_CACHE_FILE_DURITION", userinfo.get("duration"));
			}
			if(userinfo.get("prefix") != null){
				NgVideoManager.ntSetPropStr("VIDEO_FILE_NAME_PREFIX", userinfo.get("prefix"));
			}
			if(userinfo.get("draftdir") != null){
				// The draftdir value is written into NgVideoSettings.uid as given.
				NgVideoSettings.uid = userinfo.get("draftdir");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("Sdk Controller", "uploaduserinfo , wrong ");
		}
		NgVideoManager.ntCapture();
	}

/**播放视频
 * filePath 回调中传递的文件
 */
	public static void videoPlay(String filePath) {
		NgVideoManager.ntPlayVideo(filePath);
	}

/**清除视频缓存*/
	public static void videoClearCache() {
		NgVideoManager.ntClearVideoCache(Client.getInstance());
	}	
	
/**视频录制*/
	public static void videoCaptureShow(String push_info_nolabelinfo) {
		Log.i("sdkController", "videoCaptureShow - config =" + push_info_nolabelinfo);
		NgVideoManager.ntCaptureForZone();
	}
	
/**视频回放*/
	public static void videoPlayShow(String filePath) {
		Log.i("sdkController", "videoPlayShow - filepath =" + filePath); 
		NgVideoManager.ntPlayZoneVideo(filePath);
	}
	
/**视频参数设置*/
	public static void videoConfigSet(String key, String value) {
		Log.i("sdkController", "videoConfigSet - key =" + key + "value=" + value);
		// A null key or value is ignored without calling the video manager.
		if (key == null || value == null) return;
		NgVideoManager.ntSetPropStr(key, value);
	}

/**视频录制初始化*/
	public static void videoInit() {
		Log.i("sdkController", "videoInit - " ); 
		NgVideoManager.ntInit(Client.getInstance(), new NgVideoCallback() { 
			@Override
			public void startUpload( String videoPath) {
				NgLog.i(TAG, "开始上传,视频文件路径为: filePath :" + videoPath);
				NativeInterface.SdkControllerNativeVideoOnUpload(videoPath);	
			}
			
			@Override
			public void startUploadZone( String videoPath) {
				NgLog.i(TAG, "开始上传小咖秀,视频文件路径为: filePath :" + videoPath);
				NativeInterface.SdkControllerNativeShowOnUpload(videoPath);	
			}
			
			@Override
			public void onSdkViewClosed(String code) {
				NgLog.i(TAG, "SDK界面关闭了" );
				NativeInterface.SdkControllerNativeVideoCloseCap(code);	
			}
		}, null);
		NgVideoManager.ntSetPropStr("MAX_LOCAL_VIDEOS", "30");
	}

/**视频录制完成后，获取视频录制的目录路径*/
	public static String videoGetRootPath() {
		Log.i("sdkController", "videoGetRootPath " ); 
		return NgVideoManager.ntGetVideoRootPath(Client.getInstance());
	}
	
/**获取内部存储值*/
	public static String getSdkValue(String key){
		String value = "";
		if (key == null) return value;
		
		Log.i("sdkController", "getSdkValue " + key);

		//获取网络状态日志
		if ("NetStateLog".equals(key)) {
			// This value is returned as ntGetSDKLog gives it, without the null-to-empty step used
			// for ordinary keys.
			value = unisdkdctool.ntGetSDKLog();
		}
		//是否从vivo游戏中心启动
		else if ("vivo_center".equals(key)){
			// String.valueOf turns the launcher field into its text form.
			value = String.valueOf(Launcher.IsFromGameCenter);
		}
		else {
			value = SdkMgr.getInst().getPropStr(key);
			if(value != null){
				return value;
			}
			else{
				return "";
			}
		}
		return value;
	}
	
	/**
	 * closeFlash does nothing, and isFlashClick always returns true.
	 */
	public static void closeFlash() {} 
	
	public static boolean isFlashClick(){ 
		return true;
	}

	}

package com.netease.ntunisdk.base;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the channel sign-in and billing SDK (not rebuilt; it signs in nobody, bills
 * nothing and sends nothing anywhere). Props and user info live in maps; the channel getters read
 * the props APP_CHANNEL, CHANNEL, PAY_CHANNEL, PLATFORM, UDID and "<sdk>_VERSION" and give "" for
 * a missing one. Signed in means a UIN is set. Each nt* call prints and records one line, which
 * takeCalls returns. Billing answers unpaid: ntCheckOrder hands the order back with status 3 to
 * the order listener, on the main looper.
 */
public class SdkMgr {
    /** Told the outcome of each order checked. */
    public interface OrderListener {
        void orderCheckDone(OrderInfo order);
    }

    private static SdkMgr inst = null;
    private final Map<String, String> propStr = new HashMap<String, String>();
    private final Map<String, Integer> propInt = new HashMap<String, Integer>();
    private final Map<String, String> userInfo = new HashMap<String, String>();
    private final List<String> calls = new ArrayList<String>();
    private OrderListener orderListener = null;

    public static synchronized SdkMgr getInst() {
        if (inst == null) {
            inst = new SdkMgr();
        }
        return inst;
    }

    private synchronized void record(String call) {
        System.out.println("[SdkMgr] " + call);
        calls.add(call);
    }

    /** The nt* calls recorded since the last take, oldest first; the record is emptied. */
    public synchronized List<String> takeCalls() {
        List<String> taken = new ArrayList<String>(calls);
        calls.clear();
        return taken;
    }

    public void setOrderListener(OrderListener listener) {
        orderListener = listener;
    }

    public void setPropStr(String key, String value) {
        propStr.put(key, value);
    }

    public String getPropStr(String key) {
        return propStr.get(key);
    }

    public void setPropInt(String key, int value) {
        propInt.put(key, value);
    }

    public int getPropInt(String key, int def) {
        Integer value = propInt.get(key);
        return value == null ? def : value;
    }

    public boolean hasFeature(String key) {
        return getPropInt(key, 0) == 1;
    }

    public void setUserInfo(String key, String value) {
        userInfo.put(key, value);
    }

    public String getUserInfo(String key) {
        return userInfo.get(key);
    }

    private String prop(String key) {
        String value = propStr.get(key);
        return value == null ? "" : value;
    }

    public boolean hasLogin() {
        return !prop("UIN").isEmpty();
    }

    public String getAppChannel() {
        return prop("APP_CHANNEL");
    }

    public String getChannel() {
        return prop("CHANNEL");
    }

    public String getPayChannel() {
        return prop("PAY_CHANNEL");
    }

    /** Every product is paid through the one pay channel. */
    public String getPayChannelByPid(String pid) {
        return getPayChannel();
    }

    public String getSDKVersion(String sdk) {
        return prop(sdk + "_VERSION");
    }

    public String getPlatform() {
        return prop("PLATFORM");
    }

    public String getUdid() {
        return prop("UDID");
    }

    /** -1: the CC service is not supported. */
    public int getCCPerformance() {
        return getPropInt("CC_PERFORMANCE", -1);
    }

    /** 1: the CC window is open. */
    public int getCCWindowState() {
        return getPropInt("CC_WINDOW_STATE", 0);
    }

    public void ntLogin() {
        record("ntLogin()");
    }

    public void ntLogout() {
        record("ntLogout()");
        propStr.remove("UIN");
        propStr.remove("SESSION");
    }

    public void ntSwitchAccount() {
        record("ntSwitchAccount()");
    }

    public void ntOpenManager() {
        record("ntOpenManager()");
    }

    public void ntOpenPauseView() {
        record("ntOpenPauseView()");
    }

    public void ntGetAnnouncementInfo() {
        record("ntGetAnnouncementInfo()");
    }

    public void ntSetFloatBtnVisible(boolean visible) {
        record("ntSetFloatBtnVisible(" + visible + ")");
    }

    public void ntGuestBind() {
        record("ntGuestBind()");
    }

    public void ntGameLoginSuccess() {
        record("ntGameLoginSuccess(" + prop("UIN") + ")");
    }

    public void ntUpLoadUserInfo() {
        record("ntUpLoadUserInfo(" + userInfo + ")");
    }

    public void DRPF(String drpf) {
        record("DRPF(" + drpf + ")");
    }

    public void ntCheckOrder(final OrderInfo order) {
        record("ntCheckOrder(" + order + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                order.setOrderStatus(3, "unpaid");
                if (orderListener != null) {
                    orderListener.orderCheckDone(order);
                }
            }
        });
    }

    public void ntConsume(OrderInfo order) {
        record("ntConsume(" + order.getOrderId() + ")");
    }

    public void exit() {
        record("exit()");
    }

    public void ntOpenExitView() {
        record("ntOpenExitView()");
    }

    public void handleOnWindowFocusChanged(boolean hasFocus) {
        record("handleOnWindowFocusChanged(" + hasFocus + ")");
    }

    public void ntCCStartService() {
        record("ntCCStartService()");
    }

    public void ntCCStopService() {
        record("ntCCStopService()");
    }

    public void ntShowCompactView(boolean isRead) {
        record("ntShowCompactView(" + isRead + ")");
    }

    public void ntPresentQRCodeScanner() {
        record("ntPresentQRCodeScanner()");
    }

    public void ntPresentQRCodeScanner(String extra, int requestCode) {
        record("ntPresentQRCodeScanner(" + extra + ", " + requestCode + ")");
    }

    public void ntScannerQRCode(String extra) {
        record("ntScannerQRCode(" + extra + ")");
    }

    public void ntCreateQRCode(String content, int width, int height, String logo) {
        record("ntCreateQRCode(" + content + ", " + width + ", " + height + ", " + logo + ")");
    }
}

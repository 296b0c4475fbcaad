/*
 * Robolectric tests of SdkController's static calls, checked against two records: SdkMgr's calls
 * and props, drained with sdk.takeCalls, and native calls drained with NativeInterface.takeCalls.
 * SdkMgr is a singleton whose props persist across tests, so @Before relaunches Client, resets
 * both channel props, clears login props and feature flags, and drains both records. Tests then
 * choose APP_CHANNEL and PAY_CHANNEL through channel(), because many SdkController branches depend
 * on them.
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.dctool.unisdkdctool;
import com.netease.unisdk.ngvideo.NgVideoManager;
import com.netease.unisdk.ngvideo.NgVideoSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SdkControllerTest {
    /**
     * One shared SdkMgr for all tests; anything a test sets stays unless launch resets it.
     */
    private final SdkMgr sdk = SdkMgr.getInst();
    private ActivityController<Client> controller;

    @Before
    public void launch() {
        controller = ClientTest.launch();
        channel("netease", "netease");
        for (String key : new String[] {"UIN", "SESSION", "DEVICE_ID", "USER_ID"}) {
            // Login props are set to null so isLogined and the uin and session getters start
            // empty.
            sdk.setPropStr(key, null);
        }
        for (String key : new String[] {"FEATURE_HAS_SWITCH_ACCOUNT", "FEATURE_HAS_MANAGER",
                "FEATURE_HAS_LOGOUT", "FEATURE_EXIT_VIEW", "FEATURE_NEED_UNITED_LOGIN"}) {
            // Feature flags at 0 take the branches for channels without those features.
            sdk.setPropInt(key, 0);
        }
        NativeInterface.takeCalls();
        sdk.takeCalls();
    }

    private void channel(String app, String pay) {
        sdk.setPropStr("APP_CHANNEL", app);
        sdk.setPropStr("PAY_CHANNEL", pay);
    }

    @Test
    public void accountFlow() {
        channel("baidu", "netease");
        SdkController.OPEN_ANNOUNCEMENT = true;
        // Across these five login-type calls the log shows one ntGetAnnouncementInfo and four
        // ntLogin.
        SdkController.openLoginView();
        SdkController.openLoginView();
        SdkController.relogin("zhangyue_sdk");
        SdkController.relogin("baidu");
        SdkController.switchAccount();
        sdk.setPropInt("FEATURE_HAS_SWITCH_ACCOUNT", 1);
        // Only one ntSwitchAccount is logged for the two switchAccount calls, and
        // FEATURE_HAS_SWITCH_ACCOUNT is set only before the second.
        SdkController.switchAccount();
        SdkController.checkLoginSucc("u1", "tok");
        assertTrue(SdkController.isLogined());
        SdkController.openAccountView();
        SdkController.openPauseView();
        SdkController.guestBind();
        SdkController.logout();
        assertFalse(SdkController.isLogined());
        // setAccessToken sets the uin and raises REFRESH_TOKEN to 1.
        SdkController.setAccessToken("u2", "t2");
        assertEquals("u2", SdkController.getLoginUin());
        assertEquals(1, sdk.getPropInt("REFRESH_TOKEN", 0));
        assertEquals(Arrays.asList("ntGetAnnouncementInfo()", "ntLogin()", "ntLogin()", "ntLogin()",
                "ntLogin()", "ntSwitchAccount()", "ntGameLoginSuccess(u1)", "ntOpenManager()",
                "ntOpenPauseView()", "ntGuestBind()", "ntLogout()"), sdk.takeCalls());
    }

    @Test
    public void loginSuccessGoesOutOnceAndLogoutFollowsTheChannel() {
        // Each call stores only its non-empty part, giving uin u1 and session tok, and neither
        // sends ntGameLoginSuccess; the first one logged is for u3.
        SdkController.checkLoginSucc("u1", "");
        SdkController.checkLoginSucc("", "tok");
        assertEquals("u1", SdkController.getLoginUin());
        assertEquals("tok", SdkController.getSessionId());
        channel("3k_sdk", "a+google_play");
        // On this channel getSessionId returns "0" rather than the stored session.
        assertEquals("0", SdkController.getSessionId());
        SdkController.checkLoginSucc("u3", "tok");
        SdkController.checkUserInfo("r1", "n", "9", "3", "s");
        SdkController.logout();
        assertEquals(Arrays.asList("ntGameLoginSuccess(u3)", "ntLogout()", "ntOpenManager()",
                "ntSetFloatBtnVisible(false)"), sdk.takeCalls());
        // The fourth checkUserInfo argument becomes SERVER_ID.
        assertEquals(3, sdk.getPropInt("SERVER_ID", 0));
        // The mode is 13 here, against 15 in queries, where FEATURE_HAS_LOGOUT and
        // FEATURE_HAS_MANAGER are 1.
        assertEquals(1 | 4 | 8, SdkController.getSdkMode());
    }

    @Test
    public void queries() {
        channel("ch", "a+google_play");
        sdk.setPropStr("CPID", "7");
        sdk.setPropInt("FEATURE_HAS_LOGOUT", 1);
        sdk.setPropInt("FEATURE_HAS_MANAGER", 1);
        sdk.setPropInt("USER_COMPACT_OPEN", 1);
        sdk.setPropInt("CC_PERFORMANCE", 0);
        sdk.setPropInt("CC_WINDOW_STATE", 1);
        assertEquals(15, SdkController.getSdkMode());
        // The pay channel is split on '+' and parts must match exactly: "google_play" matches
        // "a+google_play", "google" does not.
        assertTrue(SdkController.payChannelCheck("google_play"));
        assertFalse(SdkController.payChannelCheck("google"));
        // A null or unknown key yields "".
        assertEquals("", SdkController.getSdkValue(null));
        assertEquals("", SdkController.getSdkValue("NO_SUCH_PROP"));
        assertEquals("false", SdkController.getSdkValue("vivo_center"));
        assertEquals("7", SdkController.getSdkValue("CPID"));
        assertTrue(SdkController.isCompactOpen() && SdkController.isCCSupport()
                && SdkController.isCCOpen());
        sdk.setPropInt("CC_PERFORMANCE", -1);
        sdk.setPropInt("CC_WINDOW_STATE", 2);
        // CC_PERFORMANCE -1 with CC_WINDOW_STATE 2 turns off both support and open, where 0 and 1
        // turned both on.
        assertFalse(SdkController.isCCSupport() || SdkController.isCCOpen());
        channel("ch", "");
        assertFalse(SdkController.payChannelCheck("google_play"));
    }

    @Test
    public void roleServerAndAdReporting() throws Exception {
        channel("meizu_sdk", "netease");
        AppsFlyerLib.takeCalls();
        SdkController.uploadUserInfo("{\"role_id\":\"1\",\"cName\":\"a\",\"scene_id\":\"2\"}");
        // Text that is not JSON leaves the props from the previous call as they were.
        SdkController.uploadUserInfo("not json");
        assertEquals("USERINFO_STAGE_CREATE_ROLE", sdk.getPropStr("USERINFO_STAGE"));
        assertEquals("2", sdk.getUserInfo("USERINFO_DATATYPE"));
        SdkController.uploadServerInfo("{\"hostid\":\"3\",\"port\":\"8080\"}");
        // Server info without role_id leaves USERINFO_UID null; the port goes to
        // G18_SERVERINFO_PORT.
        assertNull(sdk.getUserInfo("USERINFO_UID"));
        assertEquals("8080", sdk.getUserInfo("G18_SERVERINFO_PORT"));
        SdkController.uploadDrpf("d");
        SdkController.upload_drpf();
        SdkController.upload_drpf();
        channel("pps", "netease");
        SdkController.adTraceEvent(10);
        SdkController.adTraceEvent(12);
        // On this channel the last adTraceEvent leaves USERINFO_HOSTID as "ppsmobile_s" followed
        // by its number.
        assertEquals("ppsmobile_s12", sdk.getUserInfo("USERINFO_HOSTID"));
        StringBuilder calls = new StringBuilder();
        for (String call : sdk.takeCalls()) {
            // Only the text before '(' is kept, so the check covers the order of method names, not
            // their arguments.
            calls.append(call, 0, call.indexOf('(')).append(' ');
        }
        assertEquals("ntUpLoadUserInfo DRPF DRPF ntUpLoadUserInfo ", calls.toString());
        SdkController.adTraceEventWithData("{\"name\":\"LEVEL\",\"platform\":\"appsflyer\",\"data\":5}");
        SdkController.adTraceEventWithData("{bad");
        // Only the well-formed event reaches AppsFlyerLib: LEVEL maps to af_level_achieved with
        // data 5 as af_level; "{bad" sends nothing.
        assertEquals(Arrays.asList("trackEvent(af_level_achieved, {af_level=5})"), AppsFlyerLib.takeCalls());
    }

    @Test
    public void purchaseAnsweredUnpaidReachesNativeBuyFailed() {
        SdkController.initWeb();
        SdkController.SetScannerPayUrl("http://127.0.0.1:1");
        SdkController.SetSDKScannerPayUrl("http://127.0.0.1:2");
        // The scanner URL is stored with "/queryorder" appended; the SDK scanner URL is stored
        // unchanged.
        assertEquals("http://127.0.0.1:1/queryorder", sdk.getPropStr("UNISDK_QUERYORDER_URL"));
        assertEquals("http://127.0.0.1:2", sdk.getPropStr("CODE_SCANNER_PAY_URL"));
        SdkController.regProductInfo("p1", "Gem", 6f, 1);
        // p9 was never registered, so this buy is refused and its IllegalArgumentException goes to
        // native as "buyProduct err 1"; only one SdkMgr call is recorded for both buys and the
        // removal.
        SdkController.buyProduct("o0", "p9", "Gem", 6, 6, 1, "x");
        SdkController.buyProduct("o1", "p1", "Gem", 6, 6, 1, "ab");
        // The unpaid answer reaches native only after the main looper runs, as LeaveSdkPlatform
        // followed by BuyFailed for o1.
        shadowOf(Looper.getMainLooper()).idle();
        SdkController.removeOrderRecord("o1");
        assertEquals(1, sdk.takeCalls().size());
        assertEquals(Arrays.asList("CUtilsSupport.nativeCatchJavaException(buyProduct err 1:"
                        + "java.lang.IllegalArgumentException: product not registered: p9)",
                "SdkControllerNativeLeaveSdkPlatform(recharge, o1)",
                "SdkControllerNativeBuyFailed(o1, , YWI%3D%0A, , )"), NativeInterface.takeCalls());
    }

    @Test
    public void exit() {
        SdkController.exit();
        SdkController.luaExit();
        // openExitView reports whether FEATURE_EXIT_VIEW is set; without it there is no exit view.
        assertFalse(SdkController.openExitView());
        SdkController.tryExit();
        sdk.setPropInt("FEATURE_EXIT_VIEW", 1);
        assertTrue(SdkController.openExitView());
        SdkController.tryExit();
        channel("kugou_sdk", "");
        SdkController.tryExit();
        // Over these calls SdkMgr gets two exit() and two ntOpenExitView entries, and native gets
        // two exit callbacks.
        assertEquals(Arrays.asList("exit()", "exit()", "ntOpenExitView()", "ntOpenExitView()"),
                sdk.takeCalls());
        assertEquals(Collections.nCopies(2, "SdkControllerNativeSdkExitCallback()"),
                NativeInterface.takeCalls());
    }

    @Test
    public void uploadNetStateSendsWhatIsKnown() throws Exception {
        // Clears the collected document so the net-state log holds only what this test adds.
        unisdkdctool.ntResetDocument();
        SdkController.uploadServerInfo("{\"role_id\":\"r1\",\"hostid\":\"3\",\"port\":\"8080\","
                + "\"sa_url\":\"sa\"}");
        SdkController.netStateSetProp("extra", "x");
        SdkController.uploadNetState("1", "2", "", "4");
        JSONObject log = new JSONObject(SdkController.getSdkValue("NetStateLog"));
        assertEquals("3", log.get("GroupId"));
        assertEquals("r1", log.get("UserName"));
        // hostid becomes GroupId as text, while the port and the fourth uploadNetState argument
        // become numbers.
        assertEquals(8080, log.get("ServerPort"));
        assertEquals("patch.example", log.get("PatchURL"));
        assertEquals(false, log.get("ChannelSDKSignIn"));
        assertEquals(4, log.get("Region"));
        assertEquals("x", log.get("extra"));
        // Empty or never-set values are left out of the log, not written as empty strings.
        assertFalse(log.has("Scene") || log.has("ServerName") || log.has("ChannelSDKInitial"));
        // The native copy is plain text, and values that were never set print as "null".
        assertEquals(Collections.singletonList("SdkControllerNativeLeaveSdkPlatform(UploadNetState-Log,"
                + "  hostid:3 appChannel:netease uid:r1 hostname:null ip:null port:8080"
                + " server-list-url:null patch-list-url:null patch-list-url:null  sa-url:sa"
                + " startType: 1 region:4)"), NativeInterface.takeCalls());
    }

    @Test
    public void ccCompactAndQrCalls() {
        SdkController.startCCService();
        SdkController.stopCCService();
        SdkController.showCompactView(true);
        SdkController.openQRScanner();
        SdkController.openQRScannerChannel("x");
        SdkController.openCommonQRScanner();
        SdkController.createCommonQRCode("o1", 200, 100, "logo");
        controller.get().onWindowFocusChanged(true);
        // Each call maps to exactly one SdkMgr entry, in call order; the focus change is forwarded
        // as handleOnWindowFocusChanged.
        assertEquals(Arrays.asList("ntCCStartService()", "ntCCStopService()",
                "ntShowCompactView(true)", "ntPresentQRCodeScanner()",
                "ntPresentQRCodeScanner(x, 8850)", "ntScannerQRCode()",
                "ntCreateQRCode(o1, 200, 100, logo)", "handleOnWindowFocusChanged(true)"),
                sdk.takeCalls());
    }

    @Test
    public void videoCallsReachNgVideoAndItsCallbacksReachNative() {
        // NgVideoSettings.uid is static, so it is saved here and restored at 842.
        String uid = NgVideoSettings.uid;
        SdkController.videoInit();
        // A null key is ignored; the "UID" key sets the uid directly.
        SdkController.videoConfigSet(null, "x");
        SdkController.videoConfigSet("UID", "u9");
        assertEquals("u9", NgVideoSettings.uid);
        // The capture JSON's draftdir replaces the uid.
        SdkController.videoCapture("{\"draftdir\":\"u1\"}");
        assertEquals("u1", NgVideoSettings.uid);
        NgVideoSettings.uid = uid;
        assertEquals(NgVideoManager.ntGetVideoRootPath(controller.get()),
                SdkController.videoGetRootPath());
        NgVideoManager.getMediator().startUpload("/v.mp4");
        NgVideoManager.getMediator().closeRecordDialog("");
        // The mediator's upload and close callbacks reach native only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        NgVideoManager.ntDestroy();
        assertEquals(Arrays.asList("SdkControllerNativeVideoOnUpload(/v.mp4)",
                "SdkControllerNativeVideoCloseCap()"), NativeInterface.takeCalls());
    }
}

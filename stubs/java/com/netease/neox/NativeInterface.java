/*
 * Each callback passes its name and arguments to record, which joins the arguments with ", "
 * inside parentheses. For example, InstantVoiceNativeOnInitFailed(3, "x") is stored as
 * "InstantVoiceNativeOnInitFailed(3, x)", a call with no arguments becomes "name()", and a null
 * argument shows as null. The list is static and shared by all threads. Both record and takeCalls
 * lock the class, so a take never sees a half-added line, and lines stay in arrival order until
 * they are drained.
 */
package com.netease.neox;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NeoX engine's Java-to-native bridge (the engine is native code and is not
 * rebuilt). Each callback prints one line with its name and arguments and records that line, so
 * the start's script runner and the tests can see what reached the engine.
 */
public class NativeInterface {
    private static final List<String> calls = new ArrayList<String>();

    /** Prints and records one call that reached the engine. */
    public static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        String call = sb.append(')').toString();
        System.out.println("[native] " + call);
        calls.add(call);
    }

    /** The calls recorded since the last take, oldest first; the record is emptied. */
    public static synchronized List<String> takeCalls() {
        List<String> taken = new ArrayList<String>(calls);
        calls.clear();
        return taken;
    }

    public static void CUtilsSupportNativeCatchJavaException(String err) {
        record("CUtilsSupportNativeCatchJavaException", err);
    }

    public static void CUtilsSupportNativeDidReceiveMemoryWarning() {
        record("CUtilsSupportNativeDidReceiveMemoryWarning");
    }

    public static void CUtilsSupportNativeGetTakeScreenshotNotification() {
        record("CUtilsSupportNativeGetTakeScreenshotNotification");
    }

    public static void CUtilsSupportNativeSwitchOrientation(int orientation) {
        record("CUtilsSupportNativeSwitchOrientation", orientation);
    }

    public static void InstantVoiceNativeOnInitSuccess() {
        record("InstantVoiceNativeOnInitSuccess");
    }

    public static void InstantVoiceNativeOnInitFailed(int code, String msg) {
        record("InstantVoiceNativeOnInitFailed", code, msg);
    }

    public static void InstantVoiceNativeOnConnectSuccess(boolean reconnect) {
        record("InstantVoiceNativeOnConnectSuccess", reconnect);
    }

    public static void InstantVoiceNativeOnMemberJoined(String json) {
        record("InstantVoiceNativeOnMemberJoined", json);
    }

    public static void InstantVoiceNativeOnMemberMuted(String json) {
        record("InstantVoiceNativeOnMemberMuted", json);
    }

    public static void InstantVoiceNativeOnMemberLeaved(String json) {
        record("InstantVoiceNativeOnMemberLeaved", json);
    }

    public static void InstantVoiceNativeOnParticipantListRefreshed(String json) {
        record("InstantVoiceNativeOnParticipantListRefreshed", json);
    }

    public static void InstantVoiceNativeOnError(int errorType, String errorMsg) {
        record("InstantVoiceNativeOnError", errorType, errorMsg);
    }

    public static void InstantVoiceNativeOnReconnect(int errCode) {
        record("InstantVoiceNativeOnReconnect", errCode);
    }

    public static void InstantVoiceNativeOnSpeakBegin(String uid) {
        record("InstantVoiceNativeOnSpeakBegin", uid);
    }

    public static void InstantVoiceNativeOnSpeakEnd(String uid) {
        record("InstantVoiceNativeOnSpeakEnd", uid);
    }

    public static void InstantVoiceNativeOnDisconnect() {
        record("InstantVoiceNativeOnDisconnect");
    }

    public static void KeyboardSupportNativeOnKeyboardShow() {
        record("KeyboardSupportNativeOnKeyboardShow");
    }

    public static void KeyboardSupportNativeOnKeyboardHide() {
        record("KeyboardSupportNativeOnKeyboardHide");
    }

    public static void LBSNativeReceiveLocation(double longitude, double latitude, String city) {
        record("LBSNativeReceiveLocation", longitude, latitude, city);
    }

    public static void LBSNativeGetLocationError(String error) {
        record("LBSNativeGetLocationError", error);
    }

    public static void LiveProxyOnRequestUpdateTexture() {
        record("LiveProxyOnRequestUpdateTexture");
    }

    public static void LiveProxyNativeOnLiveEvent(int eventType, int msgType, int arg1, int arg2, int arg3, int arg4) {
        record("LiveProxyNativeOnLiveEvent", eventType, msgType, arg1, arg2, arg3, arg4);
    }

    public static void LiveProxyNativeOnGetVbrList(int count, String vbr1, String vbr2, String vbr3, String vbr4) {
        record("LiveProxyNativeOnGetVbrList", count, vbr1, vbr2, vbr3, vbr4);
    }

    public static void LiveProxyNativeOnLiveOtherEvent(int type, String data) {
        record("LiveProxyNativeOnLiveOtherEvent", type, data);
    }

    public static void NativeOnRegisterPushService(String devId) {
        record("NativeOnRegisterPushService", devId);
    }

    public static void NewImageCaptureNativeCameraCaptureResult(boolean res) {
        record("NewImageCaptureNativeCameraCaptureResult", res);
    }

    public static void NewImageCaptureNativeCameraOpenResult(boolean res) {
        record("NewImageCaptureNativeCameraOpenResult", res);
    }

    public static void NewImageCaptureNativeCameraStopResult(boolean res) {
        record("NewImageCaptureNativeCameraStopResult", res);
    }

    public static void NewImageCaptureNativeReadyPreview(int w, int h, int texName) {
        record("NewImageCaptureNativeReadyPreview", w, h, texName);
    }

    public static void SdkControllerNativeSdkExitCallback() {
        record("SdkControllerNativeSdkExitCallback");
    }

    public static void SdkControllerNativeLeaveSdkPlatform(String type, String data) {
        record("SdkControllerNativeLeaveSdkPlatform", type, data);
    }

    public static void SdkControllerNativeBuySuccessfully(String orderId, String sdkOrderId, String receiptData, String extra, String sign) {
        record("SdkControllerNativeBuySuccessfully", orderId, sdkOrderId, receiptData, extra, sign);
    }

    public static void SdkControllerNativeBuySuccessfullyDelay(String orderId, String sdkOrderId, String receiptData, String extra, String sign) {
        record("SdkControllerNativeBuySuccessfullyDelay", orderId, sdkOrderId, receiptData, extra, sign);
    }

    public static void SdkControllerNativeBuyFailed(String orderId, String sdkOrderId, String receiptData, String extra, String sign) {
        record("SdkControllerNativeBuyFailed", orderId, sdkOrderId, receiptData, extra, sign);
    }

    public static void SdkControllerNativeBuyWaiting(String orderId, String sdkOrderId, String receiptData, String extra, String sign) {
        record("SdkControllerNativeBuyWaiting", orderId, sdkOrderId, receiptData, extra, sign);
    }

    public static void SdkControllerNativeVideoOnUpload(String videoPath) {
        record("SdkControllerNativeVideoOnUpload", videoPath);
    }

    public static void SdkControllerNativeShowOnUpload(String videoPath) {
        record("SdkControllerNativeShowOnUpload", videoPath);
    }

    public static void SdkControllerNativeVideoCloseCap(String code) {
        record("SdkControllerNativeVideoCloseCap", code);
    }

    public static void SensorSupportNativeOnMagUpdate(float x, float y, float z) {
        record("SensorSupportNativeOnMagUpdate", x, y, z);
    }

    public static void UnisdkDownloaderNativeOnDowloadStart(String json) {
        record("UnisdkDownloaderNativeOnDowloadStart", json);
    }

    public static void UnisdkDownloaderNativeOnDowloadProgress(String json) {
        record("UnisdkDownloaderNativeOnDowloadProgress", json);
    }

    public static void UnisdkDownloaderNativeOnDowloadFinish(String json) {
        record("UnisdkDownloaderNativeOnDowloadFinish", json);
    }

    public static void VirtualKeyAdjustNativeOnGlobalLayoutResize(int left, int right, int bottom, int top) {
        record("VirtualKeyAdjustNativeOnGlobalLayoutResize", left, right, bottom, top);
    }

    public static void VirtualKeyAdjustNativeOnSystemUiVisibilityChange(int visibility) {
        record("VirtualKeyAdjustNativeOnSystemUiVisibilityChange", visibility);
    }

    public static void XyqConnectivityNativeConnectivityStateConnected() {
        record("XyqConnectivityNativeConnectivityStateConnected");
    }

    public static void XyqNotificationNativeDidReceiveLocalNotification(String ext) {
        record("XyqNotificationNativeDidReceiveLocalNotification", ext);
    }

    public static void XyqNotificationNativeNotificationError(String error) {
        record("XyqNotificationNativeNotificationError", error);
    }

    public static void XyqNotificationNativeOnActivateAppFromNotification(String ext) {
        record("XyqNotificationNativeOnActivateAppFromNotification", ext);
    }

    public static void XyqNotificationNativeReceiveNotificationToken(String token) {
        record("XyqNotificationNativeReceiveNotificationToken", token);
    }
}

/*
 * Each ntSet call writes one key into a single shared map that keeps insertion order, and a later
 * call for the same key replaces its value. ntStart turns the whole map into JSON text, and
 * ntGetSDKLog returns the text from the last ntStart.
 */
package com.netease.unisdk.dctool;

import android.content.Context;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the net-diagnosis SDK (it probes the game's servers and uploads the result; not
 * rebuilt, and it probes and sends nothing here). It keeps what it is set to in a document;
 * ntStart prints the document as JSON and keeps it as the SDK's log, which ntGetSDKLog returns.
 */
public class unisdkdctool {
    private static final Map<String, Object> document = new LinkedHashMap<String, Object>();
    private static String sdkLog = "";

    public static void ntInitConfigOfdctool(Context context, unisdkdctoolListener listener) {
    }

    public static void ntResetDocument() {
        document.clear();
    }

    public static void ntSetLogOpen(boolean open) {
        document.put("LogOpen", open);
    }

    public static void ntSetProduct(String v) {
        document.put("Product", v);
    }

    public static void ntSetChannelName(String v) {
        document.put("ChannelName", v);
    }

    public static void ntSetGroupId(String v) {
        document.put("GroupId", v);
    }

    public static void ntSetUserName(String v) {
        document.put("UserName", v);
    }

    public static void ntSetServerName(String v) {
        document.put("ServerName", v);
    }

    public static void ntSetServerIP(String v) {
        document.put("ServerIP", v);
    }

    public static void ntSetServerPort(int v) {
        document.put("ServerPort", v);
    }

    public static void ntSetServerListURL(String v) {
        document.put("ServerListURL", v);
    }

    public static void ntSetPatchListURL(String v) {
        document.put("PatchListURL", v);
    }

    public static void ntSetPatchURL(String v) {
        document.put("PatchURL", v);
    }

    public static void ntSetSaURL(String v) {
        document.put("SaURL", v);
    }

    public static void ntSetStartType(String v) {
        document.put("StartType", v);
    }

    public static void ntSetChannelSDKInitial(boolean v) {
        document.put("ChannelSDKInitial", v);
    }

    public static void ntSetChannelSDKSignIn(boolean v) {
        document.put("ChannelSDKSignIn", v);
    }

    public static void ntSetChannelSDKPayment(boolean v) {
        document.put("ChannelSDKPayment", v);
    }

    public static void ntSetScene(int v) {
        document.put("Scene", v);
    }

    public static void ntSetRegion(int v) {
        document.put("Region", v);
    }

    public static void ntSetProp(String key, String value) {
        document.put(key, value);
    }

    public static void ntStart() {
        sdkLog = new JSONObject(document).toString();
        System.out.println("[unisdkdctool] ntStart " + sdkLog);
    }

    public static String ntGetSDKLog() {
        return sdkLog;
    }
}

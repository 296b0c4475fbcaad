package com.netease.ngrtc;

import com.netease.ngrtc.base.ProtoClient;

import java.util.ArrayList;

/**
 * Events of AudioRoomSDK. They are called on the SDK's own thread.
 */
public interface AudioRoomCallback {
    void onInitSuccess();

    void onInitFailed(int code, String msg);

    /** reconnect is true when a rejoin after a network error was accepted. */
    void onConnectSuccess(boolean reconnect);

    void onMemberJoined(ParticipantInfo member);

    void onMemberMuted(ParticipantInfo member);

    void onMemberLeaved(ParticipantInfo member);

    void onParticipantListRefreshed(ArrayList<ParticipantInfo> participants, int count, int offset, int offsetNext);

    void onError(ProtoClient.RTCError errorType, String errorMsg);

    /** The connection was lost and the SDK is rejoining. */
    void onReconnect(ProtoClient.RTCError errCode);

    void onSpeakBegin(String uid);

    void onSpeakEnd(String uid);

    /** The connection was lost and is not rejoined. */
    void onDisconnect(ProtoClient.RTCError errCode, String errMsg);

    void onHeadsetPlugged(boolean plugged);
}

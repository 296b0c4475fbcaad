/*
 * Receives a stream's heartbeat period in seconds, decoded replies and connection-loss messages.
 */
package com.netease.ngrtc.base;

import com.netease.ngrtc.nano.NGRTCProto;

public interface StreamCallback {

    int getHeartbeat();

    void onReply(NGRTCProto.RTCReply reply);
    void onNetworkError(String error);

}

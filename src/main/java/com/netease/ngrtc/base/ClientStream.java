/*
 * Contract for a request transport: connect with a callback, send requests, then close.
 */
package com.netease.ngrtc.base;

import com.netease.ngrtc.nano.NGRTCProto;

public interface ClientStream {
    boolean connect(String host, int port, StreamCallback callback);
    void send(NGRTCProto.RTCRequest request);
    void close();
}

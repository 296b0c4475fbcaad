package com.netease.neox;

import com.netease.my.LiveProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native side of LiveProxy's private native methods: each prints and
 * records its call as NativeInterface does. Registered for the program and the tests in
 * robolectric.properties.
 */
@Implements(LiveProxy.class)
public class ShadowLiveProxy {
    @Implementation
    protected static void nativeOnLiveEvent(int eventType, int msgType, int arg1, int arg2,
            int arg3, int arg4) {
        NativeInterface.record("LiveProxy.nativeOnLiveEvent", eventType, msgType, arg1, arg2,
                arg3, arg4);
    }

    @Implementation
    protected static void nativeOnLivePlayerTextureUpdate(int textureId, int width, int height) {
        NativeInterface.record("LiveProxy.nativeOnLivePlayerTextureUpdate", textureId, width,
                height);
    }

    @Implementation
    protected static void nativeOnCCVoiceEvent(int eventType, int retVal, String result,
            int context) {
        NativeInterface.record("LiveProxy.nativeOnCCVoiceEvent", eventType, retVal, result,
                context);
    }

    @Implementation
    protected static void nativeOnGetCCMsg(String result) {
        NativeInterface.record("LiveProxy.nativeOnGetCCMsg", result);
    }
}

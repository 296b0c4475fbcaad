package com.netease.neox;

import com.netease.my.CUtilsSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native side of CUtilsSupport's private native methods: each prints
 * and records its call as NativeInterface does. Registered for the program and the tests in
 * robolectric.properties.
 */
@Implements(CUtilsSupport.class)
public class ShadowCUtilsSupport {
    @Implementation
    protected static void nativeCatchJavaException(String s) {
        NativeInterface.record("CUtilsSupport.nativeCatchJavaException", s);
    }

    @Implementation
    protected static void nativeSetOpenInfo(String s) {
        NativeInterface.record("CUtilsSupport.nativeSetOpenInfo", s);
    }

    @Implementation
    protected static void nativeSwitchOrientation(int orientation) {
        NativeInterface.record("CUtilsSupport.nativeSwitchOrientation", orientation);
    }
}

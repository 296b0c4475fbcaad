package com.netease.cc.voice;

/**
 * Stand-in for the CC voice SDK's result object (the SDK is native code and is not rebuilt): the
 * SDK's return code, its JSON text and the caller's context value.
 */
public class JNIRetObject {
    public int retVal;
    public String result;
    public int context;

    JNIRetObject(int retVal, String result, int context) {
        this.retVal = retVal;
        this.result = result;
        this.context = context;
    }
}

package com.netease.mpay.model;

public class FlowInfo {
    /** Why a screen runs: to log in, or to verify a user who is already logged in. */
    public enum FlowMode {
        LOGIN, VERIFY
    }
}

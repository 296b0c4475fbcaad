package com.netease.unisdk.dctool;

/** Stand-in for the net-diagnosis SDK's listener (not rebuilt): told the id of an upload. */
public interface unisdkdctoolListener {
    void onUploadID(String uploadId);
}

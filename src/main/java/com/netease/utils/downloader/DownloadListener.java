package com.netease.utils.downloader;

/**
 * Callbacks for one download; onFinish reports the error code and message.
 */
public interface DownloadListener {
    public void onStart(long pTotalSize);
    public void onProgress(long pDelta);
    public void onFinish(int pErrorCode, long pTotalSize, String pErrorMessage);
}

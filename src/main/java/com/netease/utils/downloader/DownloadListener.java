package com.netease.utils.downloader;

/**
 * Callbacks for one download; onFinish reports the error code, the size and the MD5.
 */
public interface DownloadListener {
    public void onStart(long pTotalSize);
    public void onProgress(long pDownloadedSize);
    public void onFinish(int pErrorCode, long pTotalSize, String pMd5);
}

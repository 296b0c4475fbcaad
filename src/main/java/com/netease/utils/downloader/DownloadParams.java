package com.netease.utils.downloader;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.utils.httpdns.DnsCache;

import java.util.Arrays;

/**
 * One download: where it comes from, where it goes and what it must be. A part made by
 * produceSegment carries its byte range and a file of its own.
 */
public class DownloadParams {

    private final String[] mSrcUrls;
    private final String mUrlSuffix;
    private final String mFilePath;
    private final long mSize;
    private final String mMd5;
    private final DownloadListener mListener;
    private final boolean mUiCallback;
    private final boolean mRenew;
    private final boolean mOnlyWifi;
    private int mTotalPart;

    // a part's index and inclusive byte range; -1 for a whole download
    private int mSegmentIndex = -1;
    private long mSegmentStart = -1;
    private long mSegmentEnd = -1;

    public DownloadParams(String[] pSrcUrls, String pUrlSuffix, String pFilePath, long pSize,
                          String pMd5, DownloadListener pListener, boolean pUiCallback,
                          boolean pRenew, boolean pOnlyWifi) {
        mSrcUrls = pSrcUrls;
        mUrlSuffix = pUrlSuffix;
        mFilePath = pFilePath;
        mSize = pSize;
        mMd5 = pMd5;
        mListener = pListener;
        mUiCallback = pUiCallback;
        mRenew = pRenew;
        mOnlyWifi = pOnlyWifi;
    }

    public boolean isValid() {
        return mSrcUrls != null && mSrcUrls.length > 0 && !TextUtils.isEmpty(mSrcUrls[0])
                && !TextUtils.isEmpty(mFilePath);
    }

    /**
     * The task key of TaskManager, DownloadProxy and SpUtil: built from the content alone, so it
     * is the same in every process and for params rebuilt without the listener.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {Arrays.hashCode(mSrcUrls), mUrlSuffix, mFilePath,
                mSize, mMd5, mSegmentStart, mSegmentEnd});
    }

    /**
     * A part of this download for bytes pStart..pEnd (inclusive), kept in a file of its own.
     */
    public DownloadParams produceSegment(int pIndex, long pStart, long pEnd,
                                         DownloadListener pListener) {
        DownloadParams part = new DownloadParams(mSrcUrls, mUrlSuffix, mFilePath + "_part" + pIndex,
                pEnd - pStart + 1, null, pListener, mUiCallback, mRenew, mOnlyWifi);
        part.mSegmentIndex = pIndex;
        part.mSegmentStart = pStart;
        part.mSegmentEnd = pEnd;
        return part;
    }

    /**
     * Parts spread over the source urls in turn; the host gives way to the address HTTP-DNS
     * cached for it.
     */
    public String getDownloadUrl() {
        String url = getSrcUrl() + mUrlSuffix;
        String host = getDomainFromUrl();
        DnsCache.CacheUnit unit = DnsCache.getCachedUnit(host);
        String ip = unit == null ? null : unit.getTopIpAddr();
        if (ip != null) {
            int at = url.indexOf(host);
            url = url.substring(0, at) + ip + url.substring(at + host.length());
        }
        return url;
    }

    /**
     * @return the bare host of the source url, without scheme, port or path
     */
    public String getDomainFromUrl() {
        return Uri.parse(getSrcUrl()).getHost();
    }

    private String getSrcUrl() {
        return mSrcUrls[Math.max(mSegmentIndex, 0) % mSrcUrls.length];
    }

    public DownloadListener getListener() {
        return mListener;
    }

    public boolean isUiCallback() {
        return mUiCallback;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean isRenew() {
        return mRenew;
    }

    public String getMd5() {
        return mMd5;
    }

    public long getSize() {
        return mSize;
    }

    public boolean isOnlyWifi() {
        return mOnlyWifi;
    }

    public void setTotalPart(int pTotalPart) {
        mTotalPart = pTotalPart;
    }

    public int getTotalPart() {
        return mTotalPart;
    }

    public boolean isParted() {
        return mSegmentIndex >= 0;
    }

    public long getSegmentStart() {
        return mSegmentStart;
    }

    public long getSegmentEnd() {
        return mSegmentEnd;
    }

    @Override
    public String toString() {
        return "DownloadParams{" +
                "mSrcUrls=" + Arrays.toString(mSrcUrls) +
                ", mUrlSuffix='" + mUrlSuffix + '\'' +
                ", mFilePath='" + mFilePath + '\'' +
                ", mSize=" + mSize +
                ", mMd5='" + mMd5 + '\'' +
                ", mRenew=" + mRenew +
                ", mOnlyWifi=" + mOnlyWifi +
                ", mSegment=" + mSegmentIndex + ":" + mSegmentStart + "-" + mSegmentEnd +
                '}';
    }
}

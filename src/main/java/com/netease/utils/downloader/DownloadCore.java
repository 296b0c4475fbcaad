/*
 * Downloads a URL to a file, either whole or as byte-range parts, and reports start, progress and
 * finish to a DownloadListener through an Android Handler. download() checks any existing file
 * against the MD5 and size stored in SpUtil under the params' hashCode. It then probes the total
 * size with a GET, splits the range into one or four parts and hands them to Dispatcher. It blocks
 * on a queue until each part reports, then merges the part files and checks the MD5.
 * downloadPart() fetches one range into a "_tmp" file, resumes from the stored byte count, and
 * renames the file over the target when complete; callbacks run on the main looper or on
 * CommonHandlerThread.
 */
package com.netease.utils.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.netease.utils.Code;
import com.netease.utils.handler.CommonHandlerThread;
import com.netease.utils.handler.Dispatcher;
import com.netease.utils.hash.HashUtil;
import com.netease.utils.httpdns.DnsCache;
import com.netease.utils.httpdns.HttpDnsCore;
import com.netease.utils.network.NetUtil;
import com.netease.utils.network.NetworkDealer;
import com.netease.utils.persist.SpUtil;
import com.netease.utils.storage.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 下载核心类，非线程安全（即同一个实例不应同时调用两个done-action请求）
 */
public class DownloadCore {
    private static final String TAG = "DownloadCore";

    /**
     * Held weakly so the core does not keep the Context alive; InnerDownloadHandler ignores every
     * message once the reference is cleared.
     */
    private WeakReference<Context> mCtxRef;

    /**
     * Both handlers are created lazily by getMainHandler and getThreadHandler, and mIsMainEvent
     * chooses which one delivers callbacks.
     */
    private Handler mMainHandler;
    private Handler mThreadHandler;
    /**
     * Set from isUiCallback for a whole download and forced to false for a part, so parts always
     * call back on CommonHandlerThread.
     */
    private boolean mIsMainEvent;

    /**
     * Set by interrupt and never cleared in this class, so every later download or downloadPart
     * call on this instance returns Cancel.
     */
    private boolean mInterrupted = false;

    /**
     * Number of bytes a part must advance before another progress message is sent; it is about a
     * 500th of the segment length.
     */
    private long mReportThreshold;

    /**
     * Whole size taken from the Content-Length of the size probe; it stays 0 when the probe gives
     * none.
     */
    private long mTotalFileSize;
    /**
     * Content-Length of the current part's ranged response, which processContent compares with the
     * number of bytes still expected.
     */
    private long mPartFileSize;

    private DownloadListener mListener;
    /**
     * Params of the latest download or downloadPart call, read by forceFinish.
     */
    private DownloadParams mCacheParams;
    /**
     * One entry per part of the current whole download; it is null until the first split, which is
     * why interrupt checks it before stopping parts.
     */
    private DownloadParams[] mPartParams;
    /**
     * Receives one result code per part from the part listeners; download blocks on it in
     * waitFinish.
     */
    private BlockingDeque<Integer> mWaitingQueue;

    /**
     * constructor
     * @param pContext param
     */
    private DownloadCore(Context pContext) {
        // SpUtil and HttpDnsCore are initialized first, because both download paths read stored
        // state and the DNS cache through them.
        SpUtil.initialize(pContext);
        HttpDnsCore.initialize(pContext);
        setCtx(pContext);
    }

    /**
     * static helper to construct this instance
     * @param pContext param
     * @return new instance
     */
    public static DownloadCore newInstance(Context pContext) {
        Log.d(TAG, "new a instance");
        return new DownloadCore(pContext);
    }

    /**
     * @param pParams params of the whole download
     * @return result code of the whole download action
     */
    public int download(DownloadParams pParams) throws IOException {
        int resultCode;

        // A null or invalid params object is rejected with InvalidParams, and no finish message is
        // sent.
        if (pParams != null && pParams.isValid()) {
            Log.d(TAG, "download params = " + pParams);

            // The params' hashCode is the key for everything stored about this download: md5,
            // size, time and total_part.
            int code = pParams.hashCode();
            // After interrupt the call ends with Cancel at once, again without sending a finish
            // message.
            if (isInterrupted()) {
                Log.w(TAG, "download is interrupted(" + code + ") before action");
                resultCode = Code.Cancel;
            } else {
                String fileMd5 = null;

                setListener(pParams.getListener());
                setIsMainEvent(pParams.isUiCallback());
                // Cached for forceFinish; the listener and the handler choice stay set on the
                // instance after this call returns.
                setCacheParams(pParams);

                // Size recorded by the last successful download, or 0 if there is none.
                long fileSize = SpUtil.getInstance().getLong(code, "size", 0);
                File downloadFile = new File(pParams.getFilePath());
                // An existing file counts as done only when its length equals the stored size, the
                // stored size matches any expected size, and its MD5 matches the stored one and
                // any expected MD5; for example, an expected size of 0 and an empty expected MD5
                // waive those two checks.
                if (!pParams.isRenew() && downloadFile.exists()) {
                    fileMd5 = HashUtil.calculateHash("MD5", pParams.getFilePath());
                    String md5 = SpUtil.getInstance().getString(code, "md5", null);
                    String md5p = pParams.getMd5();
                    long sizep = pParams.getSize();
                    if (fileSize == downloadFile.length() && (sizep <= 0 || sizep == fileSize)
                            && md5 != null && md5.equalsIgnoreCase(fileMd5)
                            && (TextUtils.isEmpty(md5p) || md5.equalsIgnoreCase(md5p))) {
                        ((InnerDownloadHandler) getSelectedHandler())
                                .sendFinishMsg(Code.Success, fileSize, fileMd5, code, false);
                        return Code.Success;
                    }
                }
                // The stored MD5 is cleared before refetching, so a later run cannot accept a
                // partial file as complete.
                SpUtil.getInstance().setString(code, "md5", null, true);

                // Reset so that a probe without Content-Length leaves 0, which makes fileOK below
                // fail.
                setTotalFileSize(0);

                // The probe is a plain GET used only for its headers: processHeader takes
                // Content-Length and sends the start message, and processContent returns without
                // reading the body.
                NetworkDealer<Boolean> getSizeDealer = new NetworkDealer<Boolean>() {
                    @Override
                    public void processHeader(Map<String, List<String>> pHeader, int pCode) {
                        Log.d(TAG, "processHeader=" + pHeader + ", hashCode=" + pCode);

                        long totalSize = getContentLength(pHeader);

                        ((InnerDownloadHandler) getSelectedHandler()).sendStartMsg(totalSize);
                        setTotalFileSize(totalSize);
                    }

                    @Override
                    public Boolean processContent(InputStream pInputStream) throws Exception {
                        return true;
                    }
                };
                int respCode = 0;
                try {
                    respCode = NetUtil
                            .doHttpReq(pParams.getDownloadUrl(), null, "GET", null, getSizeDealer);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from the probe counts as a link error, which leads to the DNS
                    // retry below.
                    respCode = Code.LinkError;
                }

                // Space is checked against the probed size before the result code is looked at, so
                // the check also runs when the probe failed and the size is 0.
                if (!StorageUtil.canStore(pParams.getFilePath(), getTotalFileSize())) {
                    ((InnerDownloadHandler) getSelectedHandler())
                            .sendFinishMsg(Code.SpaceNotEnough, fileSize, fileMd5, code, false);
                    return Code.SpaceNotEnough;
                }

                // The size must be positive and, when an expected size is given, equal to it; for
                // example, an expected 1000 with a probed 999 fails and ends in SizeError if the
                // link itself succeeded.
                boolean fileOK = getTotalFileSize() > 0
                        && (pParams.getSize() <= 0 || pParams.getSize() == getTotalFileSize());
                boolean netOK = respCode == Code.Success && fileOK;
                if (netOK) {
                    // A part count stored by an earlier attempt is reused, so a resumed download
                    // splits at the same offsets; 4 is the default when none is stored.
                    int total = (int) SpUtil.getInstance().getLong(code, "total_part", 0);
                    if (0 == total) {
                        total = 4;
                    }
                    // files up to 32 MiB are downloaded in a single part
                    if (getTotalFileSize() <= 33554432L) {
                        total = 1;
                    }
                    // Stored on the params before splitting, because produceSegmentParams reads it
                    // back through getTotalPart.
                    pParams.setTotalPart(total);
                    SpUtil.getInstance().setLong(code, "total_part", total, true);
                    setPartParams(produceSegmentParams(pParams, getTotalFileSize()));

                    // The queue must exist before any part starts, since the part listeners put
                    // their results into it.
                    initWaiting();

                    Dispatcher.getInstance().startPart(getCtxRef().get(), getPartParams());

                    boolean doneAll = true;
                    resultCode = Code.Success;
                    int[] errors = new int[getPartParams().length];
                    // Takes exactly one result per part, in the order the parts finish rather than
                    // in part order; the loop blocks until all of them have reported.
                    for (int i = 0; i != getPartParams().length; i++) {
                        errors[i] = waitFinish();
                        doneAll = doneAll && errors[i] == Code.Success;
                    }
                    if (doneAll) {
                        // Parts are joined in array order, which is byte order because
                        // produceSegmentParams assigns ascending ranges.
                        doneAll = mergeFiles(downloadFile);
                        if (!doneAll) {
                            // 4: the part files could not be merged into the output file
                            resultCode = Code.WriteFileError;
                        }
                    } else {
                        // The first failure other than UnknownError wins, and UnknownError is kept
                        // only if every failure is UnknownError; for example, results {Success,
                        // UnknownError, LinkError} give LinkError.
                        for (int j : errors) {
                            if (j != Code.Success) {
                                resultCode = j;
                                if (Code.UnknownError != j) {
                                    break;
                                }
                            }
                        }
                    }

                    if (doneAll) {
                        // The merged file's MD5, length and time are stored under the
                        // whole-download key, which the early check at the top uses next time; the
                        // part files are then deleted.
                        fileMd5 = HashUtil.calculateHash("MD5", downloadFile.getPath());
                        SpUtil.getInstance().setString(code, "md5", fileMd5, false);
                        SpUtil.getInstance().setLong(code, "size", downloadFile.length(), false);
                        SpUtil.getInstance().setLong(code, "time", System.currentTimeMillis(), true);
                        delFiles();
                    }

                    // True when no MD5 is expected; otherwise the computed MD5 must equal it,
                    // ignoring letter case as the check at the top does.
                    boolean isMd5Matched = !(pParams.getMd5() != null
                            && (fileMd5 == null || !fileMd5.equalsIgnoreCase(pParams.getMd5())));
                    // Read again so the finish message carries the merged length after a merge, or
                    // the previously stored size otherwise.
                    fileSize = SpUtil.getInstance().getLong(code, "size", 0);
                    // An MD5 mismatch only replaces a success; an earlier error code is reported
                    // as it is.
                    if (Code.Success == resultCode && !isMd5Matched) {
                        resultCode = Code.MD5Error;
                    }
                    ((InnerDownloadHandler) getSelectedHandler())
                            .sendFinishMsg(resultCode, fileSize, fileMd5, code, false);

                    return resultCode;
                } else {
                    // After a failed probe the host's DNS entry decides the retry: with no cached
                    // entry a fresh HttpDns lookup is tried, otherwise changeIpAddr is called on
                    // the cached entry.
                    String host = pParams.getDomainFromUrl();
                    DnsCache.CacheUnit unit = DnsCache.getCachedUnit(host);

                    if (unit == null) {
                        if (Code.Success == HttpDnsCore.reqIpAddrs(host)) {
                            // Retries the whole download recursively after a successful lookup;
                            // the recursive call sends its own finish message.
                            resultCode = download(pParams);
                        } else {
                            // A link failure reports LinkError, while a good response with a
                            // missing or mismatching size reports SizeError.
                            resultCode = respCode != Code.Success ? Code.LinkError : Code.SizeError;
                            ((InnerDownloadHandler) getSelectedHandler())
                                    .sendFinishMsg(resultCode, fileSize, fileMd5, code, false);
                        }
                    } else {
                        // A false result from changeIpAddr retries the whole download; a true
                        // result ends with the same error choice as the branch above.
                        if (!unit.changeIpAddr()) {
                            resultCode = download(pParams);
                        } else {
                            resultCode = respCode != Code.Success ? Code.LinkError : Code.SizeError;
                            ((InnerDownloadHandler) getSelectedHandler())
                                    .sendFinishMsg(resultCode, fileSize, fileMd5, code, false);
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "invalid download params");
            resultCode = Code.InvalidParams;
        }

        return resultCode;
    }

    /**
     * 分段下载（在请求参数中已详细说明）的核心流程
     * @param pParams 参数
     */
    public int downloadPart(DownloadParams pParams) {
        int resultCode;

        if (pParams != null && pParams.isValid()) {
            Log.d(TAG, "download params = " + pParams);
            int code = pParams.hashCode();
            if (isInterrupted()) {
                Log.w(TAG, "download is interrupted(" + code + ") before action");
                resultCode = Code.Cancel;
            } else {
                String fileMd5 = null;

                setListener(pParams.getListener());
                // Parts always deliver callbacks on the CommonHandlerThread handler, whatever the
                // params ask for.
                setIsMainEvent(false);
                setCacheParams(pParams);

                // For a part, the stored size is the number of bytes already written to its temp
                // file, counted from the segment start.
                long fileSize = SpUtil.getInstance().getLong(code, "size", 0);
                File downloadFile = new File(pParams.getFilePath());

                // A finished part is accepted on its stored MD5 and length alone; unlike download,
                // no expected size or expected MD5 is compared.
                if (!pParams.isRenew() && downloadFile.exists()) {
                    fileMd5 = HashUtil.calculateHash("MD5", pParams.getFilePath());
                    String md5 = SpUtil.getInstance().getString(code, "md5", null);
                    if (md5 != null && md5.equalsIgnoreCase(fileMd5)
                            && fileSize == downloadFile.length()) {
                        ((InnerDownloadHandler) getSelectedHandler())
                                .sendFinishMsg(Code.Success, fileSize, fileMd5, code, true);
                        Log.d(TAG, "part already downloaded. " + pParams);
                        return Code.Success;
                    }
                }

                // Bytes go to this temp file first and replace the target file only once the whole
                // range has been read.
                String path = pParams.getFilePath() + "_tmp";
                File tmpFile = new File(path);

                SpUtil.getInstance().setString(code, "md5", null, true);

                HashMap<String, Long> rangeMap = new HashMap<>();

                // Time of the last write to this part, which is updated with every chunk.
                long lastTime = SpUtil.getInstance().getLong(code, "time", 0);
                Log.d(TAG, "lastSize=" + fileSize + ", act fileSize=" + tmpFile.length());
                // restart the part when the temp file is older than 30 days or inconsistent
                if (pParams.isRenew()
                        || 2592000000L
                        < (System.currentTimeMillis() - lastTime)
                        || !tmpFile.exists()
                        || tmpFile.length() < fileSize) {
                    // The resume offset is dropped on renew, when the last write is more than 30
                    // days old (2592000000 ms), or when the temp file is gone or shorter than the
                    // stored count; a longer temp file is allowed because writing seeks to the
                    // offset.
                    fileSize = 0;
                }
                // The resume point as an absolute offset; for example, segment 1000..1999 with 400
                // bytes stored asks from 1400.
                rangeMap.put("START", pParams.getSegmentStart() + fileSize);
                // END is sent only when the segment has a positive length; otherwise the range is
                // left open.
                if (pParams.getSegmentEnd() > pParams.getSegmentStart()) {
                    rangeMap.put("END", pParams.getSegmentEnd());
                }
                Log.d(TAG, "range=" + rangeMap);
                // Gives about 500 progress reports per segment; a segment under 500 bytes gives a
                // threshold of 0, so every read reports.
                setReportThreshold((pParams.getSegmentEnd() - pParams.getSegmentStart())
                        / 500);

                NetworkDealer<Boolean> dealer = new NetworkDealer<Boolean>() {
                    @Override
                    public void processHeader(Map<String, List<String>> pHeader, int pCode) {
                        Log.d(TAG, "downloadPart-processHeader: " + pHeader + ", hashCode=" + pCode);

                        long partSize = getContentLength(pHeader);
                        setPartFileSize(partSize);
                    }

                    @Override
                    public Boolean processContent(InputStream pInputStream) throws Exception {
                        boolean result = true;
                        long size;
                        int len;

                        long lastReported = 0;
                        byte[] buf = new byte[131072];

                        // start is the resume offset within the segment and end is the segment
                        // length, since the segment bounds are inclusive; for example, 1000..1999
                        // resumed at 1400 gives start 400 and end 1000.
                        long start = rangeMap.get("START") - pParams.getSegmentStart();
                        long end = pParams.getSegmentEnd() - pParams.getSegmentStart() + 1;
                        size = start;

                        Log.d(TAG, "task start, tmpFile=" + path + ", bufSize=" + buf.length
                                + ", start from size=" + size);

                        long cl = getPartFileSize();
                        // The server must return exactly the remaining bytes, 600 in that example;
                        // otherwise nothing is written and the content step returns false.
                        if (cl != end - start) {
                            Log.e(TAG, "part size invalid, realSize=" + cl + ", partSize=" + end);
                            return false;
                        }
                        // Mode rwd writes each chunk's content to storage synchronously, so the
                        // bytes counted in the stored size have reached the device.
                        RandomAccessFile raf = new RandomAccessFile(path, "rwd");
                        try {
                            // Seeking to start overwrites any extra bytes left past the resume
                            // point.
                            raf.seek(start);

                            // The interrupt flag is checked before each read, so a stop takes
                            // effect within one 128 KiB buffer.
                            while (!isInterrupted() && (len = pInputStream.read(buf)) != -1) {
                                raf.write(buf, 0, len);
                                size += len;

                                // Time and size are stored after every chunk, so a later call can
                                // resume from this point.
                                SpUtil.getInstance().setLong(code, "time", System.currentTimeMillis(), false);
                                SpUtil.getInstance().setLong(code, "size", size, true);

                                // Progress is also sent when the segment end is reached, so the
                                // final size is reported.
                                if ((size - lastReported) >= getReportThreshold()
                                        || size >= end) {
                                    lastReported = size;
                                    Log.v(TAG, "downloaded " + size);
                                    ((InnerDownloadHandler) getSelectedHandler()).sendProgressMsg(size);
                                }
                            }
                        } finally {
                            raf.close();
                        }

                        // An interrupted part keeps its temp file and stored size for a later
                        // resume.
                        if (isInterrupted()) {
                            Log.w(TAG, "download is interrupted(" + code + ") in processContent");
                            return false;
                        }

                        Log.d(TAG, "read all");
                        // The old target is removed before renaming, and the rename is skipped if
                        // that delete fails.
                        if (downloadFile.exists()) {
                            result = downloadFile.delete();
                            Log.d(TAG, "del original file: " + result);
                        }
                        if (result) {
                            result = tmpFile.renameTo(downloadFile);
                            Log.d(TAG, "rename file: " + result);
                        }

                        // The MD5 is stored only after a successful rename; it is what the early
                        // check and the finish message below read.
                        if (result) {
                            SpUtil.getInstance().setString(code, "md5",
                                    HashUtil.calculateHash("MD5", pParams.getFilePath()), true);
                        }

                        return result;
                    }
                };

                int respCode = 0;
                try {
                    respCode = NetUtil
                            .doHttpReq(pParams.getDownloadUrl(), null, "GET", rangeMap, dealer);
                } catch (Exception e) {
                    Log.e(TAG, "" + e);
                    respCode = Code.LinkError;
                }

                // The MD5 is reported only on success, but the stored size is reported either way,
                // so a failed part shows how far it got.
                if (Code.Success == respCode) {
                    fileMd5 = SpUtil.getInstance().getString(code, "md5", null);
                }
                fileSize = SpUtil.getInstance().getLong(code, "size", 0);
                resultCode = respCode;
                // An interrupt overrides whatever code the request returned.
                if (isInterrupted()) {
                    resultCode = Code.Cancel;
                }
                ((InnerDownloadHandler) getSelectedHandler())
                        .sendFinishMsg(resultCode, fileSize, fileMd5, code, true);
            }
        } else {
            Log.e(TAG, "invalid download params");
            resultCode = Code.InvalidParams;
        }

        return resultCode;
    }

    /**
     * parse the header map to find content-length value
     * @param pHeader http header will be parsed
     * @return value of content-length
     */
    private long getContentLength(Map<String, List<String>> pHeader) {
        // Only the header key spelled exactly Content-Length is looked up, and only its first
        // value is used; a missing key, or a value with a non-digit such as a sign, gives 0.
        long size = 0;
        List<String> heads = pHeader.get("Content-Length");
        if (heads != null && !heads.isEmpty()) {
            String value = heads.get(0);
            Log.d(TAG, "processHeader, value=" + value);
            if (TextUtils.isDigitsOnly(value)) {
                size = Long.valueOf(value);
                return size;
            }
        }
        Log.w(TAG, "no Content-Length found");

        return size;
    }

    private DownloadListener getListener() {
        return mListener;
    }

    private void setListener(DownloadListener pListener) {
        mListener = pListener;
    }

    private void setCacheParams(DownloadParams pParams) {
        mCacheParams = pParams;
    }

    public DownloadParams getCacheParams() {
        return mCacheParams;
    }

    private void setCtx(Context pContext) {
        mCtxRef = new WeakReference<>(pContext);
    }

    private WeakReference<Context> getCtxRef() {
        return mCtxRef;
    }

    /**
     * Created on first use on the main looper, and reused by later calls.
     */
    private Handler getMainHandler() {
        if (null == mMainHandler) {
            mMainHandler = new InnerDownloadHandler(Looper.getMainLooper(), getCtxRef(), this);
        }

        return mMainHandler;
    }

    /**
     * Created on first use on the shared CommonHandlerThread looper.
     */
    private Handler getThreadHandler() {
        if (null == mThreadHandler) {
            mThreadHandler = new InnerDownloadHandler(CommonHandlerThread.getInstance().getLooper(),
                    getCtxRef(), this);
        }

        return mThreadHandler;
    }

    /**
     * Chosen on each call from mIsMainEvent, so callbacks follow the setting of the most recent
     * download call.
     */
    private Handler getSelectedHandler() {
        return isMainEvent() ? getMainHandler() : getThreadHandler();
    }

    /**
     * Acts only for a part: it sends a finish message with code -3, the part's stored byte count
     * and no MD5, so Dispatcher and the listener see this part as finished.
     */
    public void forceFinish() {
        if (getCacheParams().isParted()) {
            ((InnerDownloadHandler) getSelectedHandler())
                    .sendFinishMsg(-3,
                            SpUtil.getInstance().getLong(
                                    getCacheParams().hashCode(), "size", 0),
                            null, getCacheParams().hashCode(), true);

        }
    }

    private boolean isMainEvent() {
        return mIsMainEvent;
    }

    private void setIsMainEvent(boolean pIsMainEvent) {
        mIsMainEvent = pIsMainEvent;
    }

    private boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * 外部触发的强制中断，并停止当前所有分段work
     */
    public void interrupt() {
        // The flag is set first so running loops stop at their next check; the parts of a whole
        // download are then stopped through Dispatcher.
        mInterrupted = true;

        if (getPartParams() != null) {
            Dispatcher.getInstance().stop(getPartParams());
        }
    }

    private void setPartParams(DownloadParams[] pParams) {
        mPartParams = pParams;
    }

    private DownloadParams[] getPartParams() {
        return mPartParams;
    }

    /**
     * set the boundary value for report, see {@link DownloadListener#onProgress(long)}
     * @param pSize source
     */
    private void setReportThreshold(long pSize) {
        Log.d(TAG, "report threshold=" + pSize);
        mReportThreshold = pSize;
    }

    /**
     * @return boundary value for report, see {@link DownloadListener#onProgress(long)}
     */
    private long getReportThreshold() {
        return mReportThreshold;
    }

    private long getTotalFileSize() {
        return mTotalFileSize;
    }

    private long getPartFileSize() {
        return mPartFileSize;
    }

    private void setTotalFileSize(long pTotalFileSize) {
        mTotalFileSize = pTotalFileSize;
    }

    private void setPartFileSize(long pPartFileSize) {
        this.mPartFileSize = pPartFileSize;
    }

    private void initWaiting() {
        // A new queue for each download, sized to its part count.
        mWaitingQueue = new LinkedBlockingDeque<>(getPartParams().length);
    }

    /**
     * 父线程获取子线程的返回值，该值代表子download的errorCode
     * @return result
     */
    private int waitFinish() {
        // Blocks until some part reports; if the waiting thread is interrupted, that slot gets
        // UnknownError, which the error choice in download ranks lowest.
        int code;

        try {
            code = mWaitingQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            code = Code.UnknownError;
        }

        return code;
    }

    /**
     * Called from a part listener's onFinish; the queue's capacity equals the part count.
     */
    private void setWaitFinish(int pResultCode) {
        mWaitingQueue.add(pResultCode);
    }

    /**
     * produce serialized parts' params
     * @param pOriginalParams original task
     * @param pTotalSize size of original task
     * @return sub task params array
     */
    private DownloadParams[] produceSegmentParams(DownloadParams pOriginalParams,
                                                  final long pTotalSize) {
        // The first part takes the division remainder; for example, 103 bytes in 4 parts give
        // 0..27, 28..52, 53..77 and 78..102, with inclusive bounds.
        DownloadParams[] params;
        int total = pOriginalParams.getTotalPart();
        params = new DownloadParams[total];

        long segment = pTotalSize / total;
        long remainder = pTotalSize - total * segment;
        long start = 0;
        long end = segment + remainder - 1;

        for (int i = 0; i != total; i++) {
            // Every listener holds the array that is still being filled; it is complete before
            // Dispatcher starts any part, so countProgress sees every entry.
            params[i] = pOriginalParams.produceSegment(i, start, end,
                    newListenerForPart(params));
            start = end + 1;
            end = start + segment - 1;
        }

        return params;
    }

    /**
     * Removes each part's file after a successful merge, and returns true only if every delete
     * succeeded.
     */
    private boolean delFiles() {
        boolean success = true;

        for (DownloadParams p : getPartParams()) {
            File f = new File(p.getFilePath());
            success = success && f.delete();
        }

        return success;
    }

    private DownloadListener newListenerForPart(final DownloadParams[] pParams) {
        return new DownloadListener() {
            @Override
            public void onStart(long pTotalSize) {
            }

            @Override
            public void onProgress(long pDownloadedSize) {
                // Overall progress is the sum of every part's stored byte count, not just this
                // part's own value, and it is sent through the whole download's handler.
                long ultimateDownloadedSize = countProgress(pParams);

                ((InnerDownloadHandler) getSelectedHandler())
                        .sendProgressMsg(ultimateDownloadedSize);
            }

            @Override
            public void onFinish(int pFinishCode, long pDownloadedSize,
                                 String pMd5) {
                // Only the code is queued; download reads it in waitFinish.
                setWaitFinish(pFinishCode);
            }
        };
    }

    private long countProgress(DownloadParams... pParams) {
        long totalSize = 0;

        for (DownloadParams p : pParams) {
            int code = p.hashCode();
            totalSize += SpUtil.getInstance().getLong(code, "size", 0);
        }

        return totalSize;
    }

    /**
     * Opening the output with FileOutputStream truncates it, so a retry rewrites the file from the
     * start.
     */
    private boolean mergeFiles(File pOut) {
        FileChannel outChannel = null;
        boolean done = false;

        try {
            outChannel = new FileOutputStream(pOut).getChannel();
            for (DownloadParams p : getPartParams()) {
                FileInputStream fis = new FileInputStream(p.getFilePath());
                FileChannel fc = fis.getChannel();
                try {
                    // The 64 KiB buffer is flipped before each write and cleared before the next
                    // read.
                    ByteBuffer bb = ByteBuffer.allocate(64 * 1024);
                    while (fc.read(bb) != -1) {
                        bb.flip();
                        outChannel.write(bb);
                        bb.clear();
                    }
                } finally {
                    // Closing the channel also closes its FileInputStream.
                    fc.close();
                }
            }
            // True only when every part was copied without an IOException; a close error on the
            // output is ignored.
            done = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
            }
        }

        return done;
    }

    /**
     * Carries the finish details as the message object for what codes 4 and 5.
     */
    private static class DoneProperty {
        int errorCode;
        long size;
        String md5;
        int hashCode;

        DoneProperty(int pErrorCode, long pSize, String pMd5, int pHashCode) {
            this.errorCode = pErrorCode;
            this.size = pSize;
            this.md5 = pMd5;
            this.hashCode = pHashCode;
        }
    }

    /**
     * Turns the send helpers into listener calls on its looper's thread: what 1 is start, 2 is
     * progress, 4 is the finish of a whole download and 5 is the finish of a part.
     */
    private static class InnerDownloadHandler extends Handler {
        private static final String TAG = "InnerDownloadHandler";

        private WeakReference<Context> mRef;
        private DownloadCore mCore;

        InnerDownloadHandler(Looper pLooper, WeakReference<Context> pRef, DownloadCore pCore) {
            super(pLooper);
            mRef = pRef;
            mCore = pCore;
        }

        void sendStartMsg(long pTotalSize) {
            Message msg = obtainMessage(1, pTotalSize);
            sendMessage(msg);
        }

        void sendProgressMsg(long pDownloadedSize) {
            Message msg = obtainMessage(2, pDownloadedSize);
            sendMessage(msg);
        }

        void sendFinishMsg(int pFinishCode, long pSize, String pMd5, int pHashCode, boolean pParted) {
            Message msg;
            msg = obtainMessage(pParted ? 5 : 4,
                    new DoneProperty(pFinishCode, pSize, pMd5, pHashCode));
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the Context has been cleared.
            if (mRef.get() != null) {
                DownloadListener listener = mCore.getListener();

                // With no listener there is nobody to notify, so the download is interrupted
                // instead.
                if (listener == null || msg == null) {
                    mCore.interrupt();
                } else {
                    switch (msg.what) {
                        case 1: {
                            long totalSize = (Long) msg.obj;

                            listener.onStart(totalSize);
                            break;
                        }

                        case 2: {
                            long downloadedSize = (Long) msg.obj;

                            listener.onProgress(downloadedSize);
                            break;
                        }

                        case 4:
                        case 5: {
                            DoneProperty property = (DoneProperty) msg.obj;
                            if (property != null) {
                                // Dispatcher is told first, along with whether this was a part,
                                // and then the listener receives the code, size and MD5.
                                Dispatcher.getInstance().finish(property.errorCode,
                                        property.hashCode, 5 == msg.what);
                                listener.onFinish(property.errorCode, property.size, property.md5);
                            }

                            break;
                        }

                        default: {
                            Log.w(TAG, "not exist this type of msg!");
                        }
                    }
                }
            }
        }
    }
}

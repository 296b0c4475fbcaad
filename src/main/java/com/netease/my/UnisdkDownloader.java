/*
 * Bridges native download requests to DownloadProxy. A JSON string gives source URLs, a URL
 * suffix, a target path and an optional size, MD5 and renew flag; it is parsed into DownloadParams
 * and the download runs asynchronously. startDownload attaches a listener that writes each start,
 * progress and finish event back into the same JSONObject it parsed, then sends the whole object
 * to NativeInterface, so native code gets the original request fields plus the latest event data.
 * stopDownload rebuilds params from the same kind of JSON and hands them to Dispatcher to stop.
 * startDownload needs write-external-storage permission to be granted already.
 */
package com.netease.my;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.netease.neox.NativeInterface;
import com.netease.utils.downloader.DownloadHandler;
import com.netease.utils.downloader.DownloadListener;
import com.netease.utils.downloader.DownloadParams;
import com.netease.utils.downloader.DownloadProxy;
import com.netease.utils.handler.Dispatcher;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnisdkDownloader {
    private static final String TAG = "DOWNLOADER_" + UnisdkDownloader.class.getSimpleName();

    /**
     * JSON keys shared by the request and the callbacks. srcUrls, urlSuffix, srcFilePath, size,
     * md5 and renew are read from the request. progress, resultCode, realSize and realMD5 are
     * added by the listener, and size is also overwritten when the download starts.
     */
    public static String KEY_SRC_URLS = "srcUrls";
    public static String KEY_URL_SUFFIX = "urlSuffix";
    public static String KEY_FILE_PATH = "srcFilePath";
    public static String KEY_SIZE = "size";
    public static String KEY_PROGRESS = "progress";
    public static String KEY_MD5 = "md5";
    public static String KEY_RENEW = "renew";
    public static String KEY_REAL_SIZE = "realSize";
    public static String KEY_REAL_MD5 = "realMD5";
    public static String KEY_RESULT_CODE = "resultCode";

    /**
     * Builds params with no listener; stopDownload uses this form.
     */
    public static DownloadParams jsonObject2DownloadParams(JSONObject paramsJsonObject) {
        return jsonObject2DownloadParams(paramsJsonObject, null);
    }

    /**
     * Returns null instead of throwing when srcUrls, urlSuffix or srcFilePath is absent, because
     * getJSONArray and getString throw and the catch turns that into null. Optional fields default
     * to size 0, md5 null and renew false. Example:
     * {"srcUrls":["u1","u2"],"urlSuffix":"s","srcFilePath":"/f"} gives two URLs, size 0, md5 null
     * and renew false.
     */
    public static DownloadParams jsonObject2DownloadParams(JSONObject paramsJsonObject, DownloadListener pListener) {
        try {
            JSONArray srcUrlJsonArray = paramsJsonObject.getJSONArray(KEY_SRC_URLS);
            // An empty URL list also yields null, so callers treat it like malformed input.
            if (srcUrlJsonArray == null || srcUrlJsonArray.length() == 0)
            {
                return null;
            }

            String[] pSrcUrls = new String[srcUrlJsonArray.length()];
            for (int i = 0; i < srcUrlJsonArray.length(); i++) {
                pSrcUrls[i] = srcUrlJsonArray.getString(i);
            }
            String pUrlSuffix = paramsJsonObject.getString(KEY_URL_SUFFIX);
            String pFilePath = paramsJsonObject.getString(KEY_FILE_PATH);
            long pSize = paramsJsonObject.optLong(KEY_SIZE);
            String pMd5 = paramsJsonObject.optString(KEY_MD5, null);
            boolean pRenew = paramsJsonObject.optBoolean(KEY_RENEW);
            Log.i(TAG, pSrcUrls.toString());
            Log.i(TAG, pUrlSuffix);
            Log.i(TAG, pFilePath);
            Log.i(TAG, String.format("%d", pSize));
            // Apart from renew, the boolean arguments are fixed values rather than taken from the
            // JSON.
            return new DownloadParams(pSrcUrls, pUrlSuffix, pFilePath, pSize, pMd5, pListener, true, pRenew, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    public static boolean startDownload(String params) {
        boolean nResult = false;
        // Without storage permission the request is refused before any parsing; nothing here asks
        // for the permission.
        if (ContextCompat.checkSelfPermission(Cocos2dxActivity.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return nResult;
        }

        // Final so the anonymous listener can capture it; every callback mutates and serializes
        // this one object, so fields pile up across events.
        final JSONObject paramsJsonObject;
        try {
            paramsJsonObject = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            return nResult;
        }

        DownloadParams downloadParams = jsonObject2DownloadParams(paramsJsonObject, new DownloadListener() {
            @Override
            public void onStart(long size) {
                try {
                    // Replaces the requested size with the size the downloader reports, so later
                    // progress and finish messages carry it too.
                    paramsJsonObject.put(KEY_SIZE, size);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("NATIVECALL", "UnisdkDownloaderNativeOnDowloadStart 94 in");
                NativeInterface.UnisdkDownloaderNativeOnDowloadStart(
                        paramsJsonObject.toString());
                Log.d("NATIVECALL", "UnisdkDownloaderNativeOnDowloadStart 94 out");
            }

            @Override
            public void onProgress(long progress) {
                try {
                    // Example: onProgress(512) sends the request JSON with progress 512, plus the
                    // size set at start.
                    paramsJsonObject.put(KEY_PROGRESS, progress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("NATIVECALL", "UnisdkDownloaderNativeOnDowloadProgress 111 in");
                NativeInterface.UnisdkDownloaderNativeOnDowloadProgress(
                        paramsJsonObject.toString());
                Log.d("NATIVECALL", "UnisdkDownloaderNativeOnDowloadProgress 111 out");
            }

            @Override
            public void onFinish(int code, long size, String md5) {
                try {
                    // Result fields sit alongside the earlier size and progress, so the finish
                    // message carries the full accumulated state.
                    paramsJsonObject.put(KEY_RESULT_CODE, code);
                    paramsJsonObject.put(KEY_REAL_SIZE, size);
                    paramsJsonObject.put(KEY_REAL_MD5, md5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("NATIVECALL", "UnisdkDownloaderNativeOnDowloadFinish 130 in");
                NativeInterface.UnisdkDownloaderNativeOnDowloadFinish(
                        paramsJsonObject.toString());
                Log.d("NATIVECALL", "UnisdkDownloaderNativeOnDowloadFinish 130 out");
            }
        });
        // The result is true only when params were built and asyncDownload returned a handler; the
        // handler itself is not kept.
        if (downloadParams != null) {
            DownloadHandler handler = DownloadProxy.asyncDownload(
                    Cocos2dxActivity.getContext(), downloadParams);
            if (handler != null) {
                nResult = true;
            }
        }
        return nResult;
    }


    /**
     * Returns true whenever the string parses as JSON, whatever jsonObject2DownloadParams
     * produced; Dispatcher receives that value as is.
     */
    public static boolean stopDownload(String params) {
        final JSONObject paramsJsonObject;
        try {
            paramsJsonObject = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        DownloadParams pParams = UnisdkDownloader.jsonObject2DownloadParams(paramsJsonObject);
        Dispatcher.getInstance().stop(pParams);
        return true;
    }
}

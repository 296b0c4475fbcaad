package com.netease.utils.network;

import android.content.Context;
import android.util.Log;

import com.netease.utils.Code;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetUtil {

    private static final String TAG = "NetUtil";

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    /**
     * @return this device's first IPv4 address that is not loopback, or "" when it has none
     */
    public static String getLocalIpAddress(Context pContext) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalIpAddress: " + e);
        }
        return "";
    }

    /**
     * Sends the request (with "Range: bytes=START-END" when pRange holds START; END may be left
     * out) and hands the answer's headers, keyed without regard to case, then its body to the
     * dealer. Failures come back as a code, never as an exception.
     *
     * @return {@link Code#Success} for a 2xx answer whose body the dealer accepted,
     * {@link Code#LinkError} when there is no such answer, {@link Code#ReadContentTimeout} when
     * the body broke off, {@link Code#WriteFileError} when the dealer threw otherwise, and
     * {@link Code#UnknownError} when it refused the body
     */
    public static int doHttpReq(String pUrl, Map<String, String> pHeaders, String pMethod,
                                Map<String, Long> pRange, NetworkDealer<?> pDealer)
            throws IOException {
        HttpURLConnection conn = null;
        BodyStream body = null;
        try {
            conn = (HttpURLConnection) new URL(pUrl).openConnection();
            conn.setRequestMethod(pMethod);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // no compression, so Content-Length is the body's real length
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (pHeaders != null) {
                for (Map.Entry<String, String> e : pHeaders.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (pRange != null && pRange.get("START") != null) {
                Long end = pRange.get("END");
                conn.setRequestProperty("Range",
                        "bytes=" + pRange.get("START") + "-" + (end == null ? "" : end));
            }
            int httpCode = conn.getResponseCode();
            if (httpCode / 100 != 2) {
                Log.w(TAG, pUrl + " answered " + httpCode);
                return Code.LinkError;
            }
            Map<String, List<String>> headers =
                    new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    headers.put(e.getKey(), e.getValue());
                }
            }
            pDealer.processHeader(headers, httpCode);
            body = new BodyStream(conn.getInputStream(), conn.getContentLength());
        } catch (Exception e) {
            Log.w(TAG, pUrl + ": " + e);
            return Code.LinkError;
        } finally {
            if (body == null && conn != null) {
                conn.disconnect();
            }
        }

        try {
            return Boolean.TRUE.equals(pDealer.processContent(body)) ? Code.Success
                    : Code.UnknownError;
        } catch (Exception e) {
            Log.w(TAG, pUrl + ": " + e);
            return body.failed ? Code.ReadContentTimeout : Code.WriteFileError;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The answer's body; like Android's HttpURLConnection it fails when the body ends before
     * its Content-Length, and it notes whether reading failed.
     */
    private static class BodyStream extends FilterInputStream {
        private long mLeft;
        boolean failed;

        BodyStream(InputStream pIn, long pLength) {
            super(pIn);
            mLeft = pLength;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
            try {
                int len = super.read(pBuf, pOff, pLen);
                if (len == -1 && mLeft > 0) {
                    throw new EOFException("body ended " + mLeft + " bytes short");
                }
                mLeft -= Math.max(len, 0);
                return len;
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }
    }
}

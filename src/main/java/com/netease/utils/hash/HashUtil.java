/*
 * Hashes a whole file with a named MessageDigest algorithm, reading it in 64 KiB chunks.
 */
package com.netease.utils.hash;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtil {

    private static final String TAG = "HashUtil";

    /**
     * @return the file's digest as lower-case hex, or null when it can't be read
     */
    public static String calculateHash(String pAlgorithm, String pFilePath) {
        // Declared outside the try so the finally block can close it.
        InputStream in = null;
        try {
            // An unknown algorithm name throws here and ends in a null result.
            MessageDigest digest = MessageDigest.getInstance(pAlgorithm);
            in = new FileInputStream(pFilePath);
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Pads each byte to two digits; for example 0x0a gives "0a" and the byte -1 gives
                // "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "hash of " + pFilePath + " failed: " + e);
            return null;
        } finally {
            // A failure to close is ignored, because the result is already decided.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }
}

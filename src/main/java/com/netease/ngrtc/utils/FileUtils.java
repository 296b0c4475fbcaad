/*
 * Builds paths in an NGRTC folder at the root of external storage and reads or writes whole files
 * there as UTF-8 text. write creates the folder first and logs failures, while read fails silently
 * with null, so a missing file and an unreadable one look the same to callers.
 */
package com.netease.ngrtc.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small text files of the SDK, kept in NGRTC on external storage.
 */
public class FileUtils {
    private static final String TAG = "NGRTC_" + FileUtils.class.getSimpleName();

    private static File file(String name) {
        // Every name resolves inside the same NGRTC directory, so write and read of the same name
        // always meet on one file.
        return new File(new File(Environment.getExternalStorageDirectory(), "NGRTC"), name);
    }

    /** Returns false when the file can't be written. */
    public static boolean write(String name, String content) {
        File f = file(name);
        // The folder may not exist yet; creating it first keeps the FileOutputStream from failing
        // on a missing parent.
        f.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + name + " failed:" + e);
            return false;
        }
    }

    /** Returns null when the file can't be read. */
    public static String read(String name) {
        try {
            FileInputStream in = new FileInputStream(file(name));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // read returns -1 at end of file, so the loop stops there; each pass appends only
                // the n bytes actually read, never the whole 1024-byte buffer.
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}

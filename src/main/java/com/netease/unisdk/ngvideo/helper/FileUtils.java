/*
 * Checks, deletes, reads and writes whole files for the SDK, as UTF-8 text or raw bytes. Every
 * read goes through readAll, which pulls a stream fully into memory and closes it. Every write
 * goes through write, which replaces the file's content. The public read, copy and write methods
 * catch any failure, log it through NgLog and return null, "" or false instead of throwing. Raw
 * resources are found by name through ResIdReader.
 */
package com.netease.unisdk.ngvideo.helper;

import android.content.Context;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the video SDK. Paths may be null: a null path does not exist and deletes
 * nothing.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** True for a null or empty path, a missing file or a file of 0 bytes. */
    public static boolean isEmptyFile(String path) {
        return TextUtils.isEmpty(path) || new File(path).length() == 0;
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * Deletes children before their folder, because a folder can only be deleted once it is empty.
     * A null dir does nothing, and a plain file is simply deleted because listFiles gives null for
     * it. Failed deletions are ignored.
     */
    public static void deleteDir(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDir(f);
                } else {
                    f.delete();
                }
            }
        }
        if (dir != null) {
            dir.delete();
        }
    }

    /** The text of res/raw/rawName, or null when it is missing or unreadable. */
    public static String readTextFromRawResource(Context context, String rawName) {
        int id = ResIdReader.getRawId(context, rawName);
        // ResIdReader gives 0 when no raw resource has this name.
        if (id == 0) {
            return null;
        }
        try {
            return new String(readAll(context.getResources().openRawResource(id)), "UTF-8");
        } catch (Exception e) {
            NgLog.e(TAG, "read raw " + rawName + " error : " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the whole asset into memory, then overwrites destPath. The parent folder is not
     * created, so a missing parent makes the open fail and the method return false.
     */
    public static boolean copyFileFromAssetsToData(Context context, String assetPath, String destPath) {
        try {
            byte[] data = readAll(context.getAssets().open(assetPath));
            write(new File(destPath), data);
            return true;
        } catch (Exception e) {
            NgLog.e(TAG, "copy asset " + assetPath + " error : " + e.getMessage());
            return false;
        }
    }

    /** The file's text, or "" when it can't be read. */
    public static String readFile(File file) {
        try {
            return new String(readAll(new FileInputStream(file)), "UTF-8");
        } catch (Exception e) {
            NgLog.e(TAG, "read " + file + " error : " + e.getMessage());
            return "";
        }
    }

    public static boolean writeFile(File file, String text) {
        try {
            write(file, text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            NgLog.e(TAG, "write " + file + " error : " + e.getMessage());
            return false;
        }
    }

    /**
     * Takes ownership of the stream and always closes it, even when a read throws. The loop ends
     * when read returns -1 at the end of the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * FileOutputStream truncates an existing file, so the old content is fully replaced.
     */
    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}

/*
 * Streams each zip entry into a file or folder under destDir, creating folders as needed, and
 * reports success as a boolean.
 */
package com.netease.unisdk.ngvideo.helper;

import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded BGM zip into its folder. Entries that would land outside it are skipped.
 */
public class ZipUtils {

    public static boolean unzip(String zipPath, String destDir) {
        try {
            // The trailing separator keeps a sibling such as "/data/bgm2" from passing the prefix
            // test for "/data/bgm".
            String root = new File(destDir).getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
            try {
                byte[] buf = new byte[8192];
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    // A name like "../x" canonicalises to a path outside root, so the check below
                    // skips it.
                    File out = new File(destDir, entry.getName());
                    if (!out.getCanonicalPath().startsWith(root)) {
                        NgLog.e("ZipUtils", "skip entry outside the folder : " + entry.getName());
                    } else if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        // Creates the parent because a zip may list a file without, or before, the
                        // entry for its folder.
                        out.getParentFile().mkdirs();
                        OutputStream os = new FileOutputStream(out);
                        // ZipInputStream returns -1 at the end of the current entry, so only that
                        // entry's bytes are copied.
                        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                            os.write(buf, 0, n);
                        }
                        os.close();
                    }
                }
            } finally {
                in.close();
            }
            // Also true when some entries were skipped as outside the folder.
            return true;
        } catch (Exception e) {
            NgLog.e("ZipUtils", "unzip error : " + e.getMessage());
            // Files already extracted before the error stay on disk.
            return false;
        }
    }
}

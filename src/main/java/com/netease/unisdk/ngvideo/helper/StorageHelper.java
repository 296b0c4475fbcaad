/*
 * Chooses and prepares on-device folders for recorded videos and background music, and offers
 * small helpers to move, copy, delete and expire files. Folder lookups go through getFileDir or
 * getBgmSaveDir. These try the app's external files folder when external storage is mounted and
 * fall back to internal storage. checkDirUsable creates each candidate folder and rejects it when
 * its free space is not above the configured minimum. A null result means no folder qualified, and
 * the path builders pass that null on to their callers.
 */
package com.netease.unisdk.ngvideo.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class StorageHelper {

    public static final String MP4_SUFFIX = ".mp4";
    public static final String JPG_SUFFIX = ".jpg";

    /**
     * videoCache
     */
    public static String getOutputMediaFilePath(Context context) {
        // The current time in milliseconds makes the name unique, e.g. prefix + 123456 + ".mp4";
        // the result is null when no cache folder has enough space.
        File videoCacheDir = getFileDir(context, NgVideoSettings.videoCachePath, NgVideoSettings.minStorage);
        return videoCacheDir == null ? null : videoCacheDir.getAbsolutePath()
                + File.separator
                + NgVideoSettings.videoFileNamePrefix
                + System.currentTimeMillis()
                + MP4_SUFFIX
                ;
    }

    /**
     * Returns the external files root when storage is mounted, otherwise the internal one, without
     * the uid subfolder and without any space check.
     */
    public static String getVideoRootPath(Context context){
        String rootPath;
        if(isSDCardAvailable()){
            rootPath= StorageHelper.getExternalFileDir(context).getAbsolutePath();
        } else {
            rootPath=context.getFilesDir().getAbsolutePath();
        }
        return rootPath;
    }

    public static String getZoneOutputMediaFilePath(Context context, int bgmId) {
        File videoCacheDir = getFileDir(context, NgVideoSettings.videoCachePath, NgVideoSettings.minStorage);
        // The name layout is prefix_bgmId_millis_suffix_ad.mp4, so bgmId 7 at time 123456 gives
        // prefix_7_123456_<suffix>_ad.mp4; the embedded zone suffix is what isZoneVideoFile looks
        // for.
        return videoCacheDir == null ? null : videoCacheDir.getAbsolutePath()
                + File.separator
                + NgVideoSettings.videoFileNamePrefix
                + "_"
                + bgmId
                + "_"
                + System.currentTimeMillis()
                + "_"
                + NgVideoSettings.zoneVideoFileNameSuffix
                + "_"
                + "ad"
                + MP4_SUFFIX
                ;
    }

    public static boolean isZoneVideoFile(String videoPath) {
        // This is a plain substring test on the configured zone suffix; null or empty paths give
        // false.
        return TextUtils.isEmpty(videoPath) ? false : videoPath.contains(NgVideoSettings.zoneVideoFileNameSuffix);
    }

    public static String getBgmSaveDir(Context context) {
        File bgmSaveDir;

        // The music folder sits directly under the files root with no uid level, unlike the video
        // cache folders.
        if (isSDCardAvailable()) {
            bgmSaveDir = checkDirUsable(getExternalFileDir(context), NgVideoSettings.bgmSavedPath, NgVideoSettings.minStorage);
            // Null means the external candidate could not be created or lacked space, so internal
            // storage is tried next.
            if (bgmSaveDir == null) {
                //sdcard空间不足，使用内部存储
                bgmSaveDir = checkDirUsable(context.getFilesDir() , NgVideoSettings.bgmSavedPath, NgVideoSettings.minStorage);
            }
        } else {
            bgmSaveDir = checkDirUsable(context.getFilesDir() , NgVideoSettings.bgmSavedPath, NgVideoSettings.minStorage);
        }

        return bgmSaveDir == null ? null : bgmSaveDir.getAbsolutePath();
    }

    /**
     * Returns external files/uid/dirName without creating it or checking space; the result is null
     * when external storage is not mounted.
     */
    public static File getExternalDir(Context context, String dirName) {
        if (!isSDCardAvailable()) {
            return null;
        }

        return new File(new File(getExternalFileDir(context), NgVideoSettings.uid), dirName);
    }

    /**
     * Internal counterpart of getExternalDir, returned even if the folder does not exist yet.
     */
    public static File getInternalDir(Context context, String dirName) {
        return new File(new File(context.getFilesDir(), NgVideoSettings.uid), dirName);
    }

    /**
     * 返回可用的目录,null则表示没有可用的目录
     */
    private static File getFileDir(Context context, String dirName, long minStorage) {
        File fileDir;

        // The layout is <files root>/<uid>/<dirName>, so each uid gets its own subtree.
        if (isSDCardAvailable()) {
            fileDir = checkDirUsable(new File(StorageHelper.getExternalFileDir(context), NgVideoSettings.uid), dirName, minStorage);
            if (fileDir == null) {
                //sdcard空间不足，使用内部存储
                fileDir = checkDirUsable(new File(context.getFilesDir(), NgVideoSettings.uid), dirName, minStorage);
            }
        } else {
            fileDir = checkDirUsable(new File(context.getFilesDir(), NgVideoSettings.uid), dirName, minStorage);
        }

        return fileDir;
    }

    /**
     * Both failure branches log and return null, which callers read as "try the next storage
     * location".
     */
    private static File checkDirUsable(File parentDir, String dirName, long storage) {
        if (parentDir == null) {
            return null;
        }

        File fileDir = new File(parentDir, dirName);
        if (createDir(fileDir) == null) {
            NgLog.w("StorageHelper", "can't create dir <%s>", fileDir.getAbsolutePath());
            return null;
        }

        if (!hasUsableSpace(fileDir, storage)) {
            NgLog.w("StorageHelper", "<%s> has't enough space", fileDir.getAbsolutePath());
            return null;
        }

        return fileDir;
    }

    /**
     * Returns the directory if it already exists or if mkdirs created it along with any missing
     * parents; returns null when mkdirs returns false or throws.
     */
    public static File createDir(File file) {
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            try {
                if (file.mkdirs()) {
                    return file;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        } else {
            return file;
        }
    }

    private static boolean hasUsableSpace(File file, long minStorage) {
        long availableStorage = getUsableSpace(file);
        NgLog.i("StorageHelper", " %s :usable size = " + availableStorage, file.getAbsolutePath());
        // The test is strictly greater, so a folder with exactly minStorage bytes free is
        // rejected.
        return availableStorage > minStorage;
    }

    public static boolean isSDCardAvailable() {
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    @TargetApi(9)
    private static long getUsableSpace(File path) {
        // -1 for a null path makes hasUsableSpace reject it for any non-negative minimum.
        if (path == null) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= 9) {
            return path.getUsableSpace();
        } else {
            if (!path.exists()) {
                return 0;
            }

            StatFs stats = new StatFs(path.getPath());
            // The block size is widened to long before multiplying, so large volumes do not
            // overflow int arithmetic.
            return (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }
    }

    /**
     * sdcard/Android/data/your_package/files/
     */
    @TargetApi(8)
    public static File getExternalFileDir(Context context) {
        File file;

        // getExternalFilesDir can return null when shared storage is unavailable, so the
        // hand-built path below serves as the fallback.
        if (Build.VERSION.SDK_INT >= 8) {
            file = context.getExternalFilesDir("");
            if (file != null) {
                return file;
            }
        }

        String suffix = "/Android/data/" + context.getPackageName() + "/files/";//同getExternalFilesDir("")表示的意思，即应用专属的SD卡目录
        file = new File(Environment.getExternalStorageDirectory().getPath() + suffix);
        return file;
    }

    public static boolean moveFile(String fromFile, String destFile) {
        try {
            File input = new File(fromFile);
            File outPutPath = new File(destFile);
            // destFile is treated as a destination folder, and the source keeps its own name
            // inside it; the result of renameTo is returned directly, and any exception becomes
            // false.
            File output = new File(outPutPath, input.getName());
            return input.renameTo(output);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 文件copy
     *
     * @param from 源文件完整路径
     * @param to   目标文件完整路径
     */
    public static boolean copyFile(String from, String to) {
        try {
            FileInputStream is = new FileInputStream(from);
            FileOutputStream os = new FileOutputStream(to);
            // Copies in 1 KB chunks until read signals end of stream; any exception while opening,
            // reading or writing returns false.
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean deleteFile(String path) {
        try {
            // Returns the result of File.delete, and false if an exception is thrown.
            return new File(path).delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据时间清理文件夹下的文件
     */
    public static void deleteFileByTime(File dir, long cacheTime) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                // cacheTime is in seconds: with cacheTime 3600, a file last modified more than
                // 3,600,000 ms ago is deleted. Only direct children that are not folders are
                // checked; subfolders are neither entered nor removed.
                if (System.currentTimeMillis() - file.lastModified() > 1000 * cacheTime) {
                    NgLog.i("StorageHelper", "delete file :%s", file.getAbsolutePath());
                    file.delete();
                }
            }

        }

    }
}

/*
 * Lists, counts and stores recorded MP4 videos in the videoSavedPath folder of both external and
 * internal storage, as resolved by StorageHelper. loadData and canSave scan the same two folders,
 * external first. saveVideo moves a finished video from its cache folder into a saved folder that
 * sits beside that cache folder.
 */
package com.netease.unisdk.ngvideo.data;

import android.content.Context;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.info.VideoInfo;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class VideoDataManager {

	private static final String TAG = "VideoDataManager";

	public static List<VideoInfo> loadData(Context context, int bitmapSize) {
		ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();
		File externalDir = StorageHelper.getExternalDir(context, NgVideoSettings.videoSavedPath);
		// External results come before internal ones in the returned list.
		parseDir(externalDir, videoList, bitmapSize);
		File internalDir = StorageHelper.getInternalDir(context, NgVideoSettings.videoSavedPath);
		parseDir(internalDir, videoList, bitmapSize);
		return videoList;
	}

	private static void parseDir(File dir, ArrayList<VideoInfo> videoList, int bitmapSize) {
		if (dir == null) {
			return;
		}

		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}

		// Only direct children are checked, not subfolders, and the suffix match is
		// case-sensitive, so ".MP4" is skipped.
		for (File f : files) {
			String filePath = f.getAbsolutePath();
			if (filePath.endsWith(".mp4")) {
				videoList.add(new VideoInfo(filePath, bitmapSize));
			}
		}
	}

	public static boolean canSave(Context context) {
		int videoCount = 0;
		File externalDir = StorageHelper.getExternalDir(context, NgVideoSettings.videoSavedPath);
		videoCount += getVideoCount(externalDir);

		File internalDir = StorageHelper.getInternalDir(context, NgVideoSettings.videoSavedPath);
		videoCount += getVideoCount(internalDir);

		NgLog.i(TAG, "local video count = " + videoCount);

		// For example, a limit of 10 with 6 external and 4 internal files gives 10, so saving is
		// refused.
		return videoCount < NgVideoSettings.maxLocalSavedVideoCount;
	}

	private static int getVideoCount(File dir) {
		if (dir == null) {
			return 0;
		}
		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mp4");
			}
		});
		return files == null ? 0 : files.length;
	}

	/**
	 * 将视频移出缓存目录，放入保存目录。
	 */
	public static String saveVideo(String srcPath) {
		NgLog.i(TAG, "srcPath = " + srcPath);
		if (TextUtils.isEmpty(srcPath)) {
			return null;
		}

		// Strips the file name and then its parent folder, e.g. "/a/cache/v1.mp4" gives "/a".
		// srcPath needs at least two separators, or substring throws.
		String destPath = srcPath.substring(0, srcPath.lastIndexOf(File.separator));
		destPath = destPath.substring(0, destPath.lastIndexOf(File.separator));

		// Keeps the leading separator, e.g. "/v1.mp4", so destPath + id needs no extra separator.
		String id = srcPath.substring(srcPath.lastIndexOf(File.separator), srcPath.length());
		NgLog.i(TAG, "id = " + id);
		destPath += (File.separator + NgVideoSettings.videoSavedPath);

		File destDir = StorageHelper.createDir(new File(destPath));
		if (destDir == null) {
			return null;
		}
		NgLog.i(TAG, "destPath = " + destPath);

		// Continuing the example, a videoSavedPath of "saved" makes the target "/a/saved/v1.mp4".
		String destFile = destPath + id;
		// 该视频已经存在了，不需要拷贝，直接使用
		if (new File(destFile).exists()) {
			// The cache file is left untouched on this path.
			return destFile;
		}

		// moveFile receives the target folder rather than destFile; a null result tells the caller
		// the move failed.
		if (StorageHelper.moveFile(srcPath, destPath)) {
			return destFile;
		} else {
			return null;
		}
	}
}

/*
 * Holds the lyrics parsed for the current background music in a static field and drives periodic
 * UI refreshes while they are shown. parseLrc takes the first file whose name ends with "subtitle"
 * in the music folder and parses it. traverseLrcByTime then posts a caller's runnable to the UI
 * thread every 100 ms until the volatile flag is cleared.
 */
package com.netease.unisdk.ngvideo.data;

import com.netease.unisdk.ngvideo.data.info.LrcInfo;
import com.netease.unisdk.ngvideo.helper.LrcParser;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LrcManager {

	/**
	 * 遍历歌词时间间隔
	 */
	private static final int LRC_INTERVAL_TIME = 100;

	/**
	 * 歌词信息实例
	 */
	private static LrcInfo sLrcInfo;

	/**
	 * lrc遍历标志
	 */
	private static volatile boolean sTraverseFlag;

	/**
	 * 解析歌词
	 */
	public static void parseLrc(String bgmPath) {
		File lrcFile = getLrcFile(bgmPath);
		// Reset first so lyrics from a previous folder never survive when no file is found.
		sLrcInfo = null;
		if (lrcFile != null) {
			sLrcInfo = LrcParser.parseLrcFile(lrcFile);
		}
	}

	public static LrcInfo getLrcInfo() {
		return sLrcInfo;
	}

	/**
	 * 是否有歌词
	 */
	public static boolean hasLrc() {
		return sLrcInfo != null && sLrcInfo.mTextList.size() > 0;
	}

	public static void setTraverseFlag(boolean flag) {
		sTraverseFlag = flag;
	}

	/**
	 * 获取LrcTextList的副本
	 */
	public static List<LrcInfo.LrcText> getTextListCopy() {
		// Needs parsed lyrics, so call it only after hasLrc returns true. The list is new but the
		// LrcText elements are shared with sLrcInfo.
		List<LrcInfo.LrcText> textList = new ArrayList<LrcInfo.LrcText>(sLrcInfo.mTextList.size());

		for (LrcInfo.LrcText text : sLrcInfo.mTextList) {
			textList.add(text);
		}

		return textList;
	}

	/**
	 * 清除数据
	 */
	public static void clear() {
		sTraverseFlag = false;
		sLrcInfo = null;
	}

	/**
	 * 获取歌词文件
	 * 
	 * @param bgmPath
	 *            背景音乐文件所在目录
	 */
	public static File getLrcFile(String bgmPath) {
		File bgmFolder = new File(bgmPath);
		File[] files = bgmFolder.listFiles();
		// listFiles gives null when the path is not a readable directory; otherwise the first
		// match in listing order wins.
		if (files != null) {
			File lrcFile = null;
			for (File file : files) {
				String name = file.getName();
				if (name.endsWith("subtitle")) {
					lrcFile = file;
					break;
				}
			}
			return lrcFile;
		} else {
			return null;
		}
	}

	/**
	 * 遍历歌词，回调LRC界面更新，在非UI线程运行
	 * 
	 * @param runnable
	 *            需要执行的操作
	 */
	public static void traverseLrcByTime(final Runnable runnable) {

		// Set the flag to true before calling, or the loop exits at once. setTraverseFlag(false)
		// or clear stops it after the current sleep, while an interrupt is only logged and the
		// loop keeps running.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (sTraverseFlag) {
					TaskExecutor.runTaskOnUiThread(runnable);
					try {
						Thread.sleep(LRC_INTERVAL_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}
}

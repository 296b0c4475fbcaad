/*
 * Keeps named lists of regular expressions and uses them to test or mask chat text. initBanRules
 * splits newline-separated rule text into compiled patterns and stores them under a key.
 * checkWordsValid and filterBanWords look that list up by key in one shared, lazily created
 * instance, so a key must be initialized before it is checked or filtered.
 */
package com.netease.my;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale") 
public class FilterChat {
	private static FilterChat instance = null;

	private HashMap<String, ArrayList<Pattern>> filterPatMap = null;

	private FilterChat() {
		filterPatMap = new HashMap<String, ArrayList<Pattern>>();
	}

	public static FilterChat getInstance() {
		if (instance == null) {
			instance = new FilterChat();
		}
		return instance;
	}

	/*
	 * 加入正则表达式
	 */
	private void batchAddRE(String re, ArrayList<Pattern> pat) {
		// A line over 5 characters long is compiled after trimming, so "  ab  " (length 6) becomes
		// the pattern ab. Lines of 1 to 5 characters are logged and reported, and empty lines are
		// skipped. An invalid pattern ends the loop, keeping the patterns added before it.
		try {
			String[] arrRE = re.split("\n");
			for (String l : arrRE) {
				if (l.length() > 5) {
					pat.add(Pattern.compile(l.trim()));
				} else if (l.length() > 0) {
					// 记录错误日志
					Log.e("FilterChat",
							String.format("len < 5:%d re:%s", l.length(), l));
					CUtilsSupport
							.informCatchJavaExceptionUnsafely("batchAddRE len < 5: len="
									+ String.valueOf(l.length()) + ",str=" + l);
				}
			}
		} catch (Throwable ex) {
			// 记录错误日志
			Log.e("FilterChat", "exception: " + ex.getMessage());
			// 上报错误信息
			CUtilsSupport
					.informCatchJavaExceptionUnsafely("batchAddRE err 2:" + ex.toString());
		}
	}

	private void innerInitBanRules(String key, String data) {
		ArrayList<Pattern> filterWordPat = new ArrayList<Pattern>();
		batchAddRE(data, filterWordPat);
		// Replaces any earlier list stored under key.
		filterPatMap.put(key, filterWordPat);
	}

	/*
	 * 过滤
	 */
	private boolean checkValid(String msg, ArrayList<Pattern> patList) {
		// Uses find, so a pattern matching anywhere in msg makes it invalid; an empty list returns
		// true.
		boolean ret = true;
		Iterator<Pattern> iter = patList.iterator();
		while (iter.hasNext()) {
			Pattern pat = iter.next();
			Matcher mat = pat.matcher(msg);
			if (mat.find()) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	private String filter(String msg, String replaceWord,
			ArrayList<Pattern> patList) {
		// Patterns run in list order, each on the previous result, and replaceAll treats $ and
		// backslash in replaceWord as special. Example: pattern bad on "a bad bad" with "**" gives
		// "a ** **". On an exception the text replaced so far is returned.
		try {
			Iterator<Pattern> iter = patList.iterator();
			while (iter.hasNext()) {
				Pattern pat = iter.next();
				Matcher mat = pat.matcher(msg);
				if (mat.find()) {
					msg = mat.replaceAll(replaceWord);
				}
			}
		} catch (Throwable throwable) {
			Log.d("CUtilsSupport","CUtilsSupport filter error!");
			throwable.printStackTrace();

			// 上报错误信息
			CUtilsSupport
			.informCatchJavaExceptionUnsafely("CUtilsSupport filter error:" + throwable.toString());
		}
		return msg;
	}

	private boolean innerCheckWordsValid(String key, String msg) {
		return checkValid(msg, filterPatMap.get(key));
	}

	private String innerFilterBanWords(String key, String msg, String replaceWord) {

		return filter(msg, replaceWord, filterPatMap.get(key));
	}

	/*
	 * 赋值
	 */
	public static void initBanRules(String key, String data) {
		FilterChat inst = FilterChat.getInstance();
		inst.innerInitBanRules(key, data);
	}

	/*
	 * 过滤字符
	 */
	public static String filterBanWords(String key, String msg, String replaceWord) {
		FilterChat inst = FilterChat.getInstance();
		return inst.innerFilterBanWords(key, msg, replaceWord);
	}

	/*
	 * 验证字符合法性
	 */
	public static boolean checkWordsValid(String key, String msg) {
		FilterChat inst = FilterChat.getInstance();
		return inst.innerCheckWordsValid(key, msg);
	}
}

package com.qm.browser.utils;

import android.content.Context;
import android.net.Uri;

import com.qm.browser.config.AppConfig;

import java.util.regex.Pattern;

/**
 * 地址栏输入的判断和转换
 */
public class UrlUtils {
	/** 带 scheme 的地址, 如 http://, about:, javascript: */
	private static final Pattern SCHEME = Pattern.compile("^(https?|ftp|file|about|javascript|rtsp|content|data|wtai|tel|sms|mailto):.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/** 不带 scheme 的主机名 (含点) 或 IP, 可带端口和路径, 如 www.example.com/a */
	private static final Pattern HOST = Pattern.compile("^[\\w-]+(\\.[\\w-]+)+(:\\d+)?([/?#].*)?$", Pattern.DOTALL);

	public static boolean isUrl(String text) {
		if (text == null) {
			return false;
		}
		String s = text.trim();
		if (s.length() == 0 || s.indexOf(' ') >= 0) {
			return false;
		}
		return SCHEME.matcher(s).matches() || HOST.matcher(s).matches();
	}

	/**
	 * 没有 scheme 的地址补上 http://
	 */
	public static String normalizeUrl(String url) {
		String s = url.trim();
		return SCHEME.matcher(s).matches() ? s : "http://" + s;
	}

	/**
	 * 把不是网址的文字转成搜索引擎的搜索地址
	 */
	public static String resolveUrl(Context context, String text) {
		String engine = AppConfig.getSearchEngine();
		// With no engine set the result is the encoded text alone, e.g. "a b" gives "a%20b".
		return (engine == null ? "" : engine) + Uri.encode(text.trim());
	}

	/** 输入的网址计入统计 */
	public static boolean isTrackableInput(String text) {
		return isUrl(text);
	}

	public static String getTrackValue(String text) {
		return normalizeUrl(text);
	}
}

package com.qm.browser.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.qm.browser.config.AppConfig;

/**
 * 替换网址中的 {MOPO_*} 占位符:
 * {MOPO_BID} 浏览器 id, {MOPO_BVER} 浏览器版本, {MOPO_CID} 客户端 id,
 * 终端信息 {MOPO_HSM} 厂商, {MOPO_HST} 机型, {MOPO_SVER} 系统版本, {MOPO_SCRN} 屏幕宽*高
 */
public class PlaceholderUtils {
	private static final String CID = "{MOPO_CID}";
	private static final String[] TERMINAL = { "{MOPO_HSM}", "{MOPO_HST}", "{MOPO_SVER}", "{MOPO_SCRN}" };

	public static boolean hasCidPlaceholder(String url) {
		return url.contains(CID);
	}

	public static boolean hasTerminalInfoPlaceholder(String url) {
		for (String p : TERMINAL) {
			if (url.contains(p)) {
				return true;
			}
		}
		return false;
	}

	/** 浏览器自身的占位符 */
	public static String replaceAllPlaceholders(String url) {
		return url.replace("{MOPO_BID}", encode(AppConfig.getDeviceId()))
				.replace("{MOPO_BVER}", encode(AppConfig.getCurrentVersion()));
	}

	public static String replaceCidPlaceholder(String url) {
		return url.replace(CID, encode(DeviceInfo.peekInstance().getClientId()));
	}

	public static String replaceTerminalInfoPlaceholder(String url, Context context) {
		String[] values = { Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
				DisplayUtils.getScreenWidth(context) + "*" + DisplayUtils.getScreenHeight(context) };
		for (int i = 0; i < TERMINAL.length; i++) {
			url = url.replace(TERMINAL[i], encode(values[i]));
		}
		return url;
	}

	private static String encode(String value) {
		return value == null ? "" : Uri.encode(value, "*");
	}
}

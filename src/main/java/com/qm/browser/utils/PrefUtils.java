package com.qm.browser.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 默认偏好设置的读取, 未设置的整数为 0
 */
public class PrefUtils {

	public static int getInt(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}
}

package com.qm.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 默认偏好设置的读写 (与 AppConfig 同一个文件, 如 "appfirst" 就是 AppConfig.getAppFirst 的键)
 */
public class SharedPrefsHelper {
	private static SharedPrefsHelper instance = null;
	private final SharedPreferences preferences;

	private SharedPrefsHelper(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized SharedPrefsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPrefsHelper(context.getApplicationContext());
		}
		return instance;
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}

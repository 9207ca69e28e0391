package com.qm.browser.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.qm.browser.config.AppConfig;

/**
 * 终端信息, 用于 UA 和上报
 */
public class DeviceInfo {
	private static DeviceInfo instance = null;

	private final String clientId;
	private final int screenWidth;
	private final int screenHeight;

	private DeviceInfo(Context context) {
		clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public static DeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfo(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 取得已有实例, 还没有时用 DialogUtils.appContext 创建
	 */
	public static DeviceInfo peekInstance() {
		return getInstance(DialogUtils.appContext);
	}

	public String getClientId() {
		return clientId;
	}

	/** 合作方 (渠道) 代码 */
	public String getPartnerCode() {
		return AppConfig.getChannel();
	}

	/** 厂商和系统版本 */
	public String getPlatformInfo() {
		return Build.MANUFACTURER + " Android " + Build.VERSION.RELEASE;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	@Override
	public String toString() {
		return getClientId() + ";" + getPartnerCode() + ";" + getPlatformInfo() + ";" + Build.PRODUCT + ";"
				+ Build.MODEL + ";" + screenWidth + "*" + screenHeight;
	}
}

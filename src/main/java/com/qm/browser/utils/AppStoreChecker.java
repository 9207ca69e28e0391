package com.qm.browser.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qm.browser.config.AppConfig;

/**
 * 检查是否装有能打开 market:// 链接的应用商店, 结果记入 AppConfig
 */
public class AppStoreChecker {

	public static void saveAppStoreState(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		AppConfig.setMopoAppStoreExist(intent.resolveActivity(context.getPackageManager()) != null);
	}
}

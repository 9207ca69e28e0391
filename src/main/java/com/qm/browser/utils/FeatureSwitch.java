package com.qm.browser.utils;

import com.qm.browser.config.AppConfig;

/**
 * 下载完的 APK 是否走 root 静默安装: appinfo 中 feature 的 0x10 位 (只有置位时才开启)
 */
public class FeatureSwitch {

	public static boolean isEnabled() {
		return AppConfig.isEnabled(0x10);
	}
}

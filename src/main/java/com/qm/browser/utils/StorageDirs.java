package com.qm.browser.utils;

import android.os.Environment;

import java.io.File;

/**
 * 浏览器使用的目录. 内部目录在 files/maopaobrw 下, 外部目录在 SD 卡的 maopaobrw 下;
 * 目录不存在时创建, 无法使用时返回 null
 */
public class StorageDirs {
	private static final String ROOT = "maopaobrw";

	private static File dir(File parent, String name) {
		if (parent == null) {
			return null;
		}
		File file = new File(parent, name);
		return (file.isDirectory() || file.mkdirs()) ? file : null;
	}

	public static File getHomeDir() {
		return dir(DialogUtils.appContext.getFilesDir(), ROOT);
	}

	private static File getExternalHomeDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return dir(Environment.getExternalStorageDirectory(), ROOT);
	}

	public static File getHtmlDir() {
		return dir(getHomeDir(), "html");
	}

	public static File getSkinDir() {
		return dir(getHomeDir(), "skin");
	}

	public static File getDownloadsDir() {
		return dir(getHomeDir(), "download");
	}

	public static File getExternalDownloadsDir() {
		return dir(getExternalHomeDir(), "download");
	}

	/** 升级包要给安装程序读取, 优先放在外部目录 */
	public static File getUpdateDir() {
		File external = dir(getExternalHomeDir(), "update");
		return external != null ? external : dir(getHomeDir(), "update");
	}
}

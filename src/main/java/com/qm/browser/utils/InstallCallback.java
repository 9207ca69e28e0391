package com.qm.browser.utils;

/**
 * ApkInstaller 的结果回调, 可能在后台线程调用
 */
public interface InstallCallback {
	void onInstallSuccess(String fileName);

	void onInstallFailure(String fileName);
}

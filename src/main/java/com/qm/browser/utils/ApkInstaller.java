package com.qm.browser.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 用 root 权限静默安装下载目录中的 APK: 通过 su 执行 pm install -r. 创建即在后台线程开始安装
 */
public class ApkInstaller {
	private final String fileName;
	private final InstallCallback callback;

	public ApkInstaller(String fileName, InstallCallback callback) {
		this.fileName = fileName;
		this.callback = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (install()) {
					ApkInstaller.this.callback.onInstallSuccess(ApkInstaller.this.fileName);
				} else {
					ApkInstaller.this.callback.onInstallFailure(ApkInstaller.this.fileName);
				}
			}
		}).start();
	}

	/**
	 * 与 DownloadApkDialog 一样在两个下载目录中找文件, 内部目录优先
	 */
	private File findFile() {
		File dir = StorageDirs.getDownloadsDir();
		if (dir != null && new File(dir, fileName).exists()) {
			return new File(dir, fileName);
		}
		dir = StorageDirs.getExternalDownloadsDir();
		if (dir != null && new File(dir, fileName).exists()) {
			return new File(dir, fileName);
		}
		return null;
	}

	private boolean install() {
		File apk = findFile();
		if (apk == null) {
			return false;
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("pm install -r '" + apk.getAbsolutePath().replace("'", "'\\''") + "'\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			// pm 成功时输出 "Success"
			InputStream in = process.getInputStream();
			StringBuilder out = new StringBuilder();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.append(new String(buffer, 0, n));
			}
			return process.waitFor() == 0 && out.indexOf("Success") >= 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}

package com.qm.browser.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型: 0 无网络, 1 移动网络且有系统代理 (wap), 2 其他
 */
public class NetworkTypeUtils {

	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && android.net.Proxy.getDefaultHost() != null) {
			return 1;
		}
		return 2;
	}
}

package com.qm.browser.utils;

/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid), which cannot be had here: it reads the
 * device's Settings.Secure ANDROID_ID and hands it to the callback as the OAID, at once.
 */

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * 取得设备标识 (OAID) 并回调; 取不到时不回调
 */
public class OaidFetcher {

	public interface OaidCallback {
		void onOaidResult(@NonNull String oaid);
	}

	private final OaidCallback callback;

	public OaidFetcher(OaidCallback callback) {
		this.callback = callback;
	}

	public void fetchOaid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			callback.onOaidResult(id);
		}
	}
}

package com.qm.browser;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qm.browser.utils.OaidFetcher;
import com.qm.browser.utils.SharedPrefsHelper;

public class MarketApplication extends Application {
	public static Handler handler = new Handler();
	public static Context context;
	private static MarketApplication instance;

	public static String oaid = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = this;
		// A cached oaid is published at once, so it is usable before the asynchronous fetch
		// completes.
		String oaidFromPref =
				SharedPrefsHelper.getInstance(MarketApplication.this)
						.getString("mk_oaid", "");
		if (!TextUtils.isEmpty(oaidFromPref)) {
			oaid = oaidFromPref;
			System.setProperty("mk_oaid", oaid);
		}
		new OaidFetcher(new OaidFetcher.OaidCallback() {
			@Override
			public void onOaidResult(@NonNull String oaidResult) {
				// A fresh result replaces the cached value in memory, in the system property and
				// in preferences.
				oaid = oaidResult;
				System.setProperty("mk_oaid", oaid);
				SharedPrefsHelper.getInstance(MarketApplication.this)
						.putString("mk_oaid", oaidResult);
			}
		}).fetchOaid(this);
	}
}

package com.qm.browser.apn;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.qm.browser.config.AppConfig;
import com.qm.browser.main.MainController;
import com.qm.browser.session.SessionCache;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.tab.Tab;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.JsonPoster;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApnManager {
	private Context context = null;
	private ApnUrlStore store = null;
	private List<String> urls = null;
	
	private ApnUpdateTask updateTask = null;
	private Thread updateThread = null;
	

	public ApnManager(Context pContext) {
		this.context = pContext;
		this.store = new ApnUrlStore(this.context);
		this.updateTask = new ApnUpdateTask();
		// Every new instance starts a background thread that loads the stored urls and then asks
		// the server for a new list.
		this.updateThread = new Thread(updateTask);
		this.updateThread.start();
	}

	private static ApnManager instance = null;

	public static ApnManager getInstance() {
		// Returns null until DialogUtils.appContext has been set.
		if (instance == null && DialogUtils.appContext != null) {
			instance = new ApnManager(DialogUtils.appContext);
		}
		return instance;
	}

	public static ApnManager getInstance(Context pContext) {
		if (instance == null) {
			instance = new ApnManager(pContext);
		}
		return instance;
	}

	public synchronized boolean matchesUrl(String url) {
		if (url != null && urls != null) {
			for (String tmpUrl : urls) {
				// This is a substring match, so a stored url matches any address that contains it.
				if (url.contains(tmpUrl)) {
					return true;
				}
			}			
		}
		return false;
	}

	private class ApnUpdateRequest {
		private String tag = "SDFQ34RKL";
		private String key = "apnurl";
		private String clientId = DeviceInfo.peekInstance().getClientId();
		private String appId = String.valueOf(AppConfig.getMetaDataInt("appid"));
		private String deviceInfo = SessionCache.getInstance().getSessionId();
	}

	public class ApnUpdateTask implements Runnable {
		private void fetchUpdate() {
			ApnUpdateRequest request = new ApnUpdateRequest();
			JsonPoster poster = JsonPoster.create(AppConfig.getMetaDataString("apnurl_update_server"));
			try {
				String json = poster.postJson(request, String.class, context);
				JSONObject obj = new JSONObject(json);

				// The reply is used only if its tag echoes the request tag and its code is 200;
				// otherwise the stored list stays as it is.
				if (obj == null || store == null || obj.getString("tag") == null || !obj.getString("tag").equals("SDFQ34RKL")|| HttpURLConnection.HTTP_OK != obj.getInt("code")) {
					return;
				}
				
				JSONArray array = new JSONArray(obj.getString("links"));
				
				// The in-memory list and the table are cleared only after a valid reply, so a
				// failed request leaves the previous urls in place.
				synchronized (ApnManager.this) {
					if (urls != null) {
						urls.clear();
					}
				
					store.clear();
					for (int i = 0; i < array.length(); i++) {
						String url = array.getJSONObject(i).getString("url");
						// Urls from the reply are added under the lock matchesUrl takes, so readers
						// see the old list or the whole new one.
						urls.add(url);				
						store.addUrl(url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			// Stored urls are loaded first so that matchesUrl has something to work with while the
			// network request is running.
			loadUrls();
			fetchUpdate();
		}
	}
	
	public synchronized void loadUrls() {
		Cursor cursor = null;
		try {
			if (urls == null) {
				urls = new ArrayList<String>();
			}
			cursor = store.queryUrls();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String url = cursor.getString(cursor.getColumnIndex("apnurl"));
					if (url != null) {
						urls.add(url);
					}
				} while(cursor.moveToNext());
			}					
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public boolean showApnDialog(final String url, final Tab tab) {		
		// Returns false without showing anything when there is no main context, no tab or no url.
		if (MainController.mMainContext != null && tab != null && !TextUtils.isEmpty(url)) { 					
			ApnTipManager.ApnCallback callback  = new ApnTipManager.ApnCallback() {

				@Override
				public void onSwitchRequired() {
						// Both the confirm and the switch paths clear the dialog flag and reload
						// the url; they differ only in the statistics event they record.
						if (tab != null && tab.getWebView() != null) {
								tab.setAPNDialogShow(false);
								tab.getWebView().loadUrl(url);
						}
						Statistics.getInstance().recordEvent(17, 3, url, 1);
				}
			};
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
						if (tab != null && tab.getWebView() != null) {
								tab.setAPNDialogShow(false);
								tab.getWebView().loadUrl(url);
						}
						Statistics.getInstance().recordEvent(17, 2, url, 1);
				}
				
			};
			
			ApnTipManager.getInstance(MainController.mMainContext).checkAndShowApnTip(url, MainController.mMainContext, 
					listener, callback, tab);
			
			return true;
		} else {
			return false;
		}
	}
	
	public void release() {
		// An update still running returns once store is null.
		instance = null;
		store.close();
		store = null;
	}
	
	
}

/*
 * Process-wide singleton that starts and stops the browser's modules in phases. initContext stores
 * the application context in DialogUtils.appContext and creates AppConfig; initModules then
 * creates the remaining module singletons and starts background fetches; stopServices and
 * releaseModules tear them down. The initialized flag gates each phase: initContext and
 * initModules do nothing once it is set, and stopServices and releaseModules do nothing until it
 * is. The instance also registers as a BookmarkStore callback so that bookmark results show
 * toasts.
 */
package com.qm.browser.main;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.qm.browser.advertisement.AdvertManager;
import com.qm.browser.apn.ApnManager;
import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.bookmark.BookmarkStore.BookmarkCallback;
import com.qm.browser.config.AppConfig;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.videourl.UrlFilter;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.push.PushService;
import com.qm.browser.session.SessionCache;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.systemsetting.BrightnessManager;
import com.qm.browser.update.UpdateManager;
import com.qm.browser.utils.AppStoreChecker;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.shiguang.browser.R;

public class BrowserApp implements BookmarkCallback {
	/**
	 * Filled by the first getOrCreate call; getInstance returns null before that.
	 */
	private static BrowserApp instance = null;
	private Context context = null;
	private Boolean initialized = false;
	
	private BrowserApp(Context context) {
		this.context = context;
		this.initialized = false;
	}
	
	/**
	 * Only the context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static BrowserApp getOrCreate(Context context) {
		if (BrowserApp.instance == null) {
			BrowserApp.instance = new BrowserApp(context);
		}
		return BrowserApp.instance;
	}
	
	public static BrowserApp getInstance() {
		return BrowserApp.instance;
	}

	@Override
	public void onBookmarkExists() {
		// The toast uses whatever context getOrCreate first received.
		Toast.makeText(context, R.string.bookmark_add_exist, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBookmarkAdded() {
		Toast.makeText(context, R.string.bookmark_add_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBookmarkEmpty() {
	}
	
	/**
	 * Must run before initModules: every module below reads DialogUtils.appContext, and
	 * AdvertManager reads AppConfig.getMetaDataInt("appid").
	 */
	public void initContext() {
		if (!this.initialized) {
			DialogUtils.appContext = this.context.getApplicationContext();
			AppConfig.getInstance(DialogUtils.appContext);
		}
	}
	
	public void initModules() {
		if (!this.initialized) {
			
			// DeviceInfo and SessionCache must exist before AdvertManager below, which reads them
			// through peekInstance and the no-argument getInstance.
			DeviceInfo.getInstance(DialogUtils.appContext);
			AppStoreChecker.saveAppStoreState(DialogUtils.appContext);
			
			CookieSyncManager.createInstance(DialogUtils.appContext);
	    	// ImageCache is only set up on API level 11 (Honeycomb) or later.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ImageCache.init(DialogUtils.appContext);
			
			// init network manager and statistics
			NetworkManager.getInstance(DialogUtils.appContext);
			Statistics.getInstance(DialogUtils.appContext);

			UpdateManager.getInstance(DialogUtils.appContext);
			SessionCache.getInstance(DialogUtils.appContext);
			SkinManager.getInstance();		
			DownloadManager.init(DialogUtils.appContext, true, false);

			HistoryManager.getInstance(DialogUtils.appContext);
			// Registering here routes the results of adding a bookmark to the toasts above.
			BookmarkStore.getInstance(DialogUtils.appContext).addCallback(this);
			AdvertManager.getInstance(DialogUtils.appContext, 
					AppConfig.getMetaDataInt("appid"), 
					DeviceInfo.peekInstance().toString(), 
					SessionCache.getInstance());

			// These requests are issued only after every module singleton above has been created.
			UpdateManager.fetchSessionId();
			UpdateManager.loadHotWords();
			UpdateManager.loadHotLinks();
			UpdateManager.loadPageInfo();
			UpdateManager.checkUpdate(0, null);
			UpdateManager.fetchSwitches();
			UrlFilter.getInstance(DialogUtils.appContext);
			// ApnManager gets the context held by this instance, not the application context.
			ApnManager.getInstance(this.context);
			PushService.startAlarm(DialogUtils.appContext);
		}
		// Set even when the block was skipped, so a repeated call leaves the state unchanged.
		this.initialized = true;
	}
	
	/**
	 * Session cookies are dropped, but initialized stays set, so releaseModules still runs its
	 * releases afterwards.
	 */
	public void stopServices() {
		if (this.initialized) {
			UpdateManager.release();
			Statistics.release();
			SessionCache.release();
			NetworkManager.destroy();
			DownloadManager.getInstance().release();
			SkinManager.getInstance().destroy();
			CookieManager.getInstance().removeSessionCookie();
			UrlFilter.getInstance().release();
			ApnManager.getInstance().release();
		}
	}
	
	public void releaseModules() {
		if (this.initialized) {
			AppConfig.release();
			AdvertManager.getInstance().release();
			BrightnessManager.getInstance().releaseInstance();
		}
		// Cleared so that a later initContext and initModules pair performs the full setup again;
		// the singleton instance itself is kept.
		this.initialized = false;
	}
}

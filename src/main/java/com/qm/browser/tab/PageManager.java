/*
 * Loads the navigation page and keeps it current. loadPage parses the bundled asset and any cached
 * copy, keeps the better of the two in the page field, then calls fetchUpdate. When no timestamp
 * is stored, or the update interval has passed, fetchUpdate starts an UpdateTask on a new thread.
 * The task posts a request to the configured server, parses the XML it gets back, writes it to a
 * cache file and registers that path under the asset URL. It then passes the new page to the
 * listener through updatePage. The single shared instance lasts until release() cancels the task
 * and the image loaders.
 */
package com.qm.browser.tab;

import android.content.Context;

import com.qm.browser.config.AppConfig;
import com.qm.browser.navigation.NavImageLoader;
import com.qm.browser.navigation.NavPage;
import com.qm.browser.navigation.NavParser;
import com.qm.browser.navigation.NavigationImageIndex;
import com.qm.browser.navigation.NavigationPageRepository.PageUpdateListener;
import com.qm.browser.utils.JsonPoster;
import com.qm.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PageManager {

	/**
	 * Request object handed to JsonPoster.postJson: a fixed app id, the page id, the page type
	 * number sent as the version, and a key string that the response must echo back in its "tag"
	 * field.
	 */
	private class UpdateRequest {

		private String appId;
		private String pageName;
		private int version;
		private String key;

		public UpdateRequest(String pageName, int version, String key) {
			this.appId = "custbrwupdate";
			this.pageName = pageName;
			this.version = version;
			this.key = key;
		}
	}

	private class UpdateTask implements Runnable {

		private NavPage page;
		private String assetUrl;
		/**
		 * Set by cancel() on the caller's thread and read in run() on the worker thread; volatile
		 * makes the write visible there.
		 */
		private volatile boolean cancelled;

		public UpdateTask(NavPage page, String assetUrl) {
			this.cancelled = false;
			this.page = page;
			this.assetUrl = assetUrl;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			UpdateRequest request = new UpdateRequest(page.getPageId(), page.getPageType(), "SDFQ34R");
			JsonPoster poster = JsonPoster.create(serverUrl);
			String responseText;
			try {
				responseText = poster.postJson(request, String.class, context);
			} catch (RemoteServiceException e) {
				PageManager.this.onUpdateFailed();
				return;
			}
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				JSONObject json = new JSONObject(responseText);
				// A response whose tag differs from the key sent in the request counts as a
				// failure, and nothing is parsed or cached.
				if (!"SDFQ34R".equals(json.getString("tag"))) {
					PageManager.this.onUpdateFailed();
					return;
				}
				int code = Integer.parseInt(json.getString("code"));
				// For a non-zero code, updatePage(null) is called; updatePage ignores null, so the
				// held page and the listener are left untouched.
				if (code != 0) {
					PageManager.this.updatePage(null);
					return;
				}
				String data = json.getString("data");
				if (page == null) {
					return;
				}
				NavPage newPage = null;
				// Only data containing "<page" is parsed, and the same UTF-8 bytes are both parsed
				// and written to the cache, so the cached file matches what was parsed.
				if (data.contains("<page")) {
					byte[] content = data.getBytes("UTF-8");
					inputStream = new ByteArrayInputStream(content);
					if (inputStream != null) {
						newPage = NavParser.parseStream(context, inputStream);
						if (newPage != null) {
							String cacheFilePath = NavigationImageIndex.getInstance(context).createCacheFile(
									assetUrl, ".xml");
							// Throwing here sends control to the catch below, which reports
							// failure; the finally block still closes the input stream.
							if (cacheFilePath == null) {
								throw new Exception("Failed to create cache file");
							}
							outputStream = new FileOutputStream(new File(cacheFilePath));
							// write the downloaded page to the cache file in chunks of at most 8192 bytes
							int total = 0;
							// Example: 20000 bytes are written as 8192, 8192 and then 3616, after
							// which total equals content.length and the loop ends.
							while (total < content.length) {
								int count;
								if (content.length - total > 8192) {
									count = 8192;
								} else {
									count = content.length - total;
								}
								outputStream.write(content, total, count);
								total += count;
							}
							outputStream.flush();
							// Registering the path under the asset URL lets resolvePath in
							// loadPage find this copy on a later first load; the page is only
							// handed over if release() has not cancelled the task.
							NavigationImageIndex.getInstance(context).putPath(assetUrl, cacheFilePath);
							if (!cancelled) {
								PageManager.this.updatePage(newPage);
							}
						}
					}
				}
				PageManager.this.onUpdateFailed();
			} catch (Exception e) {
				e.printStackTrace();
				PageManager.this.onUpdateFailed();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Both meta-data values are read once, when the class loads.
	 */
	private static final String serverUrl = AppConfig.getMetaDataString("grid_update_server");
	private static final int updateIntervalMs = AppConfig.getMetaDataInt("update_interval");
	private static NavigationImageIndex cache;
	private static PageManager instance;
	private NavPage page;
	private Context context;
	private PageUpdateListener listener;
	private Map<String, NavImageLoader> loaders;
	private UpdateTask updateTask;

	private PageManager(Context context) {
		this.context = context;
		this.page = null;
		this.updateTask = null;
		this.listener = null;
		cache = NavigationImageIndex.getInstance(this.context);
		this.loaders = new HashMap<String, NavImageLoader>();
	}

	/**
	 * Runs on the worker thread. The listener receives the old page and the new page before the
	 * field is replaced, and a null argument changes nothing.
	 */
	private void updatePage(NavPage newPage) {
		if (newPage != null) {
			if (listener != null) {
				listener.onPageUpdated(page, newPage);
			}
			page = null;
			page = newPage;
		}
	}

	private void fetchUpdate(NavPage current, String assetUrl, PageUpdateListener listener) {
		if (current == null || assetUrl == null) {
			return;
		}

		this.listener = listener;
		Date now = new Date();
		Long lastUpdated = AppConfig.getLong("file:///android_asset/page/page3.xml", -1L);
		// A stored value of -1 means no timestamp, so an update always starts. Example: with an
		// interval of 3600000 ms, a stored 1000 and now at 3601000, the difference is exactly
		// 3600000 and a task starts.
		if (lastUpdated.longValue() == -1L || now.getTime() - lastUpdated.longValue() >= updateIntervalMs) {
			this.updateTask = new UpdateTask(current, assetUrl);
			new Thread(updateTask).start();
		}
		return;
	}

	private void onUpdateFailed() {

	}

	public static PageManager getInstance(Context context) {
		if (instance == null) {
			instance = new PageManager(context);
		}
		return instance;
	}

	// loads the page from the assets or the newer cached copy and schedules a remote update check
	public NavPage loadPage(PageUpdateListener listener) {
		// The parsed page is kept in the field, so only the first call parses; every call still
		// goes through fetchUpdate.
		if (page == null) {
			try {
				page = NavParser.parseFile(context, "file:///android_asset/page/page3.xml");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String cacheFilePath = NavigationImageIndex.getInstance(context).resolvePath(
					"file:///android_asset/page/page3.xml");
			if (cacheFilePath != null) {
				NavPage cachePage = null;
				try {
					cachePage = NavParser.parseFile(context, cacheFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (page == null) {
					page = cachePage;
				} else {
					if (cachePage != null) {
						// The cached copy wins when its page id differs or its type number is
						// higher. Example: the asset has type 3 and the cache has type 4 with the
						// same id, so the cache is used. If the asset failed to parse, the cache
						// is used as is.
						if (!cachePage.getPageId().equals(page.getPageId())
								|| cachePage.getPageType() > page.getPageType()) {
							page = cachePage;
						}
					}
				}
			}
		}
		fetchUpdate(page, "file:///android_asset/page/page3.xml", listener);
		return page;
	}

	/**
	 * Clearing instance makes the next getInstance build a new manager. A running task still
	 * finishes its download and cache write, but it no longer hands its page over.
	 */
	public void release() {
		if (updateTask != null) {
			updateTask.cancel();
		}
		if (loaders != null) {
			if (!loaders.isEmpty()) {
				for (NavImageLoader loader : loaders.values()) {
					if (loader != null) {
						loader.cancel();
					}
				}
			}
		}
		instance = null;
	}
}

/*
 * Shows the list navigation page, a local HTML file whose path is kept in AppConfig, with a
 * bundled asset used as the default. The constructors parse that file with PageMetaReader, and the
 * view is hidden unless it parses as a content page. When the update interval has passed, a
 * background UpdateTask posts a request to the update server and writes the returned HTML to a new
 * file in the html directory. It then stores that path and the update time, and reloads the page
 * on the UI thread. The first page load happens when the view is first attached. Link clicks are
 * turned into NavigationTile callbacks and statistics instead of navigation.
 */
package com.qm.browser.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.JsonPoster;
import com.qm.browser.utils.MopoExtParser;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：负责导航首页的加载，更新
 * 包括本地的导航首页配置处理，服务器上导航首页的
 * 配置文件更新。
 */
public class NavListPage extends WebView implements WebChromeListener{
	/**
	 * Compared in scheduleUpdate against a difference of millisecond timestamps, so it is in
	 * milliseconds. It is read once when the class loads.
	 */
	private static final int updateInterval = AppConfig.getMetaDataInt("update_interval");
	public static final String listPageUpdateServer = AppConfig.getMetaDataString("listpage_update_server");
	private PageMetaReader config;
	/**
	 * Makes sure loadPage runs only on the first attach.
	 */
	private boolean pendingLoad = true;
	ChromeCallbacks listener;
	UpdateTask updateTask = null;
	
	public NavListPage(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		config = null;
		// loadLocalConfig schedules an update before it checks for a content page. A hidden page
		// can therefore still fetch an update, which is stored for the next time a page is
		// created.
		if (loadLocalConfig(context)) {
			configureSettings();
			setupWebView(context);
		} else {
			this.setVisibility(View.INVISIBLE);
		}
	}
	
	public NavListPage(Context context){
		super(context);
		config = null;
		if (loadLocalConfig(context)) {
			configureSettings();
			setupWebView(context);
		} else {
			this.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The request object passed to JsonPoster.postJson. It carries the app version, channel, the
	 * local page's id and version, and the session id as deviceId.
	 */
	private class ListPageRequest{
		private String verifyTag = "SDFQ34RKL";
		private String infoType = "listpageinfo";
		private String appVersion;
		private String channel;
		private String pageId;
		private String pageVersion;
		private String deviceId;

		public ListPageRequest(String appVersion, String channel, PageMetaReader locInfo){
			this.appVersion = appVersion;
			this.channel = channel;
			this.pageId = locInfo.getPageId();
			this.pageVersion = locInfo.getPageVersion();
			this.deviceId = SessionCache.getInstance().getSessionId();
		}
	}

	/**
	 * Runs on its own thread. cancelled is volatile because destroy sets it on the UI thread while
	 * the worker reads it. The flag is checked before the request, after the response and after
	 * the file write, so a cancel made later does not stop saveUpdate.
	 */
	private class UpdateTask implements Runnable{
		private volatile boolean cancelled = false;
		private PageMetaReader config;
		public UpdateTask(PageMetaReader config) {
			cancelled = false;
			this.config = config;
		}
		
		public void cancel(){
			this.cancelled = true;
		}
		
		@Override
		public void run() {
			if (cancelled || this.config == null)
				return;
			String appVersion = AppConfig.getAppVersion();
			String channel = AppConfig.getChannel();
			ListPageRequest liPageRequest = new ListPageRequest(appVersion,channel,config);
			JsonPoster poster = JsonPoster.create(listPageUpdateServer);
			try {
				String response = poster.postJson(liPageRequest, String.class,getContext());
				// The do-while(false) lets each failed check leave with break.
				do {
					if (cancelled ){
						break;
					}
					try {
						JSONObject json = new JSONObject(response);
						// The response tag must equal the literal that ListPageRequest sends as
						// verifyTag. On a mismatch, the empty onTagMismatch hook is called on this
						// worker thread.
						if ( !"SDFQ34RKL".equals(json.getString("tag"))){
							if (config != null) {
								onTagMismatch();
							}
							break;
						}
						// code arrives as a string and must parse to 200. A non-numeric value
						// throws NumberFormatException, which the outer catch prints.
						int code  = Integer.parseInt(json.getString("code"));
						if ( code != HttpURLConnection.HTTP_OK){
							if (config != null) {
								onRequestFailed();
							}
							break;
						}
						if (config != null) {
							String contentData = json.getString("data");
							// An empty or missing data string means there is no new page, so
							// nothing is written.
							if ( contentData == null || contentData.equals("")){
								break;
							}
							String filePath = writeHtmlToFile(contentData);
							if (cancelled){
								break;
							}
							saveUpdate(filePath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (false);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}
		
	}
	
	/**
	 * Picks random non-negative int names plus the suffix in the html directory until one is
	 * unused, for example "123456789.html". It returns null when there is no directory or the file
	 * cannot be created.
	 */
	private String createTempHtmlFile(String prefix, String suffix){
		String  filePath = null;
		File dir = StorageDirs.getHtmlDir();
		if ( dir != null ){
			Random rand = new Random();
			File file = null;
			do{
				file = new File(dir, rand.nextInt(Integer.MAX_VALUE)+suffix);
			}while(file.exists());
			try {
				file.createNewFile();
			} catch (IOException e) {
				return filePath;
			}
			filePath = file.getAbsolutePath(); 
		}
		return filePath;
	}
	
	/**
	 * 功能：将获取到的html更新的内容写入到文件中
	 */
	private String writeHtmlToFile(String updateData){
		ByteArrayInputStream bis = null;
		FileOutputStream fos = null;
		String tempFile;
		tempFile = createTempHtmlFile("listPage", ".html"); 
		if (tempFile == null ){
			return tempFile;
		}
		boolean operationOk = false;
		do {
			try {
				bis = new ByteArrayInputStream(updateData.getBytes("UTF-8"));
				fos = new FileOutputStream(new File(tempFile));
				// send data to file
				byte[] buff = new byte[8192];
				int length = 0;

				while ((length = bis.read(buff)) != -1) {
					fos.write(buff, 0, length);
				}
				fos.flush();
				operationOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bis != null)
						bis.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} while (false);
		return operationOk ? tempFile : null;
	}
	
	/**
	 * 功能：将更新的内容覆盖本地的内容
	 */
	private void saveUpdate(String updateFile){
		if (updateFile != null){
			try{
				final PageMetaReader newLocConfig = new PageMetaReader(getContext(), updateFile);
				if (newLocConfig.isContentPage() ){
					//更新配置内容
					AppConfig.setListPagePath(updateFile);
					AppConfig.putLong("listpage_last_update_time", System.currentTimeMillis());
					// The page is reloaded at once only when both the new file and the page
					// currently shown are content pages.
					if (config.isContentPage()){
						// runs on the update thread: the page is loaded on the UI thread
						post(new Runnable() {
							@Override
							public void run() {
								config = newLocConfig;
								loadPage();
							}
						});
					}
				}else{
					AppConfig.setListPagePath(updateFile);
					AppConfig.putLong("listpage_last_update_time", System.currentTimeMillis());
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * Reads the stored page path, or the bundled asset when none is stored. If PageMetaReader
	 * throws, it returns false without scheduling an update.
	 */
	private boolean loadLocalConfig(Context context){
		boolean success = false;
		String defaultFilePath = AppConfig.getListPagePath("file:///android_asset/html/listpage.html");
		try{
			config = new PageMetaReader(context, defaultFilePath);
		}catch(Exception e){
			return success;
		}
		if (config != null){
			scheduleUpdate();
			if (config.isContentPage()){
				success = true;
			}
		}
		return success;
	}


	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setupWebView(Context context) {
		
		setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean con = false;
				// Any non-empty URL is reported as handled, so the WebView never navigates to it.
				// Instead, the parsed tile's title is passed to the listener, and only an empty
				// URL reaches the default handling.
				if (con = (url!=null & !url.equals(""))){
					final NavigationTile tile = MopoExtParser.parseMopoExtUrl(url);
					if (tile != null) {
						final String text = tile.getTitle();
						if (text != null && !text.equals("")) {
							if (listener != null) {
								listener.onLoadUrl(text);
							}
							String urlTemp = tile.getUrl();
							// The tile's URL field carries the click kind, "list", "ad" or
							// "hotword", which selects the statistics event.
							if (urlTemp.equals("list")) {
								Statistics.getInstance().recordEvent(2, 1, text, 1);
							} else if (urlTemp.equals("ad")) {
								// The ad slot comes from the tile's icon local path: "top" gives
								// 3, "bottom" 4, "mid" 5, and anything else 2.
								int slot = 2;
								if ("top".equals(tile.getIconLocalPath())) {
									slot = 3;
								} else if ("bottom".equals(tile.getIconLocalPath())) {
									slot = 4;
								} else if ("mid".equals(tile.getIconLocalPath())) {
									slot = 5;
								}
								Statistics.getInstance(getContext()).recordEvent(4, slot, text, 1);
							} else if (urlTemp.equals("hotword")) {
								// A hotword event joins the tile's icon URL and title with "|".
								Statistics.getInstance().recordEvent(13, 3, tile.getIconUrl() + "|" + text, 1);
							}
						}
					}
				}else{
					return super.shouldOverrideUrlLoading(view, url);
				}
				return con;
			}
		});
		setWebChromeClient(new WebChromeClient());
		requestFocus();
		requestFocusFromTouch();
		setBackgroundColor(getContext().getResources().getColor(R.color.list_page_mid_color));
		setHorizontalScrollBarEnabled(false);
		// setOverScrollMode exists only above Froyo.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		}
	}
	
	/***
	 * 功能：安排listPage的更新
	 */
	private void scheduleUpdate(){
		// An update starts when no time has been stored yet (-1) or when the elapsed time reaches
		// the interval. For example, with an interval of 86400000 and a last update 25 hours ago,
		// it starts. An existing task object is reused, keeping the config it was created with,
		// and run on a new thread.
		Date now = new Date();
		Long lastUpdateTime = AppConfig.getLong("listpage_last_update_time", -1L);
		if ( lastUpdateTime== -1L || now.getTime()- lastUpdateTime >= updateInterval){
			if (updateTask == null){
				updateTask = new UpdateTask(config);
				(new Thread(updateTask)).start();
			}else{
				(new Thread(updateTask)).start();
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureSettings(){
		WebSettings settings = getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		settings.setSaveFormData(true);
		String userAgentString = settings.getUserAgentString();
		// Appends a token to the default user agent holding the app version, channel, platform
		// info, build product, model and screen size as width*height.
		userAgentString += " Mopo/"+AppConfig.getAppVersion()+ "(" + AppConfig.getChannel() + ";"+ DeviceInfo.peekInstance().getPlatformInfo() + ";" + android.os.Build.PRODUCT + ";" + android.os.Build.MODEL + ";" + DeviceInfo.peekInstance().getScreenWidth() +"*"+ DeviceInfo.peekInstance().getScreenHeight() + ")";
		settings.setUserAgentString(userAgentString);
		
		CookieManager.getInstance().setAcceptCookie(true);
		// Zoom support ends up enabled because setSupportZoom(true) below runs later; the zoom
		// controls are hidden separately.
		settings.setSupportZoom(false); 
		setLongClickable(false);
		setScrollbarFadingEnabled(false);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		setDrawingCacheEnabled(true);
		
		
		// Sets a 10 MB limit for the application cache.
		settings.setAppCacheMaxSize(1024*1024*10);
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setNeedInitialFocus(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setSupportZoom(true);
		// setDisplayZoomControls exists from Honeycomb. Older versions get their controls hidden
		// through reflection instead.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			settings.setDisplayZoomControls(false);
		}else{
			hideZoomControls();
		}
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * Replaces WebView's private mZoomButtonsController with one whose controls are GONE. A
	 * reflection failure is printed and leaves the default controls in place.
	 */
	private void hideZoomControls() {
		try {
			Field field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(this);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(this, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty hooks called on the update thread when the server reports a non-200 code or a tag
	 * mismatch.
	 */
	public void onRequestFailed() {
	}

	public void onTagMismatch() {
	}
	
	/**
	 * 加载当前配置对应的页面，路径为空时加载内置页面
	 */
	private void loadPage(){
		if (config == null || !config.isContentPage()){
			return;
		}
		String currentPageUrl = config.getPath();
		if ( currentPageUrl == null || currentPageUrl.equals("")){
			currentPageUrl = "file:///android_asset/html/listpage.html";
		} else if (!currentPageUrl.startsWith("file://")){
			currentPageUrl = "file://"+currentPageUrl;
		}
		loadUrl(currentPageUrl);
	}

	@Override
	public void onChromeEvent(boolean added, final ChromeCallbacks chromeCallbacks) {
		// Takes focus only when added. The listener is replaced in both cases.
		if(added){
			requestFocus();
		}
		listener = chromeCallbacks;
	}

	@SuppressLint("NewApi")
	public void pausePage(){
		// WebView.onPause became public API in Honeycomb, so older versions call it through
		// reflection and print any failure.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			try {
				WebView.class.getMethod("onPause").invoke(this, (Object[]) null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} else {
			onPause();
		}
	}
	
	@SuppressLint("NewApi")
	public void resumePage(){
		// Mirrors pausePage for onResume.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			try {
				WebView.class.getMethod("onResume").invoke(this, (Object[]) null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} else {
			onResume();
		}
	}
	
	@Override
	public void destroy() {
		// Cancels the worker before the WebView is destroyed, so it stops at its next check. A
		// network call already in progress still runs to its end.
		if ( updateTask != null ){
			updateTask.cancel();
			updateTask = null;
		}
		super.destroy();
	}
	
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Loads the page once, on the first attach. Later re-attaches do not reload it.
		if (pendingLoad){
			loadPage();
			pendingLoad = false;
		}
	};
}

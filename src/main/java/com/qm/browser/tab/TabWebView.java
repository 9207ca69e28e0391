/*
 * Configures a tab's WebView from AppConfig, rewrites outgoing URLs, routes downloads and pins an
 * optional ad title bar above page content. Without a reflectively found setEmbeddedTitleBar, a
 * TouchFilterLayout child emulates it: onDraw shifts page drawing down by the title's visible
 * height and dispatchTouchEvent splits touches between title and page. Ads flow from loadAd
 * through the PageManager config and an AdvertisementBlock to attachAdTitle, and config updates
 * rebuild the ad via the handler. Injected JavaScript reports video through
 * hardwareAccelerateObject to switch the tab container's layer type. The AppConfig listener
 * registered in the constructor is removed in destroy.
 */
package com.qm.browser.tab;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.qm.browser.advertisement.AdvertCallback;
import com.qm.browser.advertisement.AdvertManager;
import com.qm.browser.advertisement.AdvertisementBlock;
import com.qm.browser.apn.ApnManager;
import com.qm.browser.config.AppConfig;
import com.qm.browser.config.ConfigListener;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadTask;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.navigation.NavPage;
import com.qm.browser.navigation.NavigationPageRepository;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DisplayUtils;
import com.qm.browser.utils.PlaceholderUtils;
import com.shiguang.browser.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;

/**
 * WebView in the Tab.
 */
public class TabWebView extends WebView implements DownloadListener, AdvertCallback, ConfigListener {
	/**
	 * Set once the setEmbeddedTitleBar lookup has run, whether or not it succeeded, so the lookup
	 * happens at most once per process for all instances.
	 */
	private static boolean sMethodsLoaded = false;
	/**
	 * Reflective handle to WebView.setEmbeddedTitleBar; null when the lookup failed, in which case
	 * setTitle uses the in-view title overlay.
	 */
	private static Method sSetEmbeddedTitleBar;
	/**
	 * Last URL that opened the APN dialog. Static, so it is shared by every TabWebView; loadUrl
	 * uses it to suppress a second dialog or load of the same URL while the dialog is up.
	 */
	private static String historyorigin = "";
	private Tab tab;
	private Context context;
	private final int defaultAdType = 1;
	// 用于显示标题内容的view
	private View mTitle;
	// 如果显式的调用setEmbeddedTitle，保存下来，可以更换view.
	private View mEmbeddedTitleBar;
	private FrameLayout adLayout;
	private RelativeLayout adContainer;
	private AdvertisementBlock adView;
	private LayoutInflater layoutInflater;
	private Rect clipRect = new Rect();
	private Matrix matrix = new Matrix();
	private int loadProgress = 0;
	private boolean loadingTitle = false;
	private boolean isPause = false;
	private WebSettings webSettings = null;
	private TouchFilterLayout titleContainer = new TouchFilterLayout(getContext());
	private NavPage adConfig = null;
	private PageManager adManager = null;
	/**
	 * -2 means undecided: loadAd and showAdViewIfReady replace any negative value with the
	 * config's top ad show rate, a percentage fed to rollAdChance.
	 */
	private int adShowRate = -2;
	private int tempAdShowRate = -2;
	private ZoomButtonsController zoomController = null;
	private ZoomButtonsController controller;
	private boolean isRecalculating = false;
	/**
	 * Height in pixels of the transparent div that addTitleSpacer appends to the page; the
	 * constructor overwrites this default with 40 dp converted to pixels.
	 */
	private int titleBarHeight = 60;
	/**
	 * Bound to the looper of the thread constructing the view. Any message it gets rebuilds the ad
	 * views; the page update listener in loadAd posts message 1 here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showAdViewIfReady();
		}
	};
	/**
	 * Title height subtracted from touch y while the page, not the title, owns a gesture; sampled
	 * only when not dragging, so one scroll gesture keeps a fixed offset.
	 */
	private int titleOffset;
	private boolean dragging;
	/**
	 * True from an ACTION_DOWN inside the visible title until TouchFilterLayout sees that
	 * gesture's UP or CANCEL; while set, touches go to the title instead of the page.
	 */
	private boolean mTitleTouchMode;
	private Method mGetVisibleTitleHeight;
	
	/**
	 * 构造函数，传入上下文和tab对象
	 * 
	 * @param context
	 * @param tab
	 */
	public TabWebView(Context context, Tab tab) {
		super(context);
		this.context = context;
		this.tab = tab;
		isPause = false;
		titleBarHeight = DisplayUtils.dipToPx(this.context, 40.0F);

		webSettings = this.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		// Each AppConfig getter takes the default used when the setting is absent; onConfigChanged
		// reapplies the same getters when a key changes.
		webSettings.setJavaScriptEnabled(AppConfig.isJavaScriptEnabled(true));
		webSettings.setLoadsImagesAutomatically(AppConfig.isLoadImages(true));
		webSettings.setUseWideViewPort(AppConfig.isUseWideViewPort(true));
		webSettings.setLoadWithOverviewMode(AppConfig.isLoadWithOverview(true));
		webSettings.setSaveFormData(AppConfig.isSaveFormData(true));
		webSettings.setSavePassword(AppConfig.isPasswordSave(true));
		// The stored zoom and plugin strings must be enum constant names, since valueOf throws
		// IllegalArgumentException for any other text.
		webSettings.setDefaultZoom(ZoomDensity.valueOf(AppConfig.getDefaultZoom(ZoomDensity.MEDIUM.toString())));
		webSettings.setPluginState(PluginState.valueOf(AppConfig.getPluginState(PluginState.ON_DEMAND.toString())));
		webSettings.setSupportZoom(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAppCachePath(this.context.getDir("appcache", Context.MODE_PRIVATE).getPath());
		// App cache limit is 5 * 1024 * 1024 = 5,242,880 bytes.
		webSettings.setAppCacheMaxSize(5 * 1024 * 1024);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setBuiltInZoomControls(true);// 放大缩小
		webSettings.setSupportZoom(true);

		// From Honeycomb the on-screen zoom buttons are hidden through the public setting while
		// pinch zoom stays on; older versions get the private zoom controller replaced instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		} else {
		    // Use reflection to hack the zoom controls.
			hideZoomControls();
		}
        // setPageCacheCapacity is not public API, so it is called reflectively with a capacity of
        // 20; if the method is absent the exception is printed and construction continues.
        try {
            Method method = webSettings.getClass().getDeclaredMethod("setPageCacheCapacity", int.class);
            method.setAccessible(true);
            method.invoke(webSettings, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Append client info to the UA.
        // {clientID}(partner;vendor info;product;model;resolution)
		String userAgent = AppConfig.getString("BrowserUserAgent", "");
		// A non-empty BrowserUserAgent setting replaces the WebView default as the base; the
		// client suffix is appended to whichever base is used, with the resolution written as
		// width*height, such as 720*1280.
		webSettings.setUserAgentString((userAgent.length() > 0 ? userAgent : webSettings.getUserAgentString()) + "Portal/"
				+ DeviceInfo.peekInstance().getClientId() + "("
				+ DeviceInfo.peekInstance().getPartnerCode() + ";"
				+ DeviceInfo.peekInstance().getPlatformInfo() + ";"
				+ Build.PRODUCT + ";" + Build.MODEL + ";"
				+ DeviceInfo.peekInstance().getScreenWidth() + "*"
				+ DeviceInfo.peekInstance().getScreenHeight() + ")");
		setLongClickable(true);
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setDrawingCacheEnabled(true);
		CookieManager.getInstance().setAcceptCookie(AppConfig.isAcceptCookies(true));
		// Undone in destroy; until then onConfigChanged receives each changed setting key.
		AppConfig.addListener(this);
		setDownloadListener(this);
		// The video check of injectVideoDetector reports here: a page with video switches the tab's
		// inner container to hardware layering, a page without back to software.
		addJavascriptInterface(new Object() {
			// Called from page JavaScript on the WebView's bridge thread rather than the UI
			// thread, which is why setContainerLayerType posts its work.
			@JavascriptInterface
			public void webPageHasVideo() {
				setContainerLayerType(LAYER_TYPE_HARDWARE);
			}

			@JavascriptInterface
			public void webPageDontHaveVideo() {
				setContainerLayerType(LAYER_TYPE_SOFTWARE);
			}
		}, "hardwareAccelerateObject");

		// Must run before any setTitle call, because setTitle picks its strategy from the static
		// handle this fills.
		loadEmbeddedTitleMethod();
	}
	
	/**
	 * Math.random() * 100 lies in [0, 100), so a chance of 30 succeeds about 30% of the time, 0 or
	 * any negative value never, and 100 or more always.
	 */
	public Boolean rollAdChance(int chance) {
	    return (Math.random() * 100) < chance;
	}

	/**
	 * adShowRate -2 means not yet decided and is replaced by the config's top ad show rate. 0 stops
	 * before any config is loaded. A missing config or a top ad id of 0 also shows nothing.
	 * The chance is rolled again on every call.
	 */
	public void loadAd() {
		// The flag is set through AppConfig by onStateChanged, so it applies to every view that
		// checks it, not only this one.
		if (AppConfig.isAdClosed()) {
			return;
		}
		if (adShowRate == 0) {
			return;	// No ad at all.
		}

		// The config is requested once; if loadPage returns null the method stops below, and a
		// later page arrives through the listener.
		if (adConfig == null) {
			adManager = PageManager.getInstance(this.context);
			adConfig = adManager.loadPage(new NavigationPageRepository.PageUpdateListener() {
				
                @Override
                public void onPageUpdated(NavPage oldPage, NavPage newPage) {
                    // On a config update the old ad is destroyed and the request timer zeroed,
                    // then the handler rebuilds views via showAdViewIfReady; the new block goes
                    // into the existing adContainer, so an attached title shows it without another
                    // attachAdTitle.
                    adConfig = newPage;
                    if (adView != null) {
                        adView.destroy();
                    }
                    AdvertManager mgr = AdvertManager.getInstance();
                    if (mgr != null) {
                        mgr.setLastRequestTime(Long.valueOf(0));
                    }
                    // Force to roll again.
                    adShowRate = -2;
                    adView = null;
                    Message.obtain(handler, 1).sendToTarget();
                }
			});
		}
		if (adConfig == null || adConfig.getTopAdId() == 0) {
			return;
		}
		
		if (adShowRate < 0) {
		    adShowRate = adConfig.getTopAdShowRate();
		}
		// Example: a show rate of 25 lets about one call in four go on to build and attach the ad.
		if (!rollAdChance(adShowRate)) {
		    return;
		}

		// The layout is inflated once and reused; onStateChanged nulls it, so a later call
		// inflates a fresh one.
		if (adLayout == null) {
			if (layoutInflater == null) {
	        	layoutInflater = (LayoutInflater) this.context
	        		.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			}
	        adLayout = (FrameLayout) layoutInflater.inflate(R.layout.adv_webpage, null);
			adContainer = (RelativeLayout) adLayout.findViewById(R.id.adv_webpage_adv);
		}
		// The block is built for the config's top ad id and placed as the only child of
		// adContainer, filling its width.
		if (adView == null) {
			adView = new AdvertisementBlock(context, this,
					adConfig.getTopAdId(), 6, true, true);
			if (adView == null) {
				return;
			}
			adContainer.removeAllViews();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adContainer.addView(adView.getContainer(), layoutParams);
		}
		// Runs on every successful roll, including when the views already existed; in the overlay
		// path, setting the same title view again does nothing.
		attachAdTitle();
	}

	@Override
	public void onAdvertResult(int adType, int appId, String url, int pinId) {
		// The event is recorded in Statistics first, then the target opens through this class's
		// loadUrl, so the APN check and placeholder replacement apply.
		Statistics.getInstance(getContext()).recordEvent(adType, appId, url, pinId);
		loadUrl(url);
	}

	@Override
	public void onConfigChanged(String settingKey) {
		// settingKey must be non-null because equals is called on it; keys not listed here change
		// nothing.
		if (settingKey.equals("DefaultZoomLevel")) {
			webSettings.setDefaultZoom(ZoomDensity.valueOf(AppConfig
					.getDefaultZoom(ZoomDensity.MEDIUM.toString())));
		} else if (settingKey.equals("BrowserEnableJavascript")) {
			webSettings.setJavaScriptEnabled(AppConfig.isJavaScriptEnabled(true));
		} else if (settingKey.equals("BrowserEnablePluginsEclair")) {
		} else if (settingKey.equals("BrowserEnablePlugins")) {
			// Plugin state is only pushed on versions after ECLAIR_MR1.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				webSettings.setPluginState(PluginState.valueOf(AppConfig
						.getPluginState(PluginState.ON_DEMAND.toString())));
			}
		} else if (settingKey.equals("BrowserLoadWithOverview")) {
			webSettings.setLoadWithOverviewMode(AppConfig.isLoadWithOverview(true));
		} else if (settingKey.equals("BrowserEnableImages")) {
			webSettings.setLoadsImagesAutomatically(AppConfig.isLoadImages(true));
		} else if (settingKey.equals("BrowserUseWideViewPort")) {
			webSettings.setUseWideViewPort(AppConfig.isUseWideViewPort(true));
		} else if (settingKey.equals("BrowserEnableFormData")) {
			webSettings.setSaveFormData(AppConfig.isSaveFormData(true));
		} else if (settingKey.equals("BrowserEnableCookies")) {
			CookieManager.getInstance().setAcceptCookie(AppConfig.isAcceptCookies(true));
		}
	}
	
	/**
	 * Height of the overlay title container, or 0 when there is none; before layout the view's
	 * height is also 0.
	 */
	private int getTitleHeight() {
	    if (mTitle != null) {
	        return mTitle.getHeight();
	    }
	    
	    return 0;
	}

	/**
	 * Three cases by the existing task for the URL: status 4 opens DownloadApkDialog naming the
	 * stored file; any other existing task is requeued unless its status is 1, and a toast reports
	 * it; no task starts a new download named from Content-Disposition or the URL.
	 */
	public void startDownload(String downloadUrl, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		DownloadTask downloadTask = DownloadManager.getInstance()
				.findTaskByUrl(downloadUrl);
		if (downloadTask != null && downloadTask.getStatus() == 4) {
			String name = DownloadManager.getInstance().findFileName(
					downloadUrl);
			Bundle extra = new Bundle();
			extra.putString("BUNDLE_DOWNLOAD_FILENAME", name);
			extra.putString("BUNDLE_DOWNLOAD_TITLE",
					this.context.getResources().getString(
							R.string.download_apk_toast_title));
			extra.putString(
					"BUNDLE_DOWNLOAD_MESSAGE",
					name
							+ this.context.getResources().getString(
									R.string.download_apk_toast_message));
			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not be an
			// Activity.
			Intent apkIntent = new Intent();
			apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			apkIntent.putExtra("BUNDLE_DOWNLOAD", extra);
			apkIntent.setClass(this.context, DownloadApkDialog.class);
			this.context.startActivity(apkIntent);
		} else if (downloadTask != null) {
			if (downloadTask.getStatus() != 1) {
				DownloadManager.getInstance().queueTask(downloadTask,
						downloadTask.getDownloadId(), false);
			}
			Toast.makeText(context,
					context.getString(R.string.download_tasks_added),
					Toast.LENGTH_SHORT).show();
		} else {
			// Example: attachment; filename="a b.apk"; size=3 is cut after attachment; and
			// filename=, loses its leading quote and ends at the next quote, giving a b.apk. An
			// unquoted value keeps everything after filename=.
			String fileName = null;
			if (contentDisposition != null) {
				if (contentDisposition.contains("attachment;")) {
					// 11 and 9 are the lengths of "attachment;" and "filename=", so index points
					// just past each marker.
					int index = contentDisposition.indexOf("attachment;") + 11;
					String attachmentPart = contentDisposition.substring(index);
					if (attachmentPart.contains("filename=")) {
						index = attachmentPart.indexOf("filename=") + 9;
						fileName = attachmentPart.substring(index);
						if (fileName.startsWith("\"")) {
							fileName = fileName.substring(1);
							if (fileName.contains("\"")) {
								index = fileName.indexOf("\"");
								fileName = fileName.substring(0, index);
							}
						}
					}
				}
			}

			if (fileName == null) {
				int index = downloadUrl.lastIndexOf("/") + 1;
				fileName = downloadUrl.substring(index);
				if (fileName.contains("?")) {
					index = fileName.indexOf("?");
					fileName = fileName.substring(0, index);
				}
			}
			// Decoding comes before baseFileName, so encoded separators such as %2F are cut as
			// well. A name with a malformed % escape, such as 50%.apk, is kept undecoded.
			try {
				fileName = URLDecoder.decode(fileName);
			} catch (IllegalArgumentException e) {
			}
			fileName = baseFileName(fileName);

			DownloadManager.getInstance().addDownload(downloadUrl, userAgent,
					contentDisposition, mimetype, fileName, contentLength, 0, 0,
					this.getUrl());
		}
	}

	/**
	 * Keeps the text after the last / or \, so dir\x.apk gives x.apk; a result of . or .. becomes
	 * _ or __, and a name ending in a separator gives an empty string.
	 */
	private static String baseFileName(String name) {
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	/**
	 * The state argument is not consulted: any change closes ads through AppConfig, drops the
	 * inflated layout so it would be rebuilt, and removes the title.
	 */
	@Override
	public void onStateChanged(boolean state) {
		AppConfig.setAdClosed(Boolean.valueOf(true));
		adLayout = null;
		clearTitle();
	}
	
    /**
     * Builds the same views as loadAd but skips the closed flag, the zero-rate check and the
     * chance roll, and does not attach the title; it only needs a config with a non-zero top ad
     * id.
     */
    public void showAdViewIfReady() {
    	if (adConfig == null || adConfig.getTopAdId() == 0) {
    		return;
    	}

    	if (adShowRate < 0) {
		    adShowRate = adConfig.getTopAdShowRate();
    	}

        if (adLayout == null) {
             if (layoutInflater == null) {
            	 layoutInflater = (LayoutInflater) this.context
	                 .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
             }
             adLayout = (FrameLayout) layoutInflater.inflate(R.layout.adv_webpage, null);
             adContainer = (RelativeLayout) adLayout.findViewById(R.id.adv_webpage_adv);
        }
        if (adView == null) {
             adView = new AdvertisementBlock(context, this,
                     adConfig.getTopAdId(), 6, true, true);
             if (adView == null) {
                 return;
             }
             adContainer.removeAllViews();
             LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
             adContainer.addView(adView.getContainer(), layoutParams);
        }
    }
    
    /**
     * On Jelly Bean and later a transparent spacer is appended to the page body before the ad
     * layout becomes the title; with a null adLayout the call clears the title.
     */
    public void attachAdTitle() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		addTitleSpacer();
    	}
    	setTitle(adLayout);
    }
    
    /**
     * With an overlay title, the extent is the view height less any horizontal scrollbar and less
     * the visible part of the title: height 800, title 120 and scrollY 50 give 800 - 70 = 730.
     */
    @Override
    protected int computeVerticalScrollExtent() {
    	if (mTitle == null) {
            return super.computeVerticalScrollExtent();
        }
        return getViewHeightWithTitle() - getVisibleTitleHeightCompat();
    }

    /**
     * The offset ignores scrolling until the page passes the title: with a 120 px title, scrollY
     * 50 reports 0 and scrollY 200 reports 80.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        if (mTitle == null) {
            return super.computeVerticalScrollOffset();
        }
        return Math.max(getScrollY() - getTitleHeight(), 0);
    }
    
    public void clearTitle() {
    	setTitle(null);
    }

    /**
     * Wraps the title bar so touches reach it only while mTitleTouchMode is set; TabWebView's
     * dispatchTouchEvent sets the flag and this class clears it when the gesture ends.
     */
    private class TouchFilterLayout extends FrameLayout {
		public TouchFilterLayout(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			/*
			 * Only handle touches if mTitleTouchMode is true. Otherwise the
			 * WebView handles it. If this didn't happen, the WebView would
			 * believe the down it gets (the second time through) belongs to a
			 * different set of touch events.
			 */
			if (!mTitleTouchMode) {
				return false;
			}

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Cleared before dispatch, so the UP or CANCEL itself still reaches the title and
				// the next gesture starts over in TabWebView's dispatch.
				mTitleTouchMode = false;
				break;
			default:
				break;
			}

			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Passing the current bar again does nothing; otherwise the previous container is removed and
	 * the new bar is wrapped and added, while null leaves no overlay title.
	 */
	private void setEmbeddedTitleBarJellyBean(View titleBar) {
	    if (mEmbeddedTitleBar == titleBar) {
	        return;
	    }
	    
	    if (mTitle != null) {
	        removeView(mTitle);
	    }
	    
	    mEmbeddedTitleBar = titleBar;
	    if (titleBar != null) {
	        // Make a container view for the title bar so that we can put it into
	        // FrameLayout and catch clicks and prevent them from falling through
	        // to the WebView below.
	        TouchFilterLayout container = new TouchFilterLayout(getContext());
	        container.addView(titleBar, new FrameLayout.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        // Put this container over the existing title.
	        mTitle = container;
	        getTitleHeight();

	        // AbsoluteLayout params place the container at x 0, y 0 with full width; drawChild
	        // then keeps it aligned with the horizontal scroll.
	        addView(container, new AbsoluteLayout.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
	    } else {
	        mTitle = null;
	    }
	}
	
	/**
	 * View height minus the horizontal scrollbar when that bar is enabled and not drawn over the
	 * content.
	 */
	private int getViewHeightWithTitle() {
        int height = getHeight();
        if (isHorizontalScrollBarEnabled() && !overlayHorizontalScrollbar()) {
            height -= getHorizontalScrollbarHeight();
        }
        return height;
    }
	
	/**
	 * Uses the reflective getter only when there is no overlay title and the handle is set;
	 * otherwise title height minus non-negative scroll, floored at 0. Title 120: scrollY 50 gives
	 * 70, scrollY 200 gives 0, scrollY -10 gives 120.
	 */
	private int getVisibleTitleHeightCompat() {
	    if (mTitle == null && mGetVisibleTitleHeight != null) {
	        try {
	            return (Integer) mGetVisibleTitleHeight.invoke(this);
	        } catch (Exception e) {
                // don't need to handle the exception here, we'll use the fallback instead
	        }
	    }
	    
	    return Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0);
	}
	
	/**
	 * Used by embedded title bar.
	 */
	private void loadEmbeddedTitleMethod() {
	    // Look up WebView.setEmbeddedTitleBar by reflection; it may be unavailable.
	    if (!sMethodsLoaded) {
	        
	        // getMethod throws NoSuchMethodException when the platform lacks this method; the
	        // failure is logged and the handle stays null.
	        try {
	            sSetEmbeddedTitleBar = WebView.class.getMethod("setEmbeddedTitleBar", View.class);
	        } catch (Exception e) {
	            Log.e("Webview loadMethods", "could not find setEmbeddedTitleBar", e);
	        }
	        
	        sMethodsLoaded = true;
	    }
	}
	
	/**
	 * Swaps WebView's private mZoomButtonsController for one whose zoom controls are GONE, and
	 * onTouchEvent hides them again on each touch. If the field lookup fails, controller stays
	 * null and onTouchEvent skips the hiding.
	 */
	private void hideZoomControls() {
		try {
			Field zoomControllerField = WebView.class.getDeclaredField("mZoomButtonsController");
			zoomControllerField.setAccessible(true);
			controller = new ZoomButtonsController(this);
			controller.getZoomControls().setVisibility(View.GONE);
			zoomControllerField.set(this, controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set the embedded title bar.
	 */
	public void setTitle(View title) {
	    // The platform method is used when found, with its exceptions swallowed; without it the
	    // overlay path runs.
	    if (sSetEmbeddedTitleBar != null) {
		    
	        try {
	            sSetEmbeddedTitleBar.invoke(this, title);
	        } catch (Exception e) {
	        }
	    } else {
	        setEmbeddedTitleBarJellyBean(title);
	    }
	}
	/**
	 * With an overlay title the canvas is clipped to the viewport in scrolled coordinates and page
	 * drawing is shifted down by the visible title height, so a 120 px title at scrollY 50 shifts
	 * it 70 px; restore undoes both before returning.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (mTitle != null) {
            int dx = getScrollX();
            int dy = getScrollY();
            clipRect.top = dy;
            clipRect.left = dx;
            clipRect.right = clipRect.left + getWidth();
            clipRect.bottom = clipRect.top + getHeight();
            canvas.clipRect(clipRect);
            matrix.set(canvas.getMatrix());
            int visibleTitleHeight = getVisibleTitleHeightCompat();
            // do not allow pulling the title bar outside of the visible bounds
            if (visibleTitleHeight < 0) {
                visibleTitleHeight = 0;
            }
            matrix.postTranslate(0, visibleTitleHeight);
            canvas.setMatrix(matrix);
        }
        super.onDraw(canvas);
        canvas.restore();
    }

	/**
	 * 暂停Webview
	 */
	@Override
	public void onPause() {
		// The isPause guard turns repeated pauses into no-ops, so the ad and WebView are paused
		// once and onResume only acts after a real pause.
		if (!isPause) {
			if (adView != null)
				adView.pause();
			isPause = true;
			super.onPause();
		}
	}

	/**
	 * 恢复显示
	 */
	@Override
	public void onResume() {
		if (isPause) {
			if (adView != null)
				adView.resume();
			isPause = false;
			super.onResume();
		}
	}

	@Override
    public void destroy() {
		// The listener is removed first so no setting change reaches a destroyed WebView; the ad
		// block and page manager are released before the platform destroy.
		AppConfig.removeListener(this);
		if (adView != null){
			adView.destroy();
		}
		adConfig = null;
		if (adManager != null) {
			adManager.release();
		}
		adManager = null;
        super.destroy();
    }
	
	/**
	 * With an overlay title, a DOWN at or above the visible title's bottom edge starts title mode,
	 * and those events get scrollY added and go to the title. Otherwise y is reduced by
	 * titleOffset and clamped at 0: a visible title of 70 and a touch at y 100 reach the page at y
	 * 30.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTitle != null) {
            int offset = getScrollY();
            int visibleTitleHeight = getVisibleTitleHeightCompat();
            float x = ev.getX();
            float y = ev.getY();
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (y <= visibleTitleHeight) {
                    mTitleTouchMode = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
            	dragging = true;
            	break;
            default:
                break;
            }
            boolean result;
            if (mTitleTouchMode) {
                ev.setLocation(x, y + offset);
                result = mTitle.dispatchTouchEvent(ev);
            } else {
                // MOVE sets dragging before this check, so during a scroll the offset sampled at
                // DOWN is kept even as the visible title shrinks; UP resets it for the next
                // gesture.
                if (!dragging) {
                    titleOffset = getVisibleTitleHeightCompat();
                }
                y -= titleOffset;
                // Always make sure we have a positive value.
                if (y < 0) {
                    y = 0;
                }
                ev.setLocation(x, y);
                result = super.dispatchTouchEvent(ev);
            }

            return result;
        } else {
            return super.dispatchTouchEvent(ev);
        }
	}
	
	/**
	 * The title child is moved so its left edge equals scrollX and is drawn with an extra vertical
	 * translation of -scrollY; other children draw unchanged, and save and restore confine the
	 * change to this call.
	 */
	@Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();
        
        if (child == mTitle) {
            mTitle.offsetLeftAndRight(getScrollX() - mTitle.getLeft());
            matrix.set(canvas.getMatrix());
            matrix.postTranslate(0, -getScrollY());
            canvas.setMatrix(matrix);
        }

        boolean result = super.drawChild(canvas, child, drawingTime);

        canvas.restore();
        
        return result;
    }
	
	/**
	 * Runs the injected checkVideoFunc once, if it is defined.
	 */
	public void stopVideoCheck() {
		super.loadUrl("javascript: if ( checkVideoFunc != undefined ) checkVideoFunc(); ");
	}

	/**
	 * 开始视频检查
	 */
	public void startVideoCheck() {
		// Polls checkVideoFunc every 1000 ms; injectVideoDetector must have run on the current
		// page first, since it defines both checkVideoFunc and interval.
		super.loadUrl("javascript: if ( checkVideoFunc != undefined ) { " + "interval = setInterval(\"checkVideoFunc()\",1000);}");
	}

	/**
	 * A video element, or an object or embed of type application/x-shockwave-flash, reports
	 * webPageHasVideo and clears the interval; otherwise webPageDontHaveVideo is reported and
	 * polling continues. super.loadUrl keeps these scripts clear of this class's APN check and
	 * placeholder rewriting.
	 */
	public void injectVideoDetector() {
		super.loadUrl("javascript: var interval = -1; " + "function checkVideoFunc(){ "
				// HTML 5 Video Check
				+ "var videoElements = document.getElementsByTagName(\"video\"); "
				+ "if ( videoElements.length != 0 ) { "
				+ "hardwareAccelerateObject.webPageHasVideo(); "
				+ "clearInterval(interval); " + "return;" + "} "
				// Flash Video Check - object tag
				+ "var objectElements = document.getElementsByTagName(\"object\"); "
				+ "for ( var i = 0 ; i < objectElements.length; i++ ){ "
				+ "var type = objectElements[i].type;"
				+ "if ( type == \"application/x-shockwave-flash\" ){ "
				+ "hardwareAccelerateObject.webPageHasVideo(); "
				+ "clearInterval(interval); " + "return;" + "}" + "} "
				// Flash Video Check - embed tag
				+ "var embedElements = document.getElementsByTagName(\"embed\"); "
				+ "for ( var i = 0 ; i < embedElements.length; i++ ){ "
				+ "var type = embedElements[i].type; "
				+ "if ( type == \"application/x-shockwave-flash\" ){ "
				+ "hardwareAccelerateObject.webPageHasVideo(); "
				+ "clearInterval(interval); " + "return; " + "}" + "}  "
				// The Whole Page Does Not Have A Video
				+ "hardwareAccelerateObject.webPageDontHaveVideo();"
				+ "}");
	}

	/**
	 * Sets the layer type of the tab's inner container on the UI thread.
	 */
	private void setContainerLayerType(final int layerType) {
		// Bridge calls arrive off the UI thread, so the layer change is posted to run on it.
		post(new Runnable() {
			@Override
			public void run() {
				tab.findViewById(Tab.Innercontainer_ID).setLayerType(layerType, null);
			}
		});
	}

	/**
	 * Get加载进度
	 */
	public int getLoadProgress() {
		return loadProgress;
	}

	/**
	 * Get当前tab
	 */
	public Tab getTab() {
		return tab;
	}
	
	/**
	 * Appends a transparent div of titleBarHeight px as the last child of body, adding scrollable
	 * height at the end of the page; each call adds another div.
	 */
	public void addTitleSpacer() {
		super.loadUrl("javascript: var mbody = document.getElementsByTagName('body')[0]; "
				+ "var mdiv = document.createElement(\"div\"); "
				+ "mdiv.style.height = \"" + titleBarHeight + "px\"; "
				+ "mdiv.style.backgroundColor = \"rgba(0,0,0,0)\"; "
				+ "mbody.appendChild(mdiv);");
	}
	
	/**
	 * A URL that ApnManager matches, that is not the one last gated, while no APN dialog is up, is
	 * remembered and opens the dialog instead of loading. Anything else loads unless the dialog is
	 * up for this same URL; loading clears the remembered URL and marks progress complete.
	 */
	@Override
	public void loadUrl(String url) {
		if (ApnManager.getInstance() != null && ApnManager.getInstance().matchesUrl(url)
				&& !url.equals(historyorigin) && !tab.isAPNDialogShow()) {
			historyorigin = url;
			tab.setAPNDialogShow(true);
			ApnManager.getInstance().showApnDialog(url, tab);
		} else if (!tab.isAPNDialogShow() || !url.equals(historyorigin)) {
			if (url != null && !url.equals("")) {
				// Placeholders are replaced in this order: all generic ones, then the cid, then
				// terminal info using the context.
				url = PlaceholderUtils.replaceTerminalInfoPlaceholder(PlaceholderUtils
				        .replaceCidPlaceholder(PlaceholderUtils.replaceAllPlaceholders(url)), 
				        this.context);
			}
			historyorigin = "";	// Clean the prev origin url history.
			loadProgress = 100;
			loadingTitle = false;
			super.loadUrl(url);
		}
	}

	/*
	 * The event fired when the user requests to download a given URL.
	 */
	private boolean downloadInProgress = false;
	/**
	 * When the page or download URL contains the fixed host string and a disposition exists,
	 * startDownload runs directly, guarded against re-entry. Otherwise a non-attachment response
	 * that some app can view gets the play-or-download dialog, and everything else gets the
	 * download dialog.
	 */
	@Override
	public void onDownloadStart(String downloadUrl, String userAgent,
			String disposition, String mimetype, long contentLength) {
		String currentUrl = getUrl();
		
		// && binds tighter than ||, so this reads (page URL non-null, containing the host,
		// disposition non-null) or (download URL containing the host, disposition non-null).
		if (currentUrl != null && currentUrl.indexOf("m.portal.example") != -1
				&& disposition != null || downloadUrl.indexOf("m.portal.example") != -1
				&& disposition != null) {
			if (downloadInProgress != true) {
				downloadInProgress = true;
				startDownload(downloadUrl, userAgent, disposition, mimetype,
						contentLength);
				downloadInProgress = false;
			}
		} else {
			// regionMatches with ignoreCase compares the first 10 characters, so ATTACHMENT;
			// filename=x counts as an attachment and skips the external-app offer.
			if (disposition == null
					|| !disposition
							.regionMatches(true, 0, "attachment", 0, 10)) {
				// Check external activity handler.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setDataAndType(Uri.parse(downloadUrl), mimetype);
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (this.context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					// Got external activity.
					ExternalIntentHandler extHandler = new ExternalIntentHandler(
							context, browserIntent);
					extHandler.setDownloadInfo(downloadUrl, userAgent,
							disposition, mimetype, contentLength, getUrl());
					extHandler.showDialog();
					return;
				}
			}
			// Scheduling is set paused before the dialog opens, and a request arriving while it is
			// paused shows nothing.
			if (DownloadManager.getInstance().isSchedulingPaused() != true) {
				DownloadManager.getInstance().setSchedulingPaused(true);
				DownloadManager.getInstance().startDownloadDialog(downloadUrl,
						userAgent, disposition, mimetype, contentLength,
						this.getUrl());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The replacement zoom controls are hidden again on every touch, and tab.notifyTouched
		// runs before the WebView handles the event.
		if (controller != null && controller.getZoomControls() != null) {
			controller.getZoomControls().setVisibility(View.GONE);
		}
		tab.notifyTouched();
		return super.onTouchEvent(event);
	}

	/**
	 * 设置加载进度
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		// Any value other than 100 marks the title as loading and, when the page has no title yet,
		// adds a history record with the current URL twice and the original URL; 100 only clears
		// loadingTitle.
		loadProgress = progress;
		if (loadProgress != 100) {
			loadingTitle = true;
			if (this.getTitle() == null || this.getTitle().equals("")) {
				HistoryManager.addHistoryRecord(this.getUrl(), this.getUrl(),
						this.getOriginalUrl());
			}
		} else {
			loadingTitle = false;
		}
	}
}

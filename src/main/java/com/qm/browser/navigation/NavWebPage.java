/*
 * Hosts the configured home web page inside the navigation pager as a WebView. Page, frame,
 * download and context-menu events from this WebView are forwarded to a replaceable
 * ChromeCallbacks listener. The constructor compares the configured home URL with the no-page
 * value. If they match, the view is hidden and left unconfigured. Otherwise applySettings
 * configures WebSettings from AppConfig and registers for preference changes, and setupClients
 * installs the event hooks. The first attach loads the home URL through loadUrl, which fills in
 * placeholders. onChromeEvent swaps the shared listener field; while that field is null, callbacks
 * either use the WebView defaults or do nothing.
 */
package com.qm.browser.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.qm.browser.config.AppConfig;
import com.qm.browser.config.ConfigListener;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.PlaceholderUtils;
import com.shiguang.browser.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 导航 Module WebView
 *
 */
public class NavWebPage extends WebView implements ConfigListener,
        WebChromeListener {

    /**
     * 页面缓存容量
     */
    private static int pageCacheCapacity = 20;

    /**
     * 第一次加载
     */
    private boolean needsInitialLoad = true;

    private Context context;

    /**
     * webview onreceive events listener
     */
    private ChromeCallbacks listener;

    /**
     * Cached by applySettings and reused by onConfigChanged. It stays null for a hidden page, but
     * onConfigChanged cannot run then, because only applySettings registers this view with
     * AppConfig.
     */
    private WebSettings settings;

    public NavWebPage(Context context) {
        super(context);
        this.context = context;
        // The no-page value is passed as the default and then compared against. The page is set up
        // only when a different URL comes back.
        if (AppConfig.getHomeWebUrl(AppConstants.noPageUrl).equals(
                AppConstants.noPageUrl)) {
            // Left invisible, this page is skipped by NavigationView when it builds its pager.
            this.setVisibility(View.INVISIBLE);
        } else {
            applySettings();
            setupClients(context);
        }
    }

    /**
     * Same setup as the one-argument constructor, used when the view is inflated from a layout
     * with attributes.
     */
    public NavWebPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (AppConfig.getHomeWebUrl(AppConstants.noPageUrl).equals(
                AppConstants.noPageUrl)) {
            this.setVisibility(View.INVISIBLE);
        } else {
            applySettings();
            setupClients(context);
        }
    }

    /**
     * Installs four hooks: a WebViewClient, a WebChromeClient, a download listener and a
     * context-menu builder. Each hook reads the listener field at call time rather than capturing
     * it, so later onChromeEvent calls redirect all of them without reinstalling anything.
     */
    private void setupClients(Context context) {
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
                // Only the listener chooses between the two messages; super is not called here.
                if (listener != null) {
                    listener.onFormResubmission(view, dontResend, resend);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The listener's onJsCallback receives the finished page's title. super runs
                // whether or not a listener is set.
                if (listener != null) {
                    listener.onJsCallback(view, url, view.getTitle());
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // At page start the listener gets the URL, the view's current title and the
                // favicon through onReceivedFavicon. super always runs afterwards.
                if (listener != null) {
                    listener.onReceivedFavicon(view, url, view.getTitle(),
                            favicon);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                // A listener becomes responsible for proceeding or cancelling the auth handler.
                // Without one, the WebViewClient default cancels the request.
                if (listener != null) {
                    listener.onReceivedHttpAuthRequest(view, handler, host,
                            realm);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Same ownership rule for SSL errors: the listener must call proceed or cancel.
                // The default without a listener cancels the load.
                if (listener != null) {
                    listener.onReceivedSslError(view, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the listener handled the URL itself; false lets the WebView
                // load it.
                return listener != null
                        ? listener.shouldOverrideUrlLoading(view, url)
                        : super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Each override asks the listener first and otherwise uses the WebChromeClient default.
        // The exceptions are onReceivedTitle and the three-argument onShowCustomView, which call
        // super in both cases.
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return listener != null ? listener.getDefaultVideoPoster()
                        : super.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return listener != null ? listener.getVideoLoadingProgressView()
                        : super.getVideoLoadingProgressView();
            }

            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Reached because applySettings enables multiple windows and script-opened
                // windows. To accept the window, the listener returns true and delivers a WebView
                // through resultMsg.
                return listener != null ? listener.onCreateWindow(view,
                        isDialog, isUserGesture, resultMsg) : super
                        .onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onHideCustomView() {
                if (listener != null) {
                    listener.onHideCustomView();
                } else {
                    super.onHideCustomView();
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // Returning true commits the listener to confirming or cancelling the JsResult
                // itself; the same applies to the confirm and prompt dialogs below.
                return listener != null ? listener.onJsAlert(view, url,
                        message, result) : super.onJsAlert(view, url, message,
                        result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, JsResult result) {
                return listener != null ? listener.onJsConfirm(view, url,
                        message, result) : super.onJsConfirm(view, url, message,
                        result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                return listener != null ? listener.onJsPrompt(view, url,
                        message, defaultValue, result) : super.onJsPrompt(view,
                        url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    listener.onProgressChanged(view, newProgress);
                } else {
                    super.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage,
                                                 long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // The app-cache size event is forwarded to the listener's onExceededDatabaseQuota
                // with the same three arguments.
                if (listener != null) {
                    listener.onExceededDatabaseQuota(requiredStorage, quota,
                            quotaUpdater);
                } else {
                    super.onReachedMaxAppCacheSize(requiredStorage, quota,
                            quotaUpdater);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                if (listener != null) {
                    listener.onReceivedIcon(view, icon);
                } else {
                    super.onReceivedIcon(view, icon);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (listener != null) {
                    listener.onReceivedTitle(view, title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onShowCustomView(View view, int requestedOrientation,
                                         CustomViewCallback callback) {
                // Unlike the two-argument overload, this one calls super even after the listener
                // has handled the view.
                if (listener != null) {
                    listener.onShowCustomView(view, requestedOrientation,
                            callback);
                }
                super.onShowCustomView(view, requestedOrientation, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (listener != null) {
                    listener.onShowCustomView(view, callback);
                } else {
                    super.onShowCustomView(view, callback);
                }
            }
        });
        // The current page URL is added as a sixth argument. Without a listener nothing happens.
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                if (listener != null) {

                    listener.onDownloadStart(url, userAgent, contentDisposition,
                            mimetype, contentLength, NavWebPage.this.getUrl());
                }
            }
        });
        // Builds menu items from the hit test of the long-pressed view. Unknown targets get text
        // selection, links get open-in-new-tab plus text selection, and images get an image
        // download. Edit fields get no items.
        this.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The cast holds because this listener is registered only on this view.
                final HitTestResult result = ((NavWebPage) v)
                        .getHitTestResult();
                if (result != null) {
                    // extra carries the link or image URL for these hit types and is captured by
                    // the item listeners below.
                    final String extra = result.getExtra();
                    final int type = result.getType();
                    switch (type) {

                        case HitTestResult.SRC_ANCHOR_TYPE:
                        case HitTestResult.UNKNOWN_TYPE:
                            // The two shared cases are told apart here; each branch ends with its
                            // own break.
                            if (type == HitTestResult.UNKNOWN_TYPE) {
                                MenuItem itemSelectText = menu.add(0, 1, 0,
                                        NavWebPage.this.getContext().getString(
                                                R.string.WebPageSelectText));
                                itemSelectText
                                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(
                                                    MenuItem item) {
                                                // selectText is looked up by name at run time. If
                                                // the lookup or the call fails, the error is printed
                                                // and the key event below still runs.
                                                try {
                                                    WebView.class
                                                            .getMethod(
                                                                    "selectText")
                                                            .invoke(NavWebPage.this);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // A synthetic left-Shift key-down, with zero down
                                                    // and event times, is dispatched straight to this
                                                    // view. The handler returns true only if the
                                                    // dispatch does not throw; otherwise the error is
                                                    // rethrown as an AssertionError.
                                                    KeyEvent shiftPressEvent = new KeyEvent(
                                                            0, 0,
                                                            KeyEvent.ACTION_DOWN,
                                                            KeyEvent.KEYCODE_SHIFT_LEFT,
                                                            0, 0);
                                                    shiftPressEvent
                                                            .dispatch(NavWebPage.this);
                                                    return true;
                                                } catch (Exception e) {
                                                    throw new AssertionError(e);
                                                }
                                            }
                                        });
                                break;
                            }
                            // 链接：添加「在新标签打开」和「选择文本」
                            if (type == HitTestResult.SRC_ANCHOR_TYPE) {
                                // Item id 0 passes the link URL and true to the listener's
                                // onFocusChanged. Without a listener the click is still reported
                                // as handled.
                                MenuItem itemOpenInNewTab = menu.add(0, 0, 0,
                                        NavWebPage.this.getContext().getString(
                                                R.string.WebUrlOpenInTab));
                                itemOpenInNewTab
                                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(
                                                    MenuItem item) {
                                                if (listener != null) {
                                                    listener.onFocusChanged(extra,
                                                            true);
                                                }
                                                return true;
                                            }
                                        });
                                // Same text-selection item, with id 1, and the same behaviour as
                                // in the unknown-type branch.
                                MenuItem itemSelectText = menu
                                        .add(0, 1,
                                                0,
                                                NavWebPage.this
                                                        .getContext()
                                                        .getString(
                                                                R.string.WebPageSelectText));
                                itemSelectText
                                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(
                                                    MenuItem item) {
                                                try {
                                                    WebView.class
                                                            .getMethod(
                                                                    "selectText")
                                                            .invoke(NavWebPage.this);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    KeyEvent shiftPressEvent = new KeyEvent(
                                                            0,
                                                            0,
                                                            KeyEvent.ACTION_DOWN,
                                                            KeyEvent.KEYCODE_SHIFT_LEFT,
                                                            0, 0);
                                                    shiftPressEvent
                                                            .dispatch(NavWebPage.this);
                                                    return true;
                                                } catch (Exception e) {
                                                    throw new AssertionError(
                                                            e);
                                                }
                                            }
                                        });
                                break;
                            }
                            break;

                        case HitTestResult.IMAGE_TYPE:
                        case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            // 对于此类型，添加下载图片菜单项
                            MenuItem itemDownload = menu
                                    .add(0,
                                            0,
                                            0,
                                            NavWebPage.this.getContext()
                                                    .getString(
                                                            R.string.Main_MenuDownloadImage));
                            itemDownload
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(
                                                MenuItem item) {
                                            // A null or empty image URL turns the click into a
                                            // no-op that still reports handled.
                                            if (extra != null
                                                    && !extra.equals("")) {
                                                if (listener != null) {
                                                    // Reuses the download path with the image URL, this
                                                    // view's user agent, no content disposition, the
                                                    // MIME type image/, a content length of 0 and the
                                                    // page URL.
                                                    listener.onDownloadStart(
                                                            extra,
                                                            getSettings()
                                                                    .getUserAgentString(),
                                                            null, "image/",
                                                            0,
                                                            NavWebPage.this
                                                                    .getUrl());
                                                }
                                            }
                                            return true;
                                        }
                                    });
                            break;
                        case HitTestResult.EDIT_TEXT_TYPE:
                            break;
                    }

                }
            }
        });
    }

    /**
     * Called only below Honeycomb. It replaces WebView's private mZoomButtonsController field with
     * a controller whose zoom buttons are hidden, so built-in zoom stays on without the on-screen
     * buttons. Any reflection failure is printed and leaves the existing controller in place.
     */
    private void setupZoomControls() {
        try {
            Field mZoomButtonsControllerGetInstanceField = WebView.class
                    .getDeclaredField("mZoomButtonsController");
            mZoomButtonsControllerGetInstanceField.setAccessible(true);
            ZoomButtonsController zoomButtonsInstance = new ZoomButtonsController(
                    NavWebPage.this);
            zoomButtonsInstance.getZoomControls().setVisibility(View.GONE);
            try {
                mZoomButtonsControllerGetInstanceField.set(NavWebPage.this,
                        zoomButtonsInstance);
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
     * 设置当前WebView的属性
     */
    public void applySettings() {
        // Keeps the settings object so onConfigChanged can update the same options later.
        settings = this.getSettings();

        // Script-opened and extra windows reach onCreateWindow in the chrome client, which passes
        // them to the listener.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        // 是否启用JavaScript执行
        settings.setJavaScriptEnabled(AppConfig
                .isJavaScriptEnabled(true));

        // 设置网页是否加载图片
        settings.setLoadsImagesAutomatically(AppConfig
                .isLoadImages(true));

        // 是否使用宽视口
        settings.setUseWideViewPort(AppConfig.isUseWideViewPort(true));

        // 自适应屏幕
        settings.setLoadWithOverviewMode(AppConfig.isLoadWithOverview(true));

        settings.setSaveFormData(AppConfig
                .isSaveFormData(true));

        settings.setSavePassword(AppConfig.isPasswordSave(true));

        // 默认缩放
        settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(AppConfig.getDefaultZoom(
                WebSettings.ZoomDensity.MEDIUM.toString())));

        // UA标识
        String userAgent = settings.getUserAgentString()
                + "Mopo/"
                + DeviceInfo.peekInstance().getClientId()
                + "("
                + DeviceInfo.peekInstance().getPartnerCode()
                + ";"
                + DeviceInfo.peekInstance().getPlatformInfo()
                + ";"
                + android.os.Build.PRODUCT
                + ";"
                + android.os.Build.MODEL
                + ";"
                + DeviceInfo.peekInstance().getScreenWidth()
                + "*"
                + DeviceInfo.peekInstance().getScreenHeight()
                + ")";
        // The result is the WebView default user agent followed, with no space, by a client tag.
        // The tag holds the client id, partner code, platform info, Build.PRODUCT, Build.MODEL and
        // the screen size as width*height, separated by semicolons inside parentheses.
        settings.setUserAgentString(userAgent);

        // Cookies
        CookieManager.getInstance().setAcceptCookie(
                AppConfig.isAcceptCookies(true));

        // 添加多媒体插件支持
        settings.setPluginState(WebSettings.PluginState.valueOf(AppConfig.getPluginState(
                WebSettings.PluginState.ON_DEMAND.toString())));
        settings.setSupportZoom(true);
        settings.setSupportMultipleWindows(true);
        // Long clicks must stay enabled for the context menu built in setupClients to appear.
        this.setLongClickable(true);
        this.setScrollbarFadingEnabled(true);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setDrawingCacheEnabled(true);

        // 缓存相关的接口
        settings.setAppCachePath(getContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
        // The app cache is capped at 5 * 1048576 = 5242880 bytes (5 MiB) in the app's private
        // appcache directory.
        settings.setAppCacheMaxSize(5 * 1048576);
        settings.setAppCacheEnabled(true);
        try {
            // setPageCacheCapacity is found by reflection with pageCacheCapacity, which is 20.
            // getDeclaredMethod searches only the runtime settings class itself, not its
            // superclasses. Any failure, such as the method not existing, is printed and setup
            // continues.
            Method pageCacheCapacityMethod = settings.getClass()
                    .getDeclaredMethod("setPageCacheCapacity",
                            new Class[]{Integer.TYPE});
            pageCacheCapacityMethod.setAccessible(true);
            pageCacheCapacityMethod.invoke(settings,
                    new Object[]{pageCacheCapacity});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 开启 database storage API 功能
        settings.setDatabaseEnabled(true);
        // 开启 DOM storage API 功能
        settings.setDomStorageEnabled(true);

        settings.setNeedInitialFocus(false);

        // 渲染优先级
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        // From Honeycomb on, the zoom buttons are hidden through the settings API; older versions
        // need the reflection in setupZoomControls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        } else {
            setupZoomControls();
        }
        // Registering only here means only a live, configured page receives onConfigChanged;
        // destroy unregisters it.
        AppConfig.addListener(this);
    }

    @Override
    public void onConfigChanged(String key) {
        // Applies one changed preference to the cached settings or the cookie manager. It re-reads
        // the value with the same fallback applySettings uses; unknown keys are ignored. key must
        // not be null, because equals is called on it.
        if (key.equals("BrowserEnableJavascript")) {
            settings.setJavaScriptEnabled(AppConfig
                    .isJavaScriptEnabled(true));
        } else if (key.equals("BrowserEnablePlugins")) {
            // Above Eclair MR1 (API 7), that is from API 8, which is when
            // WebSettings.setPluginState became available.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                settings.setPluginState(WebSettings.PluginState.valueOf(AppConfig
                        .getPluginState(WebSettings.PluginState.ON_DEMAND.toString())));

            }
        } else if (key.equals("BrowserLoadWithOverview")) {
            settings.setLoadWithOverviewMode(AppConfig.isLoadWithOverview(true));
        } else if (key.equals("BrowserEnableImages")) {
            settings.setLoadsImagesAutomatically(AppConfig.isLoadImages(true));
        } else if (key.equals("BrowserUseWideViewPort")) {
            settings.setUseWideViewPort(AppConfig.isUseWideViewPort(true));
        } else if (key.equals("BrowserEnableFormData")) {
            settings.setSaveFormData(AppConfig
                    .isSaveFormData(true));
        } else if (key.equals("BrowserEnableCookies")) {
            CookieManager.getInstance().setAcceptCookie(
                    AppConfig.isAcceptCookies(true));
        } else if (key.equals(AppConstants.homeWebUrlKey)) {
            // A new home URL loads at once only while the page is visible and the URL differs from
            // the no-page value.
            if (this.getVisibility() == View.VISIBLE) {
                String url = AppConfig.getHomeWebUrl(AppConstants.noPageUrl);
                if (!url.equals(AppConstants.noPageUrl)) {
                    loadUrl(url);
                }
            }
        }
    }

    @Override
    public void onChromeEvent(boolean display, ChromeCallbacks listener) {
        if (display) {
            requestFocus();
        }
        this.listener = listener;
    }

    @SuppressLint("NewApi")
    public void pauseWebView() {
        // WebView.onPause is public only from Honeycomb, so earlier versions call it by
        // reflection. Any reflection failure is printed and ignored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                WebView.class.getMethod("onPause").invoke(NavWebPage.this);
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
            NavWebPage.this.onPause();
        }
    }

    @SuppressLint("NewApi")
    public void resumeWebView() {
        // Same version split as pauseWebView, for onResume.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                WebView.class.getMethod("onResume").invoke(NavWebPage.this);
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
            NavWebPage.this.onResume();
        }
    }

    @Override
    public void destroy() {
        // Unregistering before super.destroy stops later preference changes from reaching a
        // destroyed WebView.
        AppConfig.removeListener(this);
        super.destroy();
    }

    @Override
    public void loadUrl(String url) {
        // Each non-empty URL passed to this method is filled in three passes. First all generic
        // placeholders are replaced, then the cid placeholder in that result, then terminal info
        // using the context. A null or empty URL goes to WebView unchanged.
        if (url != null && !url.equals("")) {
            url = PlaceholderUtils.replaceCidPlaceholder(
                    PlaceholderUtils.replaceAllPlaceholders(url));
            url = PlaceholderUtils.replaceTerminalInfoPlaceholder(url,
                    getContext());
        }
        super.loadUrl(url);
    }

    /**
     * The first attachment loads the configured page once; reattaching later does not reload it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (needsInitialLoad) {
            // Loads the home URL, or the no-page value when the lookup returns it, through the
            // placeholder-filling loadUrl above.
            loadUrl(AppConfig.getHomeWebUrl(AppConstants.noPageUrl));
            needsInitialLoad = false;
        }
    }
}

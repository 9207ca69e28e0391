/*
 * Implements one browser tab as a LinearLayout that holds a TabWebView inside an inner container
 * and links tabs into a parent/child tree. The TabManager supplies the Chrome and web clients and
 * is told when the tab is touched or when a start page should deselect it. Most navigation and
 * lifecycle methods pass straight through to the WebView. openUrl turns typed text into either a
 * normalized URL or a resolved address and remembers the result as a fallback for getUrl.
 * Long-press menus are built from the WebView's hit test, and the open-in-new-tab choice travels
 * asynchronously through requestFocusNodeHref into a main-looper handler. reset swaps in a fresh
 * WebView, while release tears the tab down, after which only the null-checking methods may still
 * be called.
 */
package com.qm.browser.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.LinearLayout;

import com.qm.browser.download.DownloadManager;
import com.qm.browser.navigation.NavigationDao;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.ImageUtils;
import com.qm.browser.utils.UrlUtils;
import com.shiguang.browser.R;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Listens to its own WebView for touches, context-menu creation and menu clicks. The download
 * callback has an empty body.
 */
public class Tab extends LinearLayout implements OnMenuItemClickListener, OnCreateContextMenuListener, OnTouchListener, DownloadListener {
    /**
     * Receives the Message that WebView.requestFocusNodeHref fills in, so the link data arrives
     * after the menu click has returned.
     */
    private class TabHandler extends Handler {
        public TabHandler() {
            // Binding to the main looper makes handleMessage run on the UI thread whatever thread
            // builds the Tab, so it can touch views and the TabManager.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Only ContextMenu_OpenInNewTab is handled; the link URL is preferred, and
            // the image source is used when the anchor has no href, e.g. an image-only link.
            if (msg.what == ContextMenu_OpenInNewTab) {
                // requestFocusNodeHref puts the link under the "url" key and the image source
                // under "src" in the message's data bundle.
                String url = (String) msg.getData().get("url");
                String src = (String) msg.getData().get("src");
                if ((url == null) || url.equals("")) {
                    url = src;
                }
                if (!TextUtils.isEmpty(url)) {
                    // The URL is then loaded through loadUrlInCurrentTab rather than on newTab
                    // directly, so it goes to whichever tab the manager holds as current. A null
                    // newTab means nothing is opened.
                    Tab newTab = tabManager.addTab(Tab.this, null);
                    if (newTab != null) {
                        tabManager.loadUrlInCurrentTab(url);
                    }
                }
            }
        }
    }

    /**
     * Context-menu item ids and handler message codes. onMenuItemClick matches items by title
     * text, not by these ids.
     */
    private static final int ContextMenu_OpenInNewTab = 0;
    private static final int ContextMenu_SelectWebPageText = 1;
    private static final int ContextMenu_DownloadImage = 2;
    /**
     * Fixed view ids, used with findViewById to check whether a container or the WebView is still
     * attached. The inner id is package-visible.
     */
    static final int Innercontainer_ID = 123454;
    private static final int Outercontainer_ID = 123455;

    private static final int WebView_ID = 123456;

    private Context context;
    private TabManager tabManager;

    private int tabId;
    private Tab parentTab;
    private HashSet<Tab> childTabs;
    /**
     * Value is only stored and returned here; its meaning is set by callers.
     */
    private int displayState;

    private LinearLayout innerContainer;
    private LinearLayout outerContainer;

    private TabWebView webView;
    /**
     * Tells attachWebView and detachWebView which container should hold the WebView. Every path
     * shown here leaves it false.
     */
    private boolean webViewInOuter;
    private boolean apnDialogShow = false;
    private TabGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private TabHandler handler;
    /**
     * Last address passed to loadUrl by openUrl; getUrl returns it when the WebView reports no
     * URL.
     */
    private String lastUrl;

    /**
     * Instantiates a new Tab.
     *
     * @param context    the context
     * @param tabManager the TabManager of this Tab
     * @param newId      the id
     */
    public Tab(Context context, TabManager tabManager, int newId) {
        // tabManager must be assigned before initWebView, which asks it for the clients. Both
        // containers must exist before the views are nested below.
        super(context);
        this.context = context;
        this.tabId = newId;
        this.tabManager = tabManager;
        parentTab = null;
        childTabs = new HashSet<>();
        gestureListener = new TabGestureListener();
        gestureDetector = new GestureDetector(this.context, gestureListener);
        handler = new TabHandler();

        // Tag is "TabTag" followed by the id, e.g. "TabTag3" for id 3.
        setTag("TabTag" + this.tabId);
        initWebView();
        initContainers();

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
            setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        addView(innerContainer);
        innerContainer.addView(webView);
        webViewInOuter = false;
    }

    /**
     * Initialize the inner and outer container.
     */
    private void initContainers() {
        // Create and configure the outer container
        outerContainer = new LinearLayout(context);
        // FILL_PARENT and MATCH_PARENT have the same value, so each of these version branches
        // gives the same layout.
        outerContainer.setId(Outercontainer_ID);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            outerContainer.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
            outerContainer.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Create and configure the inner container
        innerContainer = new LinearLayout(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Renders the inner container, and so the WebView inside it, with a software layer on
            // API 11 and above.
            innerContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        innerContainer.setId(Innercontainer_ID);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            innerContainer.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
            innerContainer.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Initialize the WebView.
     */
    private void initWebView() {
        webView = new TabWebView(context, this);
        webView.setId(WebView_ID);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            webView.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
            webView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Every tab's WebView shares the manager's Chrome and web clients, so page events for all
        // tabs arrive at the same objects.
        webView.setWebChromeClient(tabManager.getChromeClient());
        webView.setWebViewClient(tabManager.getWebClient());
        // Touches go to onTouch and long presses to onCreateContextMenu on this Tab.
        webView.setOnTouchListener(this);
        webView.setOnCreateContextMenuListener(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        webView.setFocusable(true);
    }

    /**
     * Reset the Tab's WebView.
     */
    public void reset() {
        // Remove the current Webview from whichever view it is in
        if (innerContainer.findViewById(WebView_ID) != null) {
            // Each view is removed only if it is still found, so reset works whichever container
            // currently holds the WebView. The outer container is not re-added afterwards.
            innerContainer.removeView(webView);
        }
        if (findViewById(Innercontainer_ID) != null) {
            removeView(innerContainer);
        }
        if (outerContainer.findViewById(WebView_ID) != null) {
            outerContainer.removeView(webView);
        }
        if (findViewById(Outercontainer_ID) != null) {
            removeView(outerContainer);
        }

        // Stop the Webview and set it to NULL so it is free for GC
        webView.destroy();
        webView = null;
        // Create a new clean WebView
        initWebView();
        addView(innerContainer);
        innerContainer.addView(webView);
        webViewInOuter = false;
    }

    /**
     * Add a child Tab.
     *
     * @param childTab the child Tab
     */
    public void addChildTab(Tab childTab) {
        // Adding a child that is already present is a no-op. A new child's parent pointer is set
        // to this tab.
        if (!childTabs.contains(childTab)) {
            childTabs.add(childTab);
            childTab.setParentTab(this);
        }
    }

    public void openUrl(String url) {
        // Null, empty or hint-text input (the hint is compared after trimming) is ignored.
        if ((url == null) || (url.length() == 0)
                || url.trim().equals(context.getResources().getString(R.string.urlInputTextTip))) {
            return;
        }
        String urlToLoad = null;
        if (UrlUtils.isUrl(url)) {
            urlToLoad = UrlUtils.normalizeUrl(url);
        } else {
            // Text that is not a URL is recorded as a statistics event before resolution, except
            // for the new-tab marker.
            if (!url.equals("@#@newtab@#@")) {
                Statistics.getInstance().recordEvent(5, 1, url, 1);
            }
            urlToLoad = UrlUtils.resolveUrl(context, url);
        }
        // The "about:start" address loads nothing; if this tab is current the manager is told to
        // deselect it. An address equal to the resolved new-tab marker is also not loaded, and
        // lastUrl is left unchanged in both cases.
        if (urlToLoad.equals("about:start")) {
            if (isCurrentTab()) {
                tabManager.onTabDeselected();
            }
        } else if (!urlToLoad.equals(UrlUtils.resolveUrl(context, "@#@newtab@#@"))) {
            webView.loadUrl(urlToLoad);
            lastUrl = urlToLoad;
        }
    }

    /**
     * Release the Tab.
     */
    public void release() {
        // After release the WebView, manager, parent and child set are all null. detachFromTree,
        // getBitmap, attachWebView and detachWebView check for this, and callers must not use the
        // other WebView-backed methods.
        removeAllViews();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        tabManager = null;
        parentTab = null;
        childTabs.clear();
        childTabs = null;
    }

    /**
     * Delete a child Tab.
     *
     * @param childTab the child Tab
     */
    public void removeChildTab(Tab childTab) {
        // The child's parent pointer is cleared only when the child was in the set.
        if (childTabs.contains(childTab)) {
            childTabs.remove(childTab);
            childTab.setParentTab(null);
        }
    }

    /**
     * Pause the Tab.
     */
    public void pause() {
        webView.onPause();
    }

    /**
     * Resume the Tab.
     */
    public void resume() {
        webView.onResume();
    }

    /**
     * Reload the WebView.
     */
    public void reload() {
        webView.reload();
    }

    /**
     * Clear the Tab's WebView history.
     */
    public void clearHistory() {
        webView.clearHistory();
    }

    /**
     * Stop the Tab's WebView loading.
     */
    public void stopLoading() {
        // Loading is stopped and the WebView is also paused, so resume is needed before it runs
        // again.
        webView.stopLoading();
        webView.onPause();
    }

    /**
     * Returns the ids of all favorite grid items, as the favorite grid reads them.
     */
    public String getAllFavGridItemIds() {
        return NavigationDao.getInstance(context).getLocalSourceIds();
    }

    /**
     * Returns the Tab's WebView current web page snapshot.
     */
    public Bitmap getBitmap() {
        // Returns null once the WebView has been released.
        return webView != null ? ImageUtils.captureViewThumbnail(webView) : null;
    }

    /**
     * Returns the Tab's id.
     */
    @Override
    public int getId() {
        return tabId;
    }

    /**
     * Returns the Tab's WebView current loading progress.
     */
    public int getLoadProgress() {
        return webView.getLoadProgress();
    }

    /**
     * Returns the Tab's WebView current web page original URL.
     */
    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    /**
     * Returns the Tab's WebView parent Tab.
     */
    public Tab getParentTab() {
        return parentTab;
    }

    /**
     * Returns the Tab's WebView current display state.
     */
    public int getTabDisplayState() {
        return displayState;
    }

    /**
     * Returns the Tab's WebView current web page title.
     */
    public String getTitle() {
        String title = webView.getTitle();
        // A blank title falls back to the WebView URL; otherwise the title is shortened by
        // DialogUtils.
        return (title == null || title.trim().equals("")) ? webView.getUrl() : DialogUtils.shortenTitle(title);
    }

    /**
     * Returns the Tab's WebView current web page URL.
     */
    public String getUrl() {
        String url = webView.getUrl();
        // Falls back to lastUrl when the WebView has no URL yet, e.g. before it reports one for a
        // load started by openUrl.
        return (url == null || url.equals("")) ? lastUrl : url;
    }

    /**
     * Returns the Tab's WebView.
     */
    public TabWebView getWebView() {
        return webView;
    }

    /**
     * Returns true if the Tab's WebView can go back.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * Returns true if the Tab's WebView can go forward.
     */
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    /**
     * Go forward in the Tab's WebView.
     */
    public void goForward() {
        webView.goForward();
    }

    /**
     * Go back in the Tab's WebView.
     */
    public void goBack() {
        webView.goBack();
    }

    /**
     * Returns true if the Tab's WebView has history.
     */
    public boolean hasHistory() {
        // Copies the whole back/forward list just to read its size.
        return webView.copyBackForwardList().getSize() != 0;
    }

    /**
     * Go to the oldest page in the Tab's WebView history.
     */
    public void goToOldestHistory() {
        if (webView.copyBackForwardList().getSize() != 0) {
            // Steps back one entry at a time until the WebView can no longer go that far, then
            // moves one step toward zero. Example: at index 2 of a 3-entry history, -1 and -2
            // succeed and -3 fails, so i becomes -2 and the WebView jumps to index 0. At index 0
            // the loop stops at -1 and goBackOrForward is called with 0.
            int i = -1;
            while (webView.canGoBackOrForward(i)) {
                i--;
            }
            i = i + 1;
            webView.goBackOrForward(i);
        }
    }

    /**
     * Detach the Tab from its children and its parent.
     */
    public void detachFromTree() {
        // Children keep their place in this tab's set, but their parent pointers are cleared.
        // Removing this tab from its parent also sets this tab's parentTab to null through
        // removeChildTab.
        if (childTabs != null) {
            for (Iterator<Tab> it = childTabs.iterator(); it.hasNext(); ) {
                Tab tab = it.next();
                tab.setParentTab(null);
            }
        }
        if (parentTab != null) {
            parentTab.removeChildTab(this);
        }
    }

    /**
     * Returns true if the Tab is the Tab Manager's current Tab.
     */
    public boolean isCurrentTab() {
        return (tabManager.getCurrentTab() == this);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // v is always this tab's WebView, because the listener is registered only there.
        WebView webview = (TabWebView) v;
        WebView.HitTestResult result = webview.getHitTestResult();
        if (result == null) {
            return;
        }

        int type = result.getType();
        // Unknown hit types get a select-text item below API 14 only. Edit fields get no menu.
        if (type == HitTestResult.UNKNOWN_TYPE && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            menu.add(0, ContextMenu_SelectWebPageText, 0, context.getString(R.string.WebPageSelectText))
                    .setOnMenuItemClickListener(this);
        } else if (type != HitTestResult.EDIT_TEXT_TYPE) {
            if (type == HitTestResult.IMAGE_TYPE) {
                // Plain images get only a download item. Its id is 0 but its title routes the
                // click to the download branch.
                menu.add(0, 0, 0,
                        context.getString(R.string.Main_MenuDownloadImage)).setOnMenuItemClickListener(this);
            } else if (type == HitTestResult.SRC_ANCHOR_TYPE
                    || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.add(0, ContextMenu_OpenInNewTab, 0,
                        context.getString(R.string.WebUrlOpenInTab)).setOnMenuItemClickListener(this);
                // Plain links also offer text selection below API 16; links that wrap an image
                // also offer an image download.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && type == HitTestResult.SRC_ANCHOR_TYPE) {
                    menu.add(0, ContextMenu_SelectWebPageText, 0,
                            context.getString(R.string.WebPageSelectText)).setOnMenuItemClickListener(this);
                }
                if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    menu.add(0, ContextMenu_DownloadImage, 0,
                            context.getString(R.string.Main_MenuDownloadImage)).setOnMenuItemClickListener(this);
                }
            }
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLenght) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        String title = item.getTitle().toString();
        // Items are told apart by their localized title, so two items that share a title also
        // share their action.
        if (title.equals(context.getString(R.string.WebPageSelectText))) {
            try {
                // Calls WebView.selectText by reflection. If the call fails, a left-shift key-down
                // event is dispatched to the WebView instead.
                Method selectText = WebView.class.getMethod("selectText");
                selectText.invoke(webView);
            } catch (Exception e) {
                e.printStackTrace();
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).dispatch(webView);
            }
            result = true;
        } else if (title.equals(context.getString(R.string.WebUrlOpenInTab))) {
            // The message goes to TabHandler once the WebView fills in the focused link's href and
            // image source.
            Message msg = handler.obtainMessage(ContextMenu_OpenInNewTab);
            webView.requestFocusNodeHref(msg);
            result = true;
        } else if (title.equals(context.getString(R.string.Main_MenuDownloadImage))) {
            // For image hits, the hit test's extra is the image URL. A download dialog starts with
            // the user agent, "image/" as the type, 0 as the length and the page URL.
            String url = webView.getHitTestResult().getExtra();
            if (url != null && !url.equals("")) {
                DownloadManager.getInstance().startDownloadDialog(url, webView.getSettings().getUserAgentString(),
                        null, "image/", 0, webView.getUrl());
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, so when it consumes a gesture the WebView's own touch
        // handling is skipped for that event.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Tells the TabManager that the Tab's WebView was touched.
     */
    public void notifyTouched() {
        // Called back from the gesture handling so the manager can react to a touch on this tab.
        tabManager.onTabTouched(this);
    }

    /**
     * Force the Webview to detach from any views in our Tab.
     */
    public void detachWebView() {
        if (webView != null) {
            // Removes the WebView only from the container that webViewInOuter names, and only if
            // it is still inside it.
            if (webViewInOuter) {
                if (outerContainer.findViewById(WebView_ID) != null) {
                    outerContainer.removeView(webView);
                }
            } else {
                if (innerContainer.findViewById(WebView_ID) != null) {
                    innerContainer.removeView(webView);
                }
            }
        }
    }

    /**
     * Force the Webview to *attach* to its parent in the tree.
     */
    public void attachWebView() {
        if (webView != null) {
            if (webViewInOuter) {
                // The findViewById check avoids adding the WebView twice, since addView throws
                // when a child already has a parent. Focus is requested even when the WebView was
                // already attached.
                if (outerContainer.findViewById(WebView_ID) == null) {
                    outerContainer.addView(webView);
                }
            } else {
                if (innerContainer.findViewById(WebView_ID) == null) {
                    innerContainer.addView(webView);
                }
            }
            webView.requestFocus();
        }
    }

    /**
     * Flag is only stored here; callers use it to track whether an APN dialog is showing for this
     * tab.
     */
    public boolean isAPNDialogShow() {
        return apnDialogShow;
    }

    public void setAPNDialogShow(boolean show) {
        apnDialogShow = show;
    }

    /**
     * Set the Tab's parent.
     */
    public void setParentTab(Tab parent) {
        // Only the pointer is set; the parent's child set is not updated, so addChildTab and
        // removeChildTab keep the two sides in step.
        parentTab = parent;
    }

    /**
     * Set the Tab's display state.
     */
    public void setTabDisplayState(int state) {
        displayState = state;
    }

    /**
     * Set the WebView's visibility.
     */
    public void setWebViewVisibility(int visibility) {
        webView.setVisibility(visibility);
    }
}

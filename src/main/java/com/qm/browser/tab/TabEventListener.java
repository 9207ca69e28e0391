package com.qm.browser.tab;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Events from TabManager and the navigation page's BrowserWebEventHandler to the frame that shows
 * them (UiFrameController).
 */
public interface TabEventListener {
    /**
     * Attaches the current tab and switches to web mode.
     */
    void enterWebMode();

    void showWebMode();

    void backToListMode();

    /**
     * Detaches the outgoing tab's view before another tab becomes current.
     */
    void onDetachCurrentTab();

    /**
     * Refreshes title, url, progress and back/forward state in the toolbars.
     */
    void refreshNavigationState();

    String getDefaultTitle();

    void onWebPageStarted();

    void onWebPageFinished();

    void onWebProgressChanged(int newProgress);

    void onNavigationPageStarted();

    void onNavigationPageFinished();

    void onNavigationProgressChanged(int newProgress);

    /**
     * A tap on the page content.
     */
    void onContentTap();

    /**
     * A page was viewed, for the page-click count.
     */
    void onPageClick();

    void onRegisterForContextMenu(View view);

    boolean shouldOverrideUrlLoading(String url);

    boolean shouldMailTo(String url);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, int requestOrientation, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}

/*
 * Callbacks through which UiFrameController hands its host the work it does not do itself:
 * context-menu registration, URL-loading and mail decisions, full-screen changes, menu item
 * actions, custom views and screen orientation.
 */
package com.qm.browser.uiframe;

import android.view.View;
import android.webkit.WebChromeClient;

public interface FrameActionListener {
    /**
     * 在主框架中，公用方法
     *
     * @param view 视图，一般是WebView
     */
    void frameRegisterForContextMenu(View view);

    /**
     * 激活页面统计
     */
    void addPageClickCount();

    /**
     * UiFrameController returns this result unchanged from its own shouldOverrideUrlLoading.
     */
    boolean shouldOverrideUrlLoading(String url);

    boolean shouldMailTo(String url);

    void onTitleBarClick(String url);

    void onEnterFullScreen();

    void onExitFullScreen();

    void onPrivateReadMenuItemClick();

    void onLightMenuItemClick();

    void onSkinMenuItemClick();

    void onNightModeMenuItemClick();

    void onSettingMenuItemClick();

    void onOpenBookmarkMenuItemClick();

    void onAddToShortcutMenuItemClick(String title, String url);

    void onShareMenuItemClick(String title, String url);

    void onDownloadMenuItemClick();

    void onExitBrowserMenuItemClick();

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    /**
     * UiFrameController passes ActivityInfo orientation constants here: portrait for list mode and
     * unspecified for web mode.
     */
    void changeOrientation(int screenOrientation);
}

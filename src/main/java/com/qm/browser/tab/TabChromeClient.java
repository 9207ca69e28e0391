/*
 * Receives WebView chrome callbacks for tabs and routes them to the TabManager given at
 * construction, which relays most of them to its event listener. JavaScript alerts, confirms and
 * prompts become JsDialog modes 0, 1 and 2. Progress and title events are tied back to the owning
 * tab through a cast to TabWebView. Showing a custom view hides the current tab's WebView, and
 * hiding it makes that WebView visible again.
 */
package com.qm.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.shiguang.browser.R;

/**
 * websiteview 的显示效果 可以看做是一个chromeClient 网页的标题 地址编辑框 进度条 都是chromeClient回调的结果
 */
public class TabChromeClient extends WebChromeClient
{
    private Context context;
    private TabManager tabManager;

    public TabChromeClient(Context context, TabManager tabManager)
    {
        this.context = context;
        this.tabManager = tabManager;
    }

    @Override
    public Bitmap getDefaultVideoPoster()
    {
        // Decodes a fresh bitmap from resources on each call; nothing is cached.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_video_poster);
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        // Inflated with no parent so WebView can attach the returned view itself; each call builds
        // a new view.
        return LayoutInflater.from(this.context).inflate(R.layout.video_loading_progress, null);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView()
    {
        // Reverses onShowCustomView: the tab's WebView is made visible again before the listener
        // removes the custom view.
        tabManager.setCurrentWebViewVisibility(View.VISIBLE);
        tabManager.hideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        // Returning true tells WebView the client owns the dialog, so JsDialog must confirm or
        // cancel result, which the page's script is waiting on.
        JsDialog.show(0, view.getContext(), message, result, null, null);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        JsDialog.show(1, view.getContext(), message, result, null, null);
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        // jsResult is passed as null because a prompt is settled only through its JsPromptResult.
        JsDialog.show(2, view.getContext(), message, null, defaultValue, result);
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        Log.e("test", "onProgressChanged progress=" + newProgress + " url=" + view.getUrl());
        // Assumes each WebView using this client is a TabWebView; any other view throws
        // ClassCastException here.
        TabWebView tabWebView = (TabWebView) view;
        tabWebView.setProgress(newProgress);
        tabManager.onTabProgressChanged(tabWebView.getTab(), newProgress);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
    {
        // Grants twice the required size and ignores the current quota, so a page needing 5 MB
        // gets a 10 MB quota.
        quotaUpdater.updateQuota(2 * requiredStorage);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon)
    {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title)
    {
        Log.e("test", "onReceivedTitle title=" + title + " url=" + view.getUrl());
        TabWebView tabWebView = (TabWebView) view;
        // Receiving the title is treated as the page finishing: onPageFinished records a history
        // entry and a statistics event for the tab.
        tabManager.onPageFinished(tabWebView.getTab(), title);
        super.onReceivedTitle(view, title);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        // The manager shows the custom view first, then the current tab's WebView is hidden so
        // only the custom view stays visible.
        tabManager.showCustomView(view, requestedOrientation, callback);
        tabManager.setCurrentWebViewVisibility(View.INVISIBLE);
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        tabManager.showCustomView(view, callback);
        tabManager.setCurrentWebViewVisibility(View.INVISIBLE);
        super.onShowCustomView(view, callback);
    }
}

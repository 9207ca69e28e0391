/*
 * Declares one listener for the events of a WebView page: load progress, title and icon,
 * navigation and form resubmission, HTTP auth and SSL errors, JavaScript dialogs, full-screen
 * custom views, storage quota, favicons, new windows, downloads, focus changes, a JavaScript
 * command bridge and URL load requests. Many signatures copy the matching WebViewClient and
 * WebChromeClient methods, so one implementor can receive both kinds of events.
 */
package com.qm.browser.navigation;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public interface ChromeCallbacks {
	public void onProgressChanged(WebView view, int newProgress);
	public void onReceivedTitle(WebView view, String title);
	public void onReceivedIcon(WebView view, Bitmap icon);
	
	public boolean shouldOverrideUrlLoading(WebView view, String url);
	public void onFormResubmission(WebView view, Message dontResend, Message resend);
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);
	
	public boolean onJsAlert(WebView view, String url, String message, JsResult result);
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result);
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);

	public void onCustomViewShown(View view);
	public void onCustomViewHidden(View view);
	/**
	 * Two overloads of onShowCustomView follow WebChromeClient's pair; this one also carries the
	 * screen orientation the page asked for.
	 */
	public void onShowCustomView(View view, int requestedOrientation,
			WebChromeClient.CustomViewCallback callback);
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback);
	public View getVideoLoadingProgressView();
	public void onHideCustomView();
	public Bitmap getDefaultVideoPoster();
	/**
	 * The QuotaUpdater is WebStorage's callback through which a new quota for the database is
	 * handed back.
	 */
	public void onExceededDatabaseQuota(long estimatedDatabaseSize,
			long totalQuota, WebStorage.QuotaUpdater quotaUpdater);
	public void onReceivedFavicon(WebView view, String pageUrl, String faviconPath, Bitmap favicon);
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg);
	/**
	 * Unlike the WebView DownloadListener signature, this one also takes a parentPath.
	 */
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, 
			long contentLength, String parentPath);
	
	public void onFocusChanged(String title, boolean focus);

	public void onJsCallback(WebView view, String command, String arg);
	
	public void onLoadUrl(String url);
}

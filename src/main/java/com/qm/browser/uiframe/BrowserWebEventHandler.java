/*
 * Receives WebView page and chrome events for the browser and turns each into work on the tab UI,
 * the tab manager, history, statistics or the download manager. Most callbacks forward to the
 * TabEventListener, often followed by refreshNavigationState so the toolbar matches the new page
 * state. Authentication, certificate and JavaScript requests are shown as dialogs that hold the
 * WebView's handler or result object and complete it when the user answers. Downloads that name
 * one particular host go to handleDownload, which reuses an existing task or derives a file name
 * for a new one, while others are first offered to an installed app and otherwise go to the
 * download manager's dialog.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadTask;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.navigation.ChromeCallbacks;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.tab.ExternalIntentHandler;
import com.qm.browser.tab.FormResubmitDialog;
import com.qm.browser.tab.HttpAuthDialog;
import com.qm.browser.tab.JsDialog;
import com.qm.browser.tab.Tab;
import com.qm.browser.tab.TabEventListener;
import com.qm.browser.tab.TabManager;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.PlaceholderUtils;
import com.shiguang.browser.R;

import java.net.URLDecoder;

public class BrowserWebEventHandler implements ChromeCallbacks {
	
    private Context context = null;
    private TabEventListener tabView = null;
    private TabManager tabManager = null;
    /**
     * Raised only for the duration of handleDownload, so a nested onDownloadStart for the special
     * host made during it is ignored.
     */
    private boolean isDownloadPending = false;
    
    /**
     * Keeps the text after the last forward or back slash, so x/y.apk or dir\a.apk become y.apk or
     * a.apk, and a name with neither comes back whole; it runs after URL decoding, which can turn
     * %2F into a slash.
     */
    private static String lastPathSegment(String name) {
    	int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    	return cut >= 0 ? name.substring(cut + 1) : name;
    }
    
    /**
     * URLs starting with one of these case-sensitive prefixes are not loaded in the page;
     * shouldOverrideUrlLoading hands them to the tab listener instead.
     */
    private boolean isExternalScheme(String url) {
    	return	url.startsWith("vnd.") || url.startsWith("rtsp://") || url.startsWith("itms://") || url.startsWith("itpc://")
    			|| url.startsWith("wtai://wp/") || url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("market://");
    }
    
    public BrowserWebEventHandler(Context context, TabEventListener tabView, TabManager tabManager) {
        this.context = context;
        this.tabView = tabView;
        this.tabManager = tabManager;
    }
    
    @Override
    public Bitmap getDefaultVideoPoster() {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_video_poster);
    }
    
    @Override
	public View getVideoLoadingProgressView() {
		return LayoutInflater.from(context).inflate(R.layout.video_loading_progress, null);
    }
    
    @Override
    public void onExceededDatabaseQuota(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
    	// Grants twice what the page asks for, ignoring the current quota; a request for 5 MB
    	// raises the quota to 10 MB.
    	long defaultQuota = 2 * requiredStorage;
        quotaUpdater.updateQuota(defaultQuota);
    }
    
    @Override
    public void onCustomViewHidden(View view) {
        // When the full-screen custom view goes away, the view is registered for the context menu
        // again.
        this.tabView.onRegisterForContextMenu(view);
    }
    
    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
    	this.tabView.onShowCustomView(view, requestedOrientation, callback);
    }
    
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    	this.tabView.onShowCustomView(view, callback);
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress is pushed first so the following refresh draws the new value.
        tabView.onNavigationProgressChanged(newProgress);
        tabView.refreshNavigationState();
    }
    
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
    }
    
    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend){
        new FormResubmitDialog(view.getContext(), dontResend, resend).show();
    }
    
    @Override
    public void onCustomViewShown(View view) {
        tabView.refreshNavigationState();
    }
    
    @Override
    public void onReceivedTitle(WebView view, String title) {
    	// Each title received adds a history record with both the current and the original URL, so
    	// a redirected page keeps where it started; the same URL is then logged to statistics.
    	HistoryManager.addHistoryRecord(title, view.getUrl(), view.getOriginalUrl());
    	tabView.refreshNavigationState();
    	Statistics.getInstance().recordEvent(2, 3, view.getUrl(), 1);
    }
    
    @Override
    public void onReceivedHttpAuthRequest(WebView 		view, 
                                          HttpAuthHandler handler,
                                          String 		host,
                                          String 		realm) {
        String username = null;
        String password = null;
        // Stored credentials are looked up only when the handler allows it, and a stored entry
        // counts only with exactly two values; otherwise both stay null.
        if(handler.useHttpAuthUsernamePassword() && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if(credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        
        // The request proceeds silently only with both values; else the HttpAuthDialog asks the
        // user and gets whatever was found as its starting values.
        if(username != null && password != null) {
            handler.proceed(username, password);
        } else {
        	new HttpAuthDialog(view, handler, host, realm, username, password).show();
        }
    }
    
    @Override
    public void onReceivedSslError(WebView 		view,
                                   SslErrorHandler handler,
                                   SslError 	error) {        
        // The message is a header plus one " - reason" line per flag set, so several reasons can
        // be listed; if none of the four checked flags is set the text is the header alone.
        StringBuilder builder = new StringBuilder();
        builder.append(view.getResources().getString(R.string.Commons_SslWarningsHeader));
        builder.append("\n\n");
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            builder.append(" - ");
            builder.append(view.getResources().getString(R.string.Commons_SslUntrusted));
            builder.append("\n");
        }
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            builder.append(" - ");
            builder.append(view.getResources().getString(R.string.Commons_SslIDMismatch));
            builder.append("\n");
        }
        if (error.hasError(SslError.SSL_EXPIRED)) {
            builder.append(" - ");
            builder.append(view.getResources().getString(R.string.Commons_SslExpired));
            builder.append("\n");
        }
        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            builder.append(" - ");
            builder.append(view.getResources().getString(R.string.Commons_SslNotYetValid));
            builder.append("\n");
        }
        // The first listener continues loading despite the error and the second cancels; each
        // dismisses the dialog first, and the handler is left waiting until one is picked.
        DialogUtils.showIconDialog(view.getContext(),
                android.R.drawable.ic_dialog_info,
                view.getResources().getString(R.string.Commons_SslWarning), 
                builder.toString(),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    handler.proceed();
                }
            },
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    handler.cancel();
                }
            });
    }
    
    @Override
    public void onJsCallback(WebView view, String url, String message) {
        // A JS callback marks navigation as finished, while a received favicon below marks it as
        // started.
        tabView.onNavigationPageFinished();
        this.tabView.refreshNavigationState();
    }
    
    @Override
    public void onReceivedFavicon(WebView view, String url, String message, Bitmap favicon) {
        tabView.onNavigationPageStarted();
        this.tabView.refreshNavigationState();
    }
    
    @Override
    public void onLoadUrl(String url) {
    	// The current tab is hidden before the URL is loaded into it.
    	tabManager.hideCurrentTab();
    	tabManager.loadUrlInCurrentTab(url);
    }
    
    @Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, 
			long contentLength, String referer) {
		// A request whose referer or URL contains this host and that has a Content-Disposition
		// header skips the external-app check and goes straight to handleDownload.
		if ((referer != null && referer.indexOf("m.mopo.com") != -1 && contentDisposition != null)
				|| (url.indexOf("m.mopo.com") != -1 && contentDisposition != null)) {
			if (isDownloadPending == false) {
				isDownloadPending = true;
				handleDownload(url, userAgent, contentDisposition, mimetype, contentLength, referer);
				isDownloadPending = false;
			}
		} else {
			// Anything not marked as an attachment, by a case-insensitive match on its first 10
			// characters, or with no header at all, is first offered to an installed app that can
			// view the data; the ExternalIntentHandler also receives the download details.
			if (!(contentDisposition != null && contentDisposition.regionMatches(true, 0, "attachment", 0, 
					10))) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 判断手机内是否已经有这个类型的程序可以打开，有则执行该外部程序，否则才下载
				PackageManager pm = context.getPackageManager();
				ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (info != null) {
					ExternalIntentHandler extHandler = new ExternalIntentHandler(context, intent);
					extHandler.setDownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength, referer);
					extHandler.showDialog();
					return;
				}
			}
			// Scheduling is paused before the dialog opens, so while it stays paused a further
			// request here opens no second dialog.
			if (!DownloadManager.getInstance().isSchedulingPaused()) {
				DownloadManager.getInstance().setSchedulingPaused(true);
				DownloadManager.getInstance().startDownloadDialog(url, userAgent, contentDisposition, mimetype, 
						contentLength, referer);
			}
		}
	}
    
    @Override
    public void onFocusChanged(String url, boolean hasFocus) {
        // The focused URL is opened in a new tab.
        tabManager.addTab(url);
        this.tabView.refreshNavigationState();
    }
       
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean overridden = false;
        // For an external scheme the listener's answer decides whether WebView skips loading the
        // URL.
        if (isExternalScheme(url)) {
			overridden =  tabView.shouldOverrideUrlLoading(url);
			
        } else {
	        // An email hit goes to the mail handler; a URL with either placeholder is rewritten
	        // and loaded in this view, and returning true stops WebView loading the raw URL; any
	        // other URL returns false and loads normally.
	        WebView.HitTestResult hitTestResult = view.getHitTestResult();
	        if(hitTestResult != null){
	            if(hitTestResult.getType() == WebView.HitTestResult.EMAIL_TYPE){
	                overridden = tabView.shouldMailTo(url);
	                
	            }else if (url != null & !url.equals("") 
	            		  && (PlaceholderUtils.hasCidPlaceholder(url) || PlaceholderUtils.hasTerminalInfoPlaceholder(url))) { 
	                // The cid placeholder is replaced first, then the terminal-info one, which
	                // needs a Context.
	                url = PlaceholderUtils.replaceCidPlaceholder(url);
	                url = PlaceholderUtils.replaceTerminalInfoPlaceholder(url, view.getContext());
	                view.loadUrl(url);
	                overridden = true;
	            }
	        }
        }
        
        return overridden;
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The first argument picks the dialog kind, 0 here, 1 for confirm and 2 for prompt;
        // returning true tells WebView the page's dialog is handled here.
        JsDialog.show(0, view.getContext(), message, result, null, null);
        return true;
    }
    
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
        JsDialog.show(2, view.getContext(), message, null, defaultValue, result);
        return true;
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
        boolean res = false;
        // The popup goes into a new tab with no URL: its WebView is placed in the WebViewTransport
        // carried by resultMsg, and sending the message lets WebView open the new window in it;
        // the tag marks the WebView as opened by a page.
        Tab newTab = tabManager.addTab(null);
         if(newTab != null) {
            try{
            	tabManager.notifyTabsChanged();
            	newTab.getWebView().setTag("from_webpage");
            	WebView.WebViewTransport  transport = (WebView.WebViewTransport)resultMsg.obj;
            	transport.setWebView(newTab.getWebView());
            	resultMsg.sendToTarget();
            }catch(Exception e){
            	e.printStackTrace();
            }
    		res = true;
         } else {
             // Returning false tells WebView that no window was created.
             res = false;
         }
      
        return res;
    }
    
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    	JsDialog.show(1, view.getContext(), message, result, null, null);
        return true;
    }
    
    @Override
    public void onHideCustomView() {
    	tabView.onHideCustomView();
    }
    
	/**
	 * Branches on an existing task for the same URL: status 4 opens DownloadApkDialog with the
	 * stored file name, another existing task is queued again unless its status is 1 and a toast
	 * confirms it, and no task starts a new download named from the header or the URL.
	 */
	public void handleDownload(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength, String referer) {
		DownloadTask downloadTask = DownloadManager.getInstance().findTaskByUrl(url);
		if (downloadTask != null && downloadTask.getStatus() == 4) {
			String filename = DownloadManager.getInstance().findFileName(url);

			Bundle extras = new Bundle();
			extras.putString("BUNDLE_DOWNLOAD_FILENAME", filename);
			extras.putString("BUNDLE_DOWNLOAD_TITLE", context.getResources().getString(
					R.string.download_apk_toast_title));
			extras.putString("BUNDLE_DOWNLOAD_MESSAGE", filename
					+ context.getResources().getString(R.string.download_apk_toast_message));

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("BUNDLE_DOWNLOAD", extras);
			intent.setClass(context, DownloadApkDialog.class);
			context.startActivity(intent);

		} else if (downloadTask != null) {
			if (downloadTask.getStatus() != 1) {
				DownloadManager.getInstance().queueTask(downloadTask, downloadTask.getDownloadId(), false);
			}
			Toast.makeText(context, context.getString(R.string.download_tasks_added), Toast.LENGTH_SHORT).show();
			
		} else {
			String filename = null;
			if (contentDisposition != null) {
				// Reads only what follows "attachment;": attachment; filename="a b.apk" gives a
				// b.apk, while an unquoted name keeps everything after filename=, so
				// filename=x.apk; size=3 gives "x.apk; size=3".
				final String cdString = "attachment;";
				if (contentDisposition.contains(cdString)) {
					String realContentDisposition = contentDisposition.substring(contentDisposition.indexOf(cdString)
							+ cdString.length());
					// Fetch filename= value
					if (realContentDisposition.contains("filename=")) {
						String realFilenameString = realContentDisposition.substring(realContentDisposition
								.indexOf("filename=") + "filename=".length());
						// Strip a leading double quote and cut at the closing one
						if (realFilenameString.startsWith("\"")) {
							realFilenameString = realFilenameString.substring(1);
							if (realFilenameString.contains("\"")) {
								realFilenameString = realFilenameString.substring(0,
										realFilenameString.indexOf("\""));
							}
						}
						filename = realFilenameString;
					} 
				} 
			}
			// If contentDisposition is null, or not include filename value.
			// use the content of url after the last "/" instead.
			if (filename == null) {
				// The name is the last path segment with any query cut off, so a URL ending
				// /dl/app.apk?v=2 gives app.apk.
				filename = url.substring(url.lastIndexOf("/") + 1);
				if (filename.contains("?")) {
					filename = filename.substring(0, filename.indexOf("?"));
				}
			}
			// A name with a malformed % escape, such as 50%.apk, is kept undecoded.
			try {
				// Decoding also turns + into a space, so my+app%20v2.apk becomes "my app v2.apk".
				filename = URLDecoder.decode(filename);
			} catch (IllegalArgumentException e) {
			}
			// Applied after decoding, so an encoded slash cannot leave a directory part in the
			// saved name.
			String decodedFilename = lastPathSegment(filename);
			DownloadManager.getInstance().addDownload(url, userAgent, contentDisposition, mimetype, decodedFilename,
					contentLength, 0, 0, referer);
		}
	}
}

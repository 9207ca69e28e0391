/*
 * Shows a non-cancelable two-button dialog that either launches a prepared external viewing intent
 * or falls back to the app's download dialog. The caller builds it with the intent, supplies the
 * download details through setDownloadInfo, then calls showDialog; the instance is its own click
 * listener, so both buttons route to onClick.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.qm.browser.download.DownloadManager;
import com.shiguang.browser.R;

public class ExternalIntentHandler implements
		DialogInterface.OnClickListener {
	private Context context;
	private Intent intent;
	private String downloadUrl;
	private String userAgent;
	private String contentDisposition;
	private String mimeType;
	private long contentLength;
	private String pageUrl;
	
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	/**
	 * The dialog is built once here and reused by every showDialog call.
	 */
	public ExternalIntentHandler(Context ctx, Intent intent) {
		context = ctx;
		this.intent = intent;

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(R.string.replace_hint);
		dialogBuilder.setTitle(context.getString(R.string.app_name));
		dialogBuilder.setPositiveButton(R.string.replace_playonline, this);
		dialogBuilder.setNegativeButton(R.string.Main_MenuShowDownloads, this);
		dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false); // 点非对话框部分不可取消
	}

	/**
	 * Buttons exist only after show, so focus is removed from them afterwards; the null checks
	 * cover a dialog without that button.
	 */
	public void showDialog() {
		dialog.show();
		if ( dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null )
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusable(false);
		if ( dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null )
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
	}
	
	/**
	 * Must be called before the negative button is pressed; otherwise onClick passes null strings
	 * and a zero length to DownloadManager.
	 */
	public void setDownloadInfo(String url, String userAgent, String contentDisposition, String mimeType,
			long contentLength, String pageUrl) {
		downloadUrl = url;
		this.userAgent = userAgent;
		this.contentDisposition = contentDisposition;
		this.mimeType = mimeType;
		this.contentLength = contentLength;
		this.pageUrl = pageUrl;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			// Open external player.
			try {
				// A failure to launch, such as ActivityNotFoundException, is printed and nothing
				// else happens.
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			// Open the download dialog instead.
			DownloadManager.getInstance().startDownloadDialog(downloadUrl,
					userAgent, contentDisposition, mimeType, contentLength,
					pageUrl);
		}
	}
}

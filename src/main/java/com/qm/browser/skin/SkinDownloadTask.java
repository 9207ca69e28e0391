/*
 * Downloads one skin image over HTTP into the file named by its SkinDownloadItem, on whatever
 * thread runs it. run checks the cancel flag at several points and routes through the system HTTP
 * proxy when the network type check says so. It accepts only PNG or JPEG content and copies the
 * body in 8 KB chunks, feeding byte counts to the optional progress dialog. Finally it dismisses
 * the dialog and reports success or failure to the item. cancel may be called from another thread;
 * it sets the flag, releases the item and dismisses the dialog at once.
 */
package com.qm.browser.skin;

import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkTypeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 类名：SkinDownloadTask.java </br>
 * 功能：单个下载任务 </br>
 */

public class SkinDownloadTask implements Runnable {
	private SkinDownloadItem item;
	private DownloadProgressDialog progressDialog;
	/**
	 * Written by cancel on the caller's thread and read in the copy loop, so volatile makes the
	 * loop see the change.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Set only when the stream ended with exactly the advertised byte count.
	 */
	private boolean completed = false;

	public SkinDownloadTask(SkinDownloadItem item,
			DownloadProgressDialog progressDialog) {
		this.item = item;
		this.progressDialog = progressDialog;
	}

	/**
	 * The dialog may be null for thumbnail downloads; any exception from dismiss is only logged.
	 */
	private void dismissDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancel() {
		cancelled = true;
		item.release();
		dismissDialog();
	}

	@Override
	public void run() {

		// A null path means no storage directory or an unknown type, so nothing is fetched and no
		// callback fires.
		String localPath = item.getLocalPath();
		if (localPath == null || cancelled) {
			return;
		}

		File destFile = new File(localPath);
		HttpURLConnection connection = null;
		InputStream input = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {

			if (cancelled) {
				return;
			}
			URL url = new URL(item.getUrl());
			// 1 表示经由代理联网
			if (NetworkTypeUtils.getNetworkType(DialogUtils.appContext) == 1) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
				connection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.connect();
			String contentType = connection.getContentType();
			// getContentLength returns -1 when the server sends no length; progress updates below
			// are then skipped because total > 0 fails.
			int total = connection.getContentLength();
			if (progressDialog != null) {
				progressDialog.setTotalLength(total);
			}
			// Any other or missing content type is reported as failure code 1 without reading the
			// body.
			if (contentType != null
					&& (contentType.toLowerCase().equals("image/png")
							|| contentType.toLowerCase().equals("image/jpeg"))) {
				if (cancelled) {
					connection.disconnect();
					return;
				}
				input = connection.getInputStream();
				bis = new BufferedInputStream(input);
				bos = new BufferedOutputStream(new FileOutputStream(destFile));
				byte[] bytes = new byte[8 * 1024];
				int readlength = 0;
				int downloadlength = 0;
				// Each pass reads up to 8192 bytes; a read of 0 or -1 ends the loop.
				while (!cancelled) {
					readlength = bis.read(bytes);
					if (readlength > 0) {
						bos.write(bytes, 0, readlength);
						downloadlength += readlength;
						if (progressDialog != null && total > 0) {
							progressDialog.setProgress(downloadlength);
						}
					} else {
						// Success needs at least one byte and an exact match with Content-Length;
						// with total -1 the download is never marked complete and ends through
						// onDownloadFailed(0).
						if (this.item != null && !cancelled && downloadlength > 0) {
							if (total == downloadlength) {
								completed = true;
							}
						}
						break;
					}
				}

				// Streams are closed before the callbacks so the file is fully written when
				// onDownloadComplete stores its path.
				input.close();
				bis.close();
				bos.close();
				connection.disconnect();
				// A cancel during the copy also lands in the failure branch, after cancel has
				// already dismissed the dialog.
				if (completed && !cancelled) {
					dismissDialog();
					item.onDownloadComplete();
				} else {
					if (item != null) {
						dismissDialog();
						item.onDownloadFailed(0);
					}
				}
			} else {
				if (item != null) {
					dismissDialog();
					item.onDownloadFailed(1);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a malformed URL or an IO error, is reported as failure code
			// 0.
			if (item != null) {
				dismissDialog();
				item.onDownloadFailed(0);
			}
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closing the output stream here also covers exceptions thrown mid-copy, before the
			// explicit closes above ran.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

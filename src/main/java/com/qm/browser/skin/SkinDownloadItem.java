/*
 * Describes one skin image download, a thumbnail or a wallpaper picked by the type string, and
 * links it to the database, the SkinManager and the user. startDownload builds a SkinDownloadTask
 * and runs it on a new thread, first showing a cancellable DownloadProgressDialog only for
 * wallpapers. The task then calls back getLocalPath, onDownloadComplete or onDownloadFailed.
 * Toasts go through a Handler so those callbacks may arrive off the UI thread. cancelDownload
 * stops the task and clears downloadTask so a later startDownload can start over.
 */
package com.qm.browser.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import java.io.File;

/**
 * 类名：SkinDownloadItem.java </br>
 * 功能：下载项 </br>
 */

public class SkinDownloadItem {
	private String url;
	private String type;
	private String localPath;
	private String extension = ".png";
	private Context context;
	private SkinDatabase database;
	private int skinId;
	private int order;
	private final String thumbnailType = "thumbnail";
	private final String wallpaperType = "wallpaper";
	private final int MSG_WALLPAPER_SET = 1;
	private final int MSG_DOWNLOAD_ERROR = 2;
	private SkinDownloadTask downloadTask;
	/**
	 * Bound to the thread that creates the item; the task thread posts MSG_WALLPAPER_SET and
	 * MSG_DOWNLOAD_ERROR here so the toasts show on that thread.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WALLPAPER_SET:
				Toast.makeText(context, R.string.skin_to_set_wallpaper, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_DOWNLOAD_ERROR:
				Toast.makeText(context, R.string.skin_download_error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	public SkinDownloadItem(Context context, SkinDatabase database, int order,
			int id, String url, String type) {
		this.context = context;
		this.skinId = id;
		this.order = order;
		this.url = url;
		this.type = type;
		this.database = database;
	}

	/**
	 * Returns null when StorageDirs has no skin directory, which makes getLocalPath null and the
	 * task stop before connecting.
	 */
	private String buildLocalPath(String fileName) {
		File dir = StorageDirs.getSkinDir();
		if (dir != null) {
			return new File(dir, fileName).getAbsolutePath();
		}
		return null;
	}

	public void startDownload() {
		// A running or finished task blocks a second start; only cancelDownload resets this field.
		if (downloadTask == null) {
			DownloadProgressDialog progressDialog = null;
			// Only wallpapers get a progress dialog; thumbnails run with progressDialog left null,
			// which the task checks before each dialog call.
			if (this.type.equals(wallpaperType)) {
				try {
					progressDialog = new DownloadProgressDialog(context, this);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									cancelDownload();
								}
							});
					if (context != null) {
						progressDialog.show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					return;
				}
			}
			downloadTask = new SkinDownloadTask(this, progressDialog);
			new Thread(downloadTask).start();
		}
	}

	/**
	 * The type argument is not read; only wallpaper failures are shown to the user, and every
	 * failure removes the item from SkinManager.
	 */
	public void onDownloadFailed(int type) {
		if (this.type.equals(wallpaperType)) {
			handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
		}
		SkinManager.getInstance().removeTask(this);
	}

	/**
	 * Builds names such as "wallpaper_12.png" for skinId 12 and caches the result in localPath;
	 * any type other than thumbnail or wallpaper yields null.
	 */
	public String getLocalPath() {
		String fileName = null;
		if (this.type.equals(thumbnailType)) {
			fileName = "thumbnail_" + skinId + extension;
		} else if (this.type.equals(wallpaperType)) {
			fileName = "wallpaper_" + skinId + extension;
		} else {
			return null;
		}
		localPath = buildLocalPath(fileName);
		return localPath;
	}

	public String getUrl() {
		return url;
	}

	public int getId() {
		return skinId;
	}

	/**
	 * Stores the file path in the database field matching the type (wallpapers also toast first),
	 * then reports the image to SkinManager with its grid order; unknown types return before that
	 * report.
	 */
	public void onDownloadComplete() {
		if (this.type.equals(thumbnailType)) {
			database.setThumbnailPath(skinId, getLocalPath());
		} else if (this.type.equals(wallpaperType)) {
			handler.sendEmptyMessage(MSG_WALLPAPER_SET);
			database.setWallpaperPath(skinId, getLocalPath());
		} else {
			return;
		}
		SkinManager.getInstance().onImageLoaded(this, skinId, order,
				getLocalPath(), type);
	}

	/**
	 * Reached from the task's cancel; only wallpaper items are discarded from SkinManager.
	 */
	public void release() {
		if (this.type.equals(wallpaperType)) {
			SkinManager.getInstance().discardTask(this);
		}
	}

	/**
	 * Nulling downloadTask after cancel lets startDownload build a fresh task; a second call finds
	 * null and does nothing.
	 */
	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
	}
}

/*
 * Supplies a navigation image for a URL from a local cache, falling back to a bundled placeholder
 * and fetching the real image in the background. loadBitmap decodes and returns whatever image is
 * at hand right away; when the image index has no path for the URL it returns the placeholder and
 * starts one DownloadTask thread. That thread saves a PNG response into a cache file, records the
 * path in NavigationImageIndex and, unless cancel was called, decodes the file and passes it to
 * every registered listener on the download thread.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;

import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.ImageUtils;
import com.qm.browser.utils.NetworkTypeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NavImageLoader {	
	private Context context;
	private DownloadTask downloadTask;
	
	private String url;
	private String cachePath;
	
	private List<ImageListener> listeners;
	
	public static interface ImageListener {
		public abstract void onLoaded(Bitmap bitmap);
	}
	
	/**
	 * Returns null instead of a loader when the context or URL is null or the URL is empty.
	 */
	public static NavImageLoader create(Context context, String url) {
		if (context == null || url == null || "".equals(url))
			return null;
		
		return new NavImageLoader(context, url);
	}
	
	private Boolean started = false;
	private NavImageLoader(Context context, String url) {
		this.context = context;
		this.url = url;
		
		listeners = new ArrayList<ImageListener>();
	}
	
	/**
	 * Decodes the downloaded file and passes the bitmap to each listener; a missing file or a
	 * bitmap that fails to decode notifies nobody.
	 */
	private void loadFromFile(String path) {
		cachePath = path;
		
		InputStream fis = null;
		try {
			fis = new FileInputStream(cachePath);	
		} catch (FileNotFoundException e) {
			return;
		}
		
		Bitmap icon = ImageUtils.decodeBitmapSafely(fis);
		if (icon != null) {
			for (ImageListener listener:listeners) {
				listener.onLoaded(icon);
			}
		}
		
        try{
        	fis.close();
        } catch (IOException ignored){
        }
	}
	
	/**
	 * downloadTask is never cleared, so each loader starts at most one download, and a failed one
	 * is not retried by later loadBitmap calls.
	 */
	private void startDownload() {
		if (downloadTask == null) {
			downloadTask = new DownloadTask(this);
			new Thread(downloadTask).start();
		}
	}
	
	private void onDownloadEnd(String url) {
	}
	
	/**
	 * Registers the listener once, even across repeated calls, then returns a bitmap
	 * synchronously: the cached image if its path resolves, otherwise the placeholder, or null
	 * when no stream can be opened. The real image, if fetched, arrives later through the
	 * listener.
	 */
	public Bitmap loadBitmap(ImageListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
		
		// The path, once resolved here or set by a finished download, is kept, so the index is
		// queried only while it is still null.
		if (cachePath == null)
			cachePath = NavigationImageIndex.getInstance(context).resolvePath(url);
		
		InputStream fis = null;
		if (cachePath == null) {
			String rawPath = "file:///android_asset/images/navgrid.png";
			String realPath = rawPath.substring(rawPath.indexOf("android_asset") + 14);
			try {
				fis = context.getAssets().open(realPath);
				startDownload();
			} catch (IOException ignored){
				return null;
			}
		} else if (cachePath.startsWith("file:///android_asset")) {
			String realPath = cachePath.substring(cachePath.indexOf("android_asset") + 14);
			try {
				fis = context.getResources().getAssets().open(realPath);
			} catch (IOException ignored){
				return null;
			}
		} else {
			// A cached path whose file has gone missing falls back to the placeholder but, unlike
			// the null-path case, starts no download.
			try {
				fis = new FileInputStream(cachePath);
			} catch (FileNotFoundException e) {
				try {
					String rawPath = "file:///android_asset/images/navgrid.png";
					String realPath = rawPath.substring(rawPath.indexOf("android_asset") + 14);
					fis = context.getAssets().open(realPath);
				} catch (IOException ignored){
					return null;
				}
			}
		}
		
		Bitmap icon = ImageUtils.decodeBitmapSafely(fis);
		
        try{
        	fis.close();
        } catch (IOException ignored){
        }
		
		return icon;
	}
	
	private class DownloadTask implements Runnable {
		private NavImageLoader owner;
		
		private boolean aborted;
		private volatile boolean cancelled = false;
		
		public DownloadTask(NavImageLoader owner) {
			this.owner = owner;
		}
		
		public void cancel() {
			cancelled = true;
		}

		/**
		 * Fetches owner.url and writes the body into a new cache file; only if every step succeeds
		 * and cancel was not called is the file registered and loaded. Any failure, including a
		 * non-PNG response, leaves resultPath null so nothing is registered.
		 */
		@Override
		public void run() {
			if (owner == null)
				return;
			
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			
			HttpURLConnection urlConnection = null;
			// only a connection that was opened successfully gets disconnected
			boolean connected = false;
			String resultPath = null;
			try {
				URL url = new URL(owner.url);
				int networkType = NetworkTypeUtils.getNetworkType(DialogUtils.appContext);
				// this network type goes through the default proxy
				if (networkType == 1) {
					String proxyHost = android.net.Proxy.getDefaultHost(); 
					int proxyPort = android.net.Proxy.getDefaultPort();
					InetSocketAddress inetSocketAddress = new InetSocketAddress(proxyHost, proxyPort);						
					java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, inetSocketAddress);
					urlConnection = (HttpURLConnection) url.openConnection(proxy);
				} else {
					urlConnection = (HttpURLConnection) url.openConnection();
				}
				
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				connected = true;

				String type = urlConnection.getContentType();
				// The match is exact apart from case, so a header such as "image/png;
				// charset=binary" is rejected too.
				if (type == null || !type.equalsIgnoreCase("image/png"))
					throw new Exception("Response Type Error");
				
				bis = new BufferedInputStream(urlConnection.getInputStream());
				
				String cachePath = NavigationImageIndex.getInstance(context).createCacheFile(owner.url, ".png");
				if (cachePath == null)
					throw new Exception("Failed to create cache file");
				
				File cacheFile = new File(cachePath);
				bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
				
				byte[] data = new byte[8192];
				int count = 0;
				while (!aborted) {
					count = bis.read(data);
					if (count <= 0)
						break;
					
					bos.write(data, 0, count);
				}
				
				resultPath = cachePath;
			} catch (Exception e) {
				if (owner != null)
					owner.onDownloadEnd(owner.url);
			} finally {
				try {
					if (bis != null)
						bis.close();
					if (bos != null)
						bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConnection != null && connected) {
					urlConnection.disconnect();
				}
			}
			
			// cancel only suppresses this step: the transfer still runs to the end, but the path
			// is not recorded and no listener is told.
			if (resultPath != null && owner != null && !cancelled) {
				NavigationImageIndex.getInstance(context).putPath(owner.url, resultPath);
				owner.loadFromFile(resultPath);
			}
		}
	}
	
	/**
	 * Does nothing if no download was started.
	 */
	public void cancel() {
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}
}

/*
 * Runs image-cache work on a single background thread through a lazily created singleton Handler
 * bound to its own HandlerThread. It saves a proxied image's bytes into ImageCache, trims or lists
 * the cache, and switches a periodic maintenance loop on and off as the network goes away or comes
 * back. Losing the network opens an ImageCache transaction; then, every CHECK_PERIOD, entries are
 * expired and flushed until network return ends the transaction and removes the pending checks.
 * The static idle flag is the state that loop reads.
 */
package com.qm.browser.tab;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.main.ImageCache;
import com.qm.browser.main.ResponseInfo;

import java.io.IOException;
import java.io.InputStream;

public class ImageProxyHandler extends Handler {

	public static final int MESSAGE_SAVE_IMAGE = 100;
	public static final int MESSAGE_CHECK_AVAILABILITY = 110;
	public static final int MESSAGE_TRIM_CACHE = 108;
	public static final int MESSAGE_LIST_ALL = 109;
	
	public static final int MESSAGE_NETWORK_AVAILABLE = 111;
	public static final int MESSAGE_NETWORK_UNAVAILABLE = 112;
	
	private static ImageProxyHandler instance = null;
	
	/**
	 * One minute in milliseconds, used both between maintenance passes and between retries to
	 * start a transaction.
	 */
	private final static long CHECK_PERIOD = 60 * 1000;
	
	/**
	 * False while a transaction opened on MESSAGE_NETWORK_UNAVAILABLE is active; the check loop
	 * stops rescheduling itself once it is true.
	 */
	private static boolean idle = true;
	
	/**
	 * A container class to hold all the parameter for 
	 * saving an image on a image request
	 */
	public static class ImageRequest{
		public InputStream body;
		public String url;
		public String contentType;
		public int statusCode;
		public long contentLength;
		public ResponseInfo responseInfo;		
	}
	
	
	
	private ImageProxyHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Synchronized so that concurrent first calls create only one worker thread. The thread is
	 * started before getLooper(), which waits until its looper exists.
	 */
	public static synchronized ImageProxyHandler getInstance() {
		if (instance == null) {
			final HandlerThread worker = new HandlerThread("CustomWebViewWorkerThread", 1);
			worker.start();			
			instance = new ImageProxyHandler(worker.getLooper());		
		}	
		return instance;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
					
			case MESSAGE_SAVE_IMAGE: {
				ImageRequest imageRequest = (ImageRequest) msg.obj;
				ImageCache.CacheEntry entry = ImageCache.createEntry(imageRequest.url, imageRequest.statusCode, imageRequest.responseInfo, imageRequest.contentType, imageRequest.contentLength,false);
				if (entry != null) {
					entry.size = imageRequest.responseInfo.getSize();
					// Entries larger than ImageCache.maxSize are discarded before any byte is
					// copied.
					if (entry.size > ImageCache.maxSize) {
						ImageCache.abort(entry);
					} else {
						try {
							byte[] buffer = new byte[4096];
							int len = 0;
							// Copies in 4096-byte chunks until read reports end of stream.
							while ((len = imageRequest.body.read(buffer)) > 0) {
								entry.output.write(buffer, 0, len);
							}
						} catch (IOException e) {
							ImageCache.abort(entry);
						} finally {
							try {
								imageRequest.body.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						ImageCache.commit(imageRequest.url, imageRequest.contentLength, entry);
					}
				}
			}
			break;
			case MESSAGE_NETWORK_UNAVAILABLE :{
				if(ImageCache.startTransaction()){
					idle = false;
					this.sendEmptyMessageDelayed(MESSAGE_CHECK_AVAILABILITY, CHECK_PERIOD);
				}else{
					// If a transaction cannot start yet, the same message is tried again one
					// period later.
					this.sendEmptyMessageDelayed(MESSAGE_NETWORK_UNAVAILABLE, CHECK_PERIOD);
				}
				
			}
			break;
			case MESSAGE_CHECK_AVAILABILITY : {
				if(!idle){
					ImageCache.checkExpired();
					ImageCache.flush();
					this.sendEmptyMessageDelayed(MESSAGE_CHECK_AVAILABILITY, CHECK_PERIOD);
				}				
				
			}
			break;
			case MESSAGE_TRIM_CACHE :{
				ImageCache.trimCache();
			}
			break;
			case MESSAGE_LIST_ALL :{
				ImageCache.listAll();
			}
			break;
			case MESSAGE_NETWORK_AVAILABLE :{
				// Maintenance stops only when the transaction actually ends; otherwise checks
				// already queued keep running.
				if(ImageCache.endTransaction()){
					idle = true;
					this.removeMessages(MESSAGE_CHECK_AVAILABILITY);
				}				
			}
			break;

		}
	} 
	
}

package com.qm.browser.main;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * The headers of one response that ImageCache keeps: length, the validators (ETag,
 * Last-Modified) and the freshness (Cache-Control max-age / no-cache / no-store, Expires).
 */
public class ResponseInfo {

	private long size = -1;
	String etag;
	String lastModified;
	/** Time in ms until which the response is fresh; 0 means it must be revalidated. */
	long expires;
	boolean noStore;

	public void readFrom(HttpURLConnection connection) {
		String length = connection.getHeaderField("Content-Length");
		try {
			size = length != null ? Long.parseLong(length.trim()) : -1;
		} catch (NumberFormatException e) {
			size = -1;
		}
		etag = connection.getHeaderField("ETag");
		lastModified = connection.getHeaderField("Last-Modified");
		expires = connection.getHeaderFieldDate("Expires", 0);
		String cacheControl = connection.getHeaderField("Cache-Control");
		if (cacheControl != null) {
			for (String directive : cacheControl.toLowerCase(Locale.ENGLISH).split(",")) {
				directive = directive.trim();
				if (directive.equals("no-store")) {
					noStore = true;
				} else if (directive.startsWith("max-age=")) {
					try {
						expires = System.currentTimeMillis() + Long.parseLong(directive.substring(8).trim()) * 1000;
					} catch (NumberFormatException e) {
						expires = 0;
					}
				}
			}
			if (cacheControl.toLowerCase(Locale.ENGLISH).contains("no-cache")) {
				expires = 0;
			}
		}
	}

	public long getSize() {
		return size;
	}

}

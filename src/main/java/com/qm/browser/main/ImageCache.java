package com.qm.browser.main;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * File cache of the images fetched through the image proxy, in the manner of the old
 * android.webkit.CacheManager. Each body is a file in the app's cache dir. The index (url, file,
 * type, encoding, ETag, Last-Modified, expiry, length) is kept in least recently used order and
 * saved to an index file: at each commit, or, while a transaction runs (startTransaction() to
 * endTransaction()), by flush().
 */
public class ImageCache {

	private static final long CACHE_THRESHOLD = 6 * 1024 * 1024;
	private static final long CACHE_TRIM_AMOUNT = 2 * 1024 * 1024;
	/** Larger bodies are not cached. */
	public static long maxSize = (CACHE_THRESHOLD - CACHE_TRIM_AMOUNT) / 2;

	private static File cacheDir;
	/**
	 * Access order (true): get and put move an entry to the end, so iteration starts at the least
	 * recently used entry. trimCache depends on this order.
	 */
	private static final LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true);
	private static boolean inTransaction = false;
	private static boolean dirty = false;

	public static class CacheEntry {
		public long size;
		public OutputStream output;
		String url;
		File file;
		String contentType;
		String encoding;
		String etag;
		String lastModified;
		long expires;
		long length;

		public InputStream getInputStream() {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		public long getLength() {
			return length;
		}

		public String getContentType() {
			return contentType;
		}

		public String getEncoding() {
			return encoding;
		}
	}

	/** Opens the cache dir and reads the saved index. */
	public static synchronized void init(Context context) {
		cacheDir = new File(context.getCacheDir(), "imagecache");
		cacheDir.mkdirs();
		entries.clear();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(cacheDir, "index"))));
			// Index layout: an int count, then for each entry url, file name, four strings (empty
			// means null), expires and length.
			for (int n = in.readInt(); n > 0; n--) {
				CacheEntry entry = new CacheEntry();
				entry.url = in.readUTF();
				entry.file = new File(cacheDir, in.readUTF());
				entry.contentType = readString(in);
				entry.encoding = readString(in);
				entry.etag = readString(in);
				entry.lastModified = readString(in);
				entry.expires = in.readLong();
				entry.length = in.readLong();
				// Entries whose body file is gone are skipped. The index file is not rewritten
				// until something marks the cache dirty.
				if (entry.file.exists()) {
					entries.put(entry.url, entry);
				}
			}
		} catch (IOException e) {
			// No index yet (or a cut one): the cache starts with what was read.
		} finally {
			closeQuietly(in);
		}
	}

	/** Starts a transaction; false while the cache dir is not open. */
	public static synchronized boolean startTransaction() {
		// Fails until init() has set up the cache dir.
		if (cacheDir == null || !cacheDir.isDirectory()) {
			return false;
		}
		inTransaction = true;
		return true;
	}

	/** Ends the transaction and saves the index; false if none was running. */
	public static synchronized boolean endTransaction() {
		if (!inTransaction) {
			return false;
		}
		inTransaction = false;
		flush();
		return true;
	}

	/**
	 * Returns the entry of url, or null. With headers given, a stale entry is returned only if it
	 * can be revalidated: its ETag and Last-Modified are put in as "if-none-match" and
	 * "if-modified-since".
	 */
	public static synchronized CacheEntry getEntry(String url, Map<String, String> headers) {
		CacheEntry entry = entries.get(url);
		if (entry == null) {
			return null;
		}
		// The body was deleted on disk. The entry is dropped and marked dirty so the next flush
		// leaves it out.
		if (!entry.file.exists()) {
			entries.remove(url);
			dirty = true;
			return null;
		}
		// Without headers, a stale entry is returned as is. An expiry equal to now counts as
		// stale.
		if (headers != null && entry.expires <= System.currentTimeMillis()) {
			if (entry.etag == null && entry.lastModified == null) {
				// A stale entry with no validator cannot be revalidated. It stays in the index
				// until checkExpired() removes it.
				return null;
			}
			if (entry.etag != null) {
				headers.put("if-none-match", entry.etag);
			}
			if (entry.lastModified != null) {
				headers.put("if-modified-since", entry.lastModified);
			}
		}
		return entry;
	}

	/** A new entry whose body is written to output, or null if the response may not be cached. */
	public static synchronized CacheEntry createEntry(String url, int statusCode, ResponseInfo info, String contentType,
			long contentLength, boolean forceCache) {
		// forceCache skips the status and no-store checks but not the missing cache dir. info and
		// contentType must be non-null, since both are read below.
		if (cacheDir == null || (!forceCache && (statusCode != HttpURLConnection.HTTP_OK || info.noStore))) {
			return null;
		}
		CacheEntry entry = new CacheEntry();
		entry.url = url;
		// A fresh random file name, so the committed body of the same url is not overwritten
		// before commit.
		entry.file = new File(cacheDir, UUID.randomUUID().toString());
		int semicolon = contentType.indexOf(';');
		// Example: "Image/PNG; charset=UTF-8" gives type "image/png" and, after the 8 characters
		// of "charset=", encoding "UTF-8".
		entry.contentType = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ENGLISH);
		int charset = contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
		entry.encoding = charset < 0 ? null : contentType.substring(charset + 8).trim();
		entry.etag = info.etag;
		entry.lastModified = info.lastModified;
		entry.expires = info.expires;
		entry.length = contentLength;
		try {
			// The entry is not in the index until commit().
			entry.output = new FileOutputStream(entry.file);
		} catch (FileNotFoundException e) {
			return null;
		}
		return entry;
	}

	public static synchronized void abort(CacheEntry entry) {
		closeQuietly(entry.output);
		entry.file.delete();
	}

	/** Adds the written entry, in place of an older one of url. An aborted or short body is dropped. */
	public static synchronized void commit(String url, long contentLength, CacheEntry entry) {
		closeQuietly(entry.output);
		// A contentLength of 0 or less means the length is unknown, and any size is kept. Example:
		// 1000 declared but 900 written, so the body is dropped.
		if (!entry.file.exists() || (contentLength > 0 && entry.file.length() != contentLength)) {
			entry.file.delete();
			return;
		}
		entry.length = entry.file.length();
		CacheEntry old = entries.put(url, entry);
		if (old != null) {
			// The replaced body is deleted only after the new one is in the index.
			old.file.delete();
		}
		dirty = true;
		// Outside a transaction, every commit rewrites the whole index.
		if (!inTransaction) {
			flush();
		}
	}

	/** Drops the stale entries that cannot be revalidated (no ETag, no Last-Modified). */
	public static synchronized void checkExpired() {
		long now = System.currentTimeMillis();
		Iterator<CacheEntry> it = entries.values().iterator();
		while (it.hasNext()) {
			CacheEntry entry = it.next();
			// Nothing is flushed here; the removals reach the index file at the next flush.
			if (entry.expires <= now && entry.etag == null && entry.lastModified == null) {
				entry.file.delete();
				it.remove();
				dirty = true;
			}
		}
	}

	/** Saves the index if it changed. */
	public static synchronized void flush() {
		if (cacheDir == null || !dirty) {
			return;
		}
		DataOutputStream out = null;
		try {
			// The index is overwritten in place. A failure midway leaves a cut file, which init()
			// reads up to the cut, and dirty stays true so a later flush retries.
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(cacheDir, "index"))));
			out.writeInt(entries.size());
			for (CacheEntry entry : entries.values()) {
				out.writeUTF(entry.url);
				out.writeUTF(entry.file.getName());
				writeString(out, entry.contentType);
				writeString(out, entry.encoding);
				writeString(out, entry.etag);
				writeString(out, entry.lastModified);
				out.writeLong(entry.expires);
				out.writeLong(entry.length);
			}
			// Closed here so buffered bytes are written, and a close error counts as a failure.
			// The second close in finally has no further effect.
			out.close();
			dirty = false;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	/** Past CACHE_THRESHOLD, deletes the least recently used bodies until CACHE_TRIM_AMOUNT is freed. */
	public static synchronized void trimCache() {
		long total = 0;
		for (CacheEntry entry : entries.values()) {
			total += entry.length;
		}
		// Example: 7 MiB in total exceeds 6 MiB, so the oldest bodies are deleted until at least 2
		// MiB is freed. The last one may overshoot, leaving about 5 MiB or less.
		if (total <= CACHE_THRESHOLD) {
			return;
		}
		long freed = 0;
		Iterator<CacheEntry> it = entries.values().iterator();
		while (it.hasNext() && freed < CACHE_TRIM_AMOUNT) {
			CacheEntry entry = it.next();
			freed += entry.length;
			entry.file.delete();
			it.remove();
		}
		dirty = true;
		if (!inTransaction) {
			flush();
		}
	}

	public static synchronized void listAll() {
		for (CacheEntry entry : entries.values()) {
			Log.d("ImageCache", entry.url + " " + entry.contentType + " " + entry.length + " bytes, expires "
					+ entry.expires + ", etag " + entry.etag + ", last-modified " + entry.lastModified);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		String s = in.readUTF();
		// Null and empty strings are stored alike, so an empty value reads back as null.
		return s.length() == 0 ? null : s;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeUTF(s == null ? "" : s);
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}

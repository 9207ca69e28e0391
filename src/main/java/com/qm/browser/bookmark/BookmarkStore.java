package com.qm.browser.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks and history over the one "bookmarks" table of BookmarksContentProvider: a row is a
 * bookmark when its bookmark flag is 1 and a history entry when it has visits. The static methods
 * use the instance made by getInstance, so that must have run first.
 */
public class BookmarkStore {

	/** Reports the result of addBookmark. */
	public interface BookmarkCallback {
		void onBookmarkExists();

		void onBookmarkAdded();

		void onBookmarkEmpty();
	}

	private static final Uri CONTENT_URI = Uri
			.parse("content://com.shiguang.browser.bookmark.BookmarksContentProvider/bookmarks");

	/** Sort orders of queryBookmarks: 0 by title, 1 most visited first, 2 newest first. */
	private static final String[] SORT_ORDERS = { "title COLLATE NOCASE", "visits DESC", "crrated DESC" };

	private static final String NOT_BOOKMARK = "(bookmark IS NULL OR bookmark = 0)";

	private static final String NOT_VISITED = "(visits IS NULL OR visits = 0)";

	private static BookmarkStore instance = null;

	private ContentResolver resolver;

	/**
	 * Callbacks are never removed, and adding the same one twice makes it fire twice.
	 */
	private List<BookmarkCallback> callbacks = new ArrayList<BookmarkCallback>();

	private BookmarkStore(Context context) {
		resolver = context.getContentResolver();
	}

	public static synchronized BookmarkStore getInstance(Context context) {
		if (instance == null) {
			instance = new BookmarkStore(context);
		}
		return instance;
	}

	public void addCallback(BookmarkCallback callback) {
		callbacks.add(callback);
	}

	/**
	 * Flags the row with this url as a bookmark, or inserts one, and reports the result to the
	 * callbacks; an empty title or url is refused as empty.
	 */
	public static void addBookmark(String title, String url) {
		if (title == null || title.trim().equals("") || url == null || url.trim().equals("")) {
			for (BookmarkCallback callback : instance.callbacks) {
				callback.onBookmarkEmpty();
			}
			return;
		}
		Cursor cursor = instance.resolver.query(CONTENT_URI, new String[] { "_id", "bookmark" },
				"url = ?", new String[] { url }, null);
		long id = -1;
		boolean exists = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
				// Only a flag of 1 or more counts as an existing bookmark. A history row with this
				// url keeps its id, so it is flagged below rather than inserted as a second row
				// with the same url.
				exists = cursor.getInt(1) >= 1;
			}
			cursor.close();
		}
		if (exists) {
			for (BookmarkCallback callback : instance.callbacks) {
				callback.onBookmarkExists();
			}
			return;
		}
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("bookmark", 1);
		values.put("crrated", System.currentTimeMillis());
		// An update keeps the row's url and visits. A new row starts with 0 visits, so it stays
		// out of queryHistory.
		if (id != -1) {
			instance.resolver.update(CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id) });
		} else {
			values.put("url", url);
			values.put("visits", 0);
			instance.resolver.insert(CONTENT_URI, values);
		}
		for (BookmarkCallback callback : instance.callbacks) {
			callback.onBookmarkAdded();
		}
	}

	/** Sets the title and url of the bookmark with this id. */
	public static void updateBookmark(long id, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		instance.resolver.update(CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** Flags the row with this id (a history entry) as a bookmark. */
	public static void markBookmark(long id) {
		ContentValues values = new ContentValues();
		values.put("bookmark", 1);
		values.put("crrated", System.currentTimeMillis());
		instance.resolver.update(CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** The bookmarks with _id, title and url, in the sort order given by its index in SORT_ORDERS. */
	public static Cursor queryBookmarks(int sortMode) {
		// sortMode must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
		return instance.resolver.query(CONTENT_URI, new String[] { "_id", "title", "url" },
				"bookmark = 1", null, SORT_ORDERS[sortMode]);
	}

	/** Null when no row has this id. */
	public static BookmarkItem getBookmarkById(long id) {
		Cursor cursor = instance.resolver.query(CONTENT_URI, new String[] { "title", "url" },
				"_id = ?", new String[] { String.valueOf(id) }, null);
		BookmarkItem item = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				item = new BookmarkItem(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}
		return item;
	}

	/** Removes the bookmark flag; a row that was never visited goes entirely. */
	public static void deleteBookmark(long id) {
		String[] args = { String.valueOf(id) };
		// A row that survives this delete has visits, so clearing its flag leaves it as a plain
		// history entry.
		instance.resolver.delete(CONTENT_URI, "_id = ? AND " + NOT_VISITED, args);
		ContentValues values = new ContentValues();
		values.put("bookmark", 0);
		instance.resolver.update(CONTENT_URI, values, "_id = ?", args);
	}

	/**
	 * Records a visit of url on the row with this url, or else on the row with originalUrl (the
	 * address before any redirect), which then takes url; without either a row is inserted. A
	 * bookmark keeps its own title.
	 */
	public static void addHistory(String title, String url, String originalUrl) {
		long now = System.currentTimeMillis();
		Cursor cursor = instance.resolver.query(CONTENT_URI, new String[] { "_id", "visits", "bookmark", "url" },
				"url = ? OR url = ?", new String[] { url, originalUrl == null ? url : originalUrl }, null);
		int row = -1;
		while (cursor.moveToNext()) {
			// The row whose url equals url wins; otherwise the first row is kept, which matched
			// originalUrl. With originalUrl null, both arguments are url.
			if (row == -1 || url.equals(cursor.getString(3))) {
				row = cursor.getPosition();
			}
		}
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("date", now);
		// row stays -1 when nothing matched. moveToPosition(-1) returns false, so a new row is
		// inserted.
		if (cursor.moveToPosition(row)) {
			if (cursor.getInt(2) < 1) {
				values.put("title", title);
			}
			values.put("visits", cursor.getInt(1) + 1);
			instance.resolver.update(CONTENT_URI, values, "_id = ?", new String[] { cursor.getString(0) });
		} else {
			values.put("title", title);
			values.put("visits", 1);
			values.put("bookmark", 0);
			values.put("crrated", now);
			instance.resolver.insert(CONTENT_URI, values);
		}
		cursor.close();
	}

	/** Removes history entries older than the given number of days; bookmarks stay. */
	public static void trimHistory(String days) {
		// days is a decimal string of whole days; "7" gives now minus 604,800,000 ms. A
		// non-numeric value throws NumberFormatException.
		long oldest = System.currentTimeMillis() - Long.parseLong(days) * 24 * 60 * 60 * 1000;
		instance.resolver.delete(CONTENT_URI, "date < ? AND " + NOT_BOOKMARK,
				new String[] { String.valueOf(oldest) });
	}

	/** Removes the history entries visited after time (the start of this session); bookmarks stay, out of the history. */
	public static void clearHistory(long time) {
		String[] args = { String.valueOf(time) };
		instance.resolver.delete(CONTENT_URI, "date > ? AND " + NOT_BOOKMARK, args);
		ContentValues values = new ContentValues();
		values.put("visits", 0);
		// After the delete only bookmarks remain in this range. Setting visits to 0 takes them out
		// of queryHistory, which needs visits > 0.
		instance.resolver.update(CONTENT_URI, values, "date > ?", args);
	}

	/** Clears all history, all bookmarks, or both; a row that is both loses only the cleared side. */
	public static void clearRecords(boolean history, boolean bookmarks) {
		ContentValues values = new ContentValues();
		if (history) {
			instance.resolver.delete(CONTENT_URI, NOT_BOOKMARK, null);
			values.put("visits", 0);
			instance.resolver.update(CONTENT_URI, values, null, null);
		}
		// When history was cleared too, every row now has visits 0, so this delete empties the
		// table.
		if (bookmarks) {
			instance.resolver.delete(CONTENT_URI, NOT_VISITED, null);
			values.clear();
			values.put("bookmark", 0);
			instance.resolver.update(CONTENT_URI, values, null, null);
		}
	}

	/** The history entries with the columns HistoryAdapter reads, newest first. */
	public static Cursor queryHistory() {
		return instance.resolver.query(CONTENT_URI, new String[] { "_id", "title", "url", "bookmark", "facivon", "date" },
				"visits > 0", null, "date DESC");
	}
}

/*
 * Stores bookmarks in a SQLite table and serves them through the content resolver under one
 * authority. onCreate builds the nested helper and opens a single writable database, which the
 * query, insert, update and delete methods then share; each of these is synchronized on the
 * provider instance. Those four methods accept only the plain "bookmarks" URI and throw
 * IllegalArgumentException for anything else. Successful writes call notifyChange so that cursors
 * returned by query, which register their notification URI, can refresh.
 */
package com.qm.browser.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class BookmarksContentProvider extends ContentProvider {
	/**
	 * Both this field and the database below are filled in onCreate, so the data methods rely on
	 * onCreate having run first.
	 */
	private Context context;

	private BookmarkDbHelper dbHelper;

	private SQLiteDatabase database;

	/**
	 * Private class for helping the Bookmark provider
	 * 
	 */
	private class BookmarkDbHelper extends SQLiteOpenHelper {

		/**
		 * Database file name
		 */
		private static final String DATABASE_NAME = "bookmarks.db";

		/**
		 * Default database version
		 */
		private static final int DATABASE_VERSION = 1;

		/**
		 * Standard constructor
		 * 
		 * @param aContext
		 *            The program context
		 */
		public BookmarkDbHelper(Context aContext) {
			// SQLiteOpenHelper runs onCreate when the database file does not exist yet and
			// onUpgrade when the stored version is lower than this one.
			super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT makes each new _id positive and not reused, which is what insert's
			// rowID > 0 success test relies on; callers read the "title" and "url" columns by
			// name.
			db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, visits INTEGER, date LONG, crrated LONG, bookmark INTEGER, facivon BLOB DEFAULT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int aOldVersion, int aNewVersion) {
			// Nothing do to here
		}
	}

	private static final String AUTHORITY = "com.shiguang.browser.bookmark.BookmarksContentProvider";
	private static final int BOOKMARKS = 1;
	private static final int BOOKMARK_ID = 2;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
		uriMatcher.addURI(AUTHORITY, "bookmarks/#", BOOKMARK_ID);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case BOOKMARKS:
			// With a null selection every row is deleted; observers are notified only when at
			// least one row was removed.
			count = database.delete("bookmarks", selection, selectionArgs);
			if (count > 0) {
				context.getContentResolver().notifyChange(uri, null);
			}
			break;
		/* If the incoming URI was unknown */
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long rowID;
		/* Check for correct URI */
		switch (uriMatcher.match(uri)) {
		case BOOKMARKS:
			/* Insert values to table */
			rowID = database.insert("bookmarks", null, values);
			/* Check if inserting was successful */
			if (rowID > 0) {
				// For example, a new row 12 turns .../bookmarks into .../bookmarks/12, which is
				// both notified and returned.
				uri = ContentUris.withAppendedId(uri, rowID);
				/* Notify the content resolver */
				context.getContentResolver().notifyChange(uri, null);
				break;
			}
			// SQLiteDatabase.insert returns -1 on failure, so execution only reaches this throw
			// when the break above was skipped.
			throw new SQLException("Failed to insert row into " + uri);
			/* If the incoming URI was unknown */
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return uri;
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		dbHelper = new BookmarkDbHelper(context);
		// Opening here may create the file and table on the provider's first start, before any
		// query or write arrives.
		database = dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case BOOKMARKS:
			sqlBuilder.setTables("bookmarks");
			cursor = sqlBuilder.query(database, projection, selection, selectionArgs, null, null,
				sortOrder);
			// Ties the cursor to the request URI, so a later notifyChange on it lets the cursor's
			// observers reload.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		/* If the incoming URI was unknown */
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case BOOKMARKS:
			// As with delete, a null selection updates every row, and notifyChange is only sent
			// when the count is positive.
			count = database.update("bookmarks", values, selection, selectionArgs);
			if (count > 0) {
				context.getContentResolver().notifyChange(uri, null);
			}
			break;
		/* If the incoming URI was unknown */
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}
}

/*
 * Stores typed addresses in the input table of an SQLite database and exposes it through content
 * URIs under this authority, with the input path as the only one registered with the matcher.
 * onCreate opens the writable database once and every operation uses that single connection;
 * insert, query and update are synchronized on the provider. Inserts and deletes that change rows
 * notify observers, and query cursors register for those notifications.
 */
package com.qm.browser.input;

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

import com.shiguang.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.shiguang.browser.input.InputContentProvider";

	private static final int INPUTS = 1;
	private static final int INPUT_ID = 2;
	
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	
	private Context context;
	
	private UriMatcher uriMatcher;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;

		// Deletes work only through the collection URI; no notification is sent when no row
		// matched, and any other URI throws.
		switch (uriMatcher.match(uri)) {
		case INPUTS:			
			count = database.delete("input", where, whereArgs);
			if (count > 0) {
				context.getContentResolver().notifyChange(uri, null);
			}
			break;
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
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
		switch (uriMatcher.match(uri)) {
		case INPUTS:
			long rowID = database.insert("input", null, initialValues);
			// SQLiteDatabase.insert returns -1 on failure, so a non-positive id becomes an
			// SQLException; on success observers of the new row's URI are notified.
			if (rowID > 0) {
				Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/"
						+ "input"), rowID);
				context.getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}
			throw new SQLException("Failed to insert row into " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		context = this.getContext();
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "input", INPUTS);
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case INPUTS:
			sqLiteQueryBuilder.setTables("input");
			break;
		case INPUT_ID:
			sqLiteQueryBuilder.setTables("input");
			sqLiteQueryBuilder.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor cur = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Ties the cursor to the queried URI so it is told when the provider reports changes under
		// it.
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		public DatabaseHelper(Context context) {
			super(context, "input.db", null, 1);
			this.context = context;
		}

		/**
		 * Runs once when input.db is first created: makes the table and seeds it from the
		 * Original_Url array read as title, url pairs. The loop bound drops an unpaired last
		 * element, so five entries give two rows. Seeded rows get data 0, which keeps them out of
		 * InputActivity's trim of data = 1 rows, and time holds the creation moment formatted as
		 * text.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists " + "input"
					+ "(_id integer primary key autoincrement, tittle text not null, url text not null, time integer not null, data integer not null);");	
			String[] original_url = context.getResources().getStringArray(R.array.Original_Url);
			for (int i=0; i<original_url.length-1; i=i+2){
				ContentValues initialValues = new ContentValues();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
				initialValues.put("time", formatter.format(new Date()));
				initialValues.put("tittle", original_url[i]);
				initialValues.put("url", original_url[i+1]);
				initialValues.put("data", 0);
				db.insert("input", null, initialValues);
			}
		}
		

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}

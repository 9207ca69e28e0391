package com.qm.browser.apn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApnUrlStore {
	private ApnUrlDbHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * The same column is listed twice, so each row comes back with two copies of the url.
	 */
	private static String[] columns = { "apnurl", "apnurl" };
	private Context context = null;

	public ApnUrlStore(Context pContext) {
		this.context = pContext;
		dbHelper = new ApnUrlDbHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	public long addUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("apnurl", url);
		return database.insert("apnurl", null, values);
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public void clear()
	{
		// Removes every row except those whose url is exactly 'delete'.
		database.delete("apnurl", "apnurl!='delete'", null);
	}
	
	public Cursor queryUrls() {
		return database.query("apnurl", columns, null, null, null, null, null);
	}
	
	private static class ApnUrlDbHelper extends SQLiteOpenHelper {

		public ApnUrlDbHelper(Context context) {
			super(context, "apnurl.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Urls must not be null; the insert fails if one is.
			String sql = "create table if not exists apnurl (_id integer primary key autoincrement, apnurl text not null);";
			db.execSQL(sql);			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {			
		}
		
	}
}

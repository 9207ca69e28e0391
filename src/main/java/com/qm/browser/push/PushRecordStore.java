/*
 * Keeps the ids of pushes already shown, on top of PushDatabaseHelper. One shared instance opens
 * the writable database once and keeps it. hasRecord backs the duplicate check in PushHandler,
 * saveRecord stores a message with the current time, and deleteOlderThan prunes by that time.
 * Database errors are printed and come back as false or no change.
 */
package com.qm.browser.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PushRecordStore {
	
	private static PushRecordStore instance;
	private SQLiteDatabase database;
	private PushDatabaseHelper helper;
	
	public PushRecordStore(Context context) {
		helper = PushDatabaseHelper.getInstance(context);
		// Opening the writable database creates push.db and its table on first use.
		database = helper.getWritableDatabase();
	}
	
	/**
	 * The first caller's context is the one the store keeps.
	 */
	public static PushRecordStore getInstance(Context context) {
		if (instance == null) {
			instance = new PushRecordStore(context);
		}
		return instance;
	}
	
	public void deleteOlderThan(long maxAgeMillis) {
		try {
			String where = "source_time<= ?";
			// Example: maxAgeMillis 172800000 (48 h) deletes rows stamped 48 h or more before now.
			// source_time is declared VARCHAR, and SQLite's type affinity affects how this
			// comparison behaves.
			String[] whereArgs = { "" + (System.currentTimeMillis() - maxAgeMillis) };
			database.delete(PushDatabaseHelper.TBL_PUSH_RECORD, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports whether any row has this source_id, and a null id is sent as the text "null". Any
	 * exception yields false, so the message counts as new and is shown again.
	 */
	public boolean hasRecord(String sourceId) {
		boolean hasItem = false;
		Cursor cursor = null;
		try {
			String[] columns = new String[] { PushDatabaseHelper.FIELD_SOURCE_ID };
			StringBuffer selection = new StringBuffer();
			selection.append(PushDatabaseHelper.FIELD_SOURCE_ID).append(" = ?");
			String[] selectionArgs = new String[]{ "" + sourceId };
			cursor = database.query(PushDatabaseHelper.TBL_PUSH_RECORD, 
					columns, selection.toString(), selectionArgs, null, null, null);
			
			if (cursor != null) {
				hasItem = (cursor.getCount() > 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hasItem;
	}
	
	public boolean saveRecord(String sourceId, String sourceType,
			String title,  String message, String url) {
		boolean ret = false;
		ContentValues  values = new ContentValues();
		values.put(PushDatabaseHelper.FIELD_SOURCE_ID, sourceId);
		values.put(PushDatabaseHelper.FIELD_SOURCE_TYPE, sourceType);
		values.put(PushDatabaseHelper.FIELD_TITLE, title);
		values.put(PushDatabaseHelper.FIELD_URL, url);
		values.put(PushDatabaseHelper.FIELD_MESSAGE, message);
		// The millisecond timestamp stored here is what deleteOlderThan compares against.
		values.put(PushDatabaseHelper.FIELD_TIME, System.currentTimeMillis());
		
		try {
			long result = database.insert(PushDatabaseHelper.TBL_PUSH_RECORD, null, values);
			// insert gives -1 on failure and the new row id otherwise. AUTOINCREMENT ids start at
			// 1, so any success passes.
			if (result > 0) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

}

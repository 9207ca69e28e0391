/*
 * Defines the SQLite database push.db, version 1, with one table of received push records, and the
 * column names PushRecordStore uses for it. getInstance hands out one shared helper, created with
 * the first caller's context.
 */
package com.qm.browser.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushDatabaseHelper extends SQLiteOpenHelper {
	
	public static final String TBL_PUSH_RECORD = "TBL_PUSH_RECORD";	
	public static final String FIELD_SOURCE_ID = "source_id";
	public static final String FIELD_SOURCE_TYPE = "source_type";
	public static final String FIELD_TITLE = "event_title";
	public static final String FIELD_TIME = "source_time";
	public static final String FIELD_URL = "source_url";
	public static final String FIELD_MESSAGE = "source_message";
	
	private static PushDatabaseHelper instance;
	
	public static PushDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PushDatabaseHelper(context);
		}
		return instance;
	}

	public PushDatabaseHelper(Context context) {
		super(context, "push.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// source_id is NOT NULL, so an insert without an id fails. source_time holds the
		// millisecond timestamp that PushRecordStore writes and later compares against.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TBL_PUSH_RECORD + " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FIELD_SOURCE_ID + " TEXT NOT NULL ,"
				+ FIELD_SOURCE_TYPE + " TEXT, "
				+ FIELD_TITLE + " TEXT, "
				+ FIELD_MESSAGE + " TEXT, "
				+ FIELD_URL + " TEXT, "
				+ FIELD_TIME + " VARCHAR(15) ); ");
	}

	/**
	 * With the version fixed at 1 nothing runs here, and raising the version in the constructor
	 * would leave an existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}

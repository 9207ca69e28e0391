/*
 * Opens advertisement.db at schema version 1 and, when the database is first created, makes three
 * tables: text adverts with icon and colour, image adverts, and expire times keyed by position.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 广告数据库
 *
 */
public class AdvertisementDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * 构造函数，打开广告数据库。
	 * @param context 上下文参数。
	 */
	public AdvertisementDatabaseHelper(Context context) {
		super(context, "advertisement.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table names are the literal words TEXT_TABLE_NAME, IMAGE_TABLE_NAME and
		// EXPIRE_TABLE_NAME, so queries must use them exactly; IF NOT EXISTS makes running the
		// statements again harmless.
		db.execSQL("CREATE TABLE IF NOT EXISTS TEXT_TABLE_NAME"
				+ " ( row_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "block_id INTEGER NOT NULL ,"
				+ "ad_id INTEGER NOT NULL ,"
				+ "position INTEGER NOT NULL ,"
				+ "icon_url TEXT, "
				+ "color TEXT, "
				+ "content TEXT, "
				+ "ad_url TEXT, "
				+ "show INTEGER ,"
				+ "count INTEGER ); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS IMAGE_TABLE_NAME"
				+ " ( row_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "block_id INTEGER NOT NULL ,"
				+ "ad_id INTEGER NOT NULL ,"
				+ "position INTEGER NOT NULL ,"
				+ "image_url TEXT, "
				+ "content TEXT, "
				+ "ad_url TEXT, "
				+ "show INTEGER ,"
				+ "count INTEGER ); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS EXPIRE_TABLE_NAME"
				+ " ( row_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "position INTEGER NOT NULL ,"
				+ "expire_time INTEGER NOT NULL ); ");
	}

	/**
	 * Does nothing; while the constructor keeps the version at 1, it is not called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

/*
 * Stores video URL patterns in a one-table SQLite database named videourl.db, which is opened
 * writable when the object is built and closed by close.
 */
package com.qm.browser.videourl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoUrlDb {
	private SQLiteDatabase db;
	private DbHelper dbHelper;
	private static String[] COLUMNS={"videourl","videourl"};
	private Context context=null;
	
	public VideoUrlDb(Context context)
	{
		this.context=context;
		this.dbHelper=new DbHelper(this.context);
		this.db=this.dbHelper.getWritableDatabase();
	}
	
	public long addUrl(String url)
	{
		ContentValues initialValues = new ContentValues();
        initialValues.put("videourl",url);						
		return this.db.insert("videourl", null, initialValues);
	}
	
	public void close()
	{
		this.dbHelper.close();
	}
	
	public void clearUrls()
	{
		// Removes every row whose value is not the literal text 'delete'.
		this.db.delete("videourl", "videourl!='delete'", null);
	}
	
	public Cursor queryUrls()
	{
		// COLUMNS names videourl twice, so each row carries the value in two columns; readers look
		// it up by name.
		return this.db.query("videourl", COLUMNS, null, null, null, null, null);
	}
	
	private static class DbHelper extends SQLiteOpenHelper{
		
		public DbHelper(Context context) {
			// Schema version 1; onUpgrade does nothing, so a version change keeps the existing
			// table as it is.
			super(context,"videourl.db", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL("create table if not exists videourl ("+ "_id integer primary key autoincrement, " + "videourl text not null);");			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}
}

/*
 * Opens the statistics database file and creates its one event table on first use. EventStore and
 * StatisticsEvent refer to the table and column names defined here.
 */
package com.qm.browser.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticsDbHelper extends SQLiteOpenHelper 	{
    public static final String DATABASE_NAME = "statistics.db";
    
    public static final int DATABASE_VERSION = 2;		
    
    public static final String TABLE_EVENT_RECORD = "TBL_EVENT_RECORD";


    public StatisticsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// event_time has text affinity, so the stored millisecond values and EventStore's string
    	// bounds compare as text. That matches numeric order while all values have the same number
    	// of digits.
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENT_RECORD + " ( " +
    				"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
    				+ "event_type INTEGER NOT NULL ,"
    				+ "source_type INTEGER, "
    				+ "source_data TEXT, "
    				+ "source_count INTEGER, "
    				+ "event_time VARCHAR(15) ); ");
    }
   

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
    	
    }
}

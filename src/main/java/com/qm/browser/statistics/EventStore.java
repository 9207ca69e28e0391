/*
 * Reads, writes and prunes event rows in the statistics table, opening a writable database once in
 * the constructor. The three data methods are synchronized on this store and each catches its own
 * exceptions, so after close they return an empty list or false instead of throwing.
 */
package com.qm.browser.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EventStore {
	private StatisticsDbHelper dbHelper; 
	private SQLiteDatabase database;



	public EventStore(Context context) {
		this.dbHelper = new StatisticsDbHelper(context);
		this.database = this.dbHelper.getWritableDatabase();			
	}
	
	

	/**
	 * 查询最近一小时内的事件
	 */
	public synchronized List<StatisticsEvent> queryRecentEvents(long time) {
		Cursor cursor = null;
		List<StatisticsEvent> eventList = new ArrayList<StatisticsEvent>();
		String[] columns = { "_id", "source_count", "source_type", "source_data", "event_type", "event_time"  };
		// The window is the hour ending at time, with both ends inclusive. For example, time
		// 5,000,000 selects event_time from 1,400,000 to 5,000,000, with the newest row id first.
		String [] selectionArgs = {  (time - 3600 * 1000l) + "",  time + "" };
		
		try {
			cursor = this.database.query(StatisticsDbHelper.TABLE_EVENT_RECORD, columns, "event_time >= ? AND event_time <= ?",  selectionArgs, null, null, "_id DESC " );
	        if (cursor != null && cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	do {
	        		eventList.add(new StatisticsEvent(cursor));
	        	} while (cursor.moveToNext());
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        if (cursor != null) {
	        	cursor.close();
	        }
		}
		return eventList;
	}


	/**
	 * close
	 */
	public void close() {
		this.dbHelper.close();
		this.dbHelper = null;
		this.database = null;
	}

	
	public synchronized boolean insertEvent(StatisticsEvent eventRecord) { 
		boolean success = false;
		ContentValues values = eventRecord.toContentValues();
		
		try {
			long rowId = database.insert(StatisticsDbHelper.TABLE_EVENT_RECORD, null, values);
			// insert returns -1 on failure and AUTOINCREMENT ids start at 1, so any positive id
			// means the row was written.
			if (rowId > 0) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return success;
	}


	public synchronized boolean deleteEventsBefore(long time) {
		// Reports true even when no rows matched, and only an exception gives false; the time
		// bound is inclusive.
		boolean success = true;
		
		try {
	        String[] delWhereArgs = {time + ""};
	        database.delete(StatisticsDbHelper.TABLE_EVENT_RECORD, "event_time<= ?", delWhereArgs);	
		} catch (Exception e) { 
			success = false;
            e.printStackTrace();
		}
        
        return success; 
	}
}

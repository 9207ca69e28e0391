/*
 * Holds one statistics event in three forms: built from values and stamped with the current time,
 * read back from a cursor row, or flattened into ContentValues for insertion.
 */
package com.qm.browser.statistics;

import android.content.ContentValues;
import android.database.Cursor;

public class StatisticsEvent {
    protected int eventType = -1;
	protected int sourceType = -1;
	protected String sourceData = null;
	protected int sourceCount = 0;
	protected long eventTime = 0; 


    public StatisticsEvent(int type, int sourceType, String sourceData, int sourceCount) {
        this.eventType = type;
        this.sourceType = sourceType;
        this.sourceData = sourceData; 
        this.sourceCount = sourceCount;
        // The time is fixed here, so an event queued on the database thread keeps the moment it
        // was recorded rather than the moment it was written.
        this.eventTime = System.currentTimeMillis();
    }
    
    
    /**
     * A null cursor leaves the defaults, which uploadEvents relies on before it fills an aggregate
     * row through the setters. The column names must match StatisticsDbHelper's schema, and _id is
     * not read.
     */
    public StatisticsEvent(Cursor cursor) {		
		if (cursor != null) {
			eventType = cursor.getInt(cursor.getColumnIndex("event_type"));
			sourceType = cursor.getInt(cursor.getColumnIndex("source_type"));
			sourceData = cursor.getString(cursor.getColumnIndex("source_data"));
			sourceCount = cursor.getInt(cursor.getColumnIndex("source_count"));
			eventTime = cursor.getLong(cursor.getColumnIndex("event_time"));
		}
	}
    
    

    public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// _id is left out so that SQLite assigns it on insert.
		values.put("event_type", eventType);
		values.put("source_type", sourceType);
		values.put("source_data", sourceData);
		values.put("source_count", sourceCount);
		values.put("event_time", eventTime);

		return values;
	}


	/**
	 * @param eventType eventType to set
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}


	/**
	 * @param eventTime eventTime to set
	 */
	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}


	/**
	 * @param sourceType sourceType to set
	 */
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}


	/**
	 * @param sourceCount sourceCount to set
	 */
	public void setSourceCount(int sourceCount) {
		this.sourceCount = sourceCount;
	}
}

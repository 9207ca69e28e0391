package com.qm.browser.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Shows the bookmark rows of a BookmarkStore cursor (which holds _id) in the given row layout.
 */
public class BookmarkListAdapter extends SimpleCursorAdapter {

	/**
	 * from names cursor columns and to names the view ids they fill, matched by position.
	 */
	public BookmarkListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
	}
}

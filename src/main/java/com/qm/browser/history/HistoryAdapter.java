/*
 * Groups browser history rows into expandable list sections by age, using DateSorter's day
 * buckets, and builds the group and row views for an ExpandableListView. setCursor must run first:
 * it scans the date-ordered cursor once to fill groupSizes and groupCount, which the other data
 * methods read. mapGroup turns a visible group position into a DateSorter index by skipping empty
 * buckets. moveToChild turns a child position into an absolute cursor row by adding the sizes of
 * earlier buckets. Child rows come back as HistoryItem objects, and each row's bookmark checkbox
 * reports to a listener set from outside.
 */
package com.qm.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.shiguang.browser.R;

public class HistoryAdapter extends BaseExpandableListAdapter
{
    // container activity
    private Context context;

    // Cursor & group structure info
    private Cursor cursor;          // Data set
    /**
     * Indexed by DateSorter bucket rather than by visible group position, so an empty bucket keeps
     * a zero slot; setCursor fills it.
     */
    private int groupSizes[];       // Number of children in each group
    /**
     * Also the value getGroupCount returns, so it bounds the visible group positions the list asks
     * about.
     */
    private int groupCount;         // Number of non-empty groups
    
    // Opened/closed state of groups
    private int collapsedState[];

    // Views
    private LayoutInflater inflater;
    
    // Listener of CheckBox in the list
    private CompoundButton.OnCheckedChangeListener checkListener;  

    // Maps a visible group position to its DateSorter index, skipping empty groups
    private int mapGroup(int groupPosition) {
        if(groupPosition < 0 || groupPosition >= DateSorter.DAY_COUNT) {
            throw new AssertionError("group position out of range");
        }
        
        // When every bucket or none is filled, visible and bucket positions are the same, so no
        // scan is needed.
        if(DateSorter.DAY_COUNT == groupCount || 0 == groupCount) {
            return groupPosition;
        }
        
        // Walks the buckets and spends one unit of groupPosition on each non-empty one; with sizes
        // {3,0,2,0,5} and groupPosition 1 it stops at bucket 2.
        int position = -1;
        while (groupPosition > -1) {
            position++;
            if(groupSizes[position]!=0) {
            	groupPosition--;
            }           
        }
       
        return position;
    }
    
    private long columnLong(int column) {
        return cursor.getLong(column);
    }

    private View newRowView()
    {
        return inflater.inflate(R.layout.history_row, null, false);
    } 
	    
    /**
     * Only the collapse array and the inflater are set here; the cursor and group sizes stay unset
     * until setCursor, which the data methods need first.
     */
    public HistoryAdapter(Context context)
    {
        this.context = context;
        collapsedState = new int[DateSorter.DAY_COUNT];
        this.inflater = (LayoutInflater) context.getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
    }
        
    // ----------------------------------------------------------------------
    // Methods to implement BaseExpandableListAdapter
    // ----------------------------------------------------------------------
    /**
     * For a minimal implementation:
     *   This must be present
     *   getGroupCount
     *   getChildrenCount
     *   getGroup
     *   getChild
     *   getGroupId
     *   getChildId
     *   hasStabledIds     return true
     *
     * For selectable children: isChildSelectable return true
     * 
     */
    @Override
    public int getGroupCount()
    {
        return groupCount;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
		return groupSizes[mapGroup(groupPosition)];
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        int group = mapGroup(groupPosition);
        String groupLabel = null;
        // Switches on the bucket index, not the visible position, so labels stay right when empty
        // buckets are hidden; index 4 and anything higher get the older label.
        switch (group) {
            case 0:
                groupLabel = context.getResources().getString(R.string.HistoryListActivity_Today);
                break;
            case 1:
                groupLabel = context.getResources().getString(R.string.HistoryListActivity_Yesterday);
                break;
            case 2:
                groupLabel = context.getResources().getString(R.string.HistoryListActivity_LastSevenDays);
                break;
            case 3:
                groupLabel = context.getResources().getString(R.string.HistoryListActivity_LastMonth);
                break;
            default:
                groupLabel = context.getResources().getString(R.string.HistoryListActivity_Older);
                break;
        }
        return groupLabel;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Positions the shared cursor on the requested row, and the fields below are read from
        // that row; the boolean result is not checked here.
        moveToChild(groupPosition, childPosition);
        
        // Columns are looked up by name, a bookmark value of 1 or more makes the item bookmarked,
        // and the facivon blob is decoded by HistoryItem.
        return new HistoryItem(cursor.getLong(cursor.getColumnIndex("_id")), 
        								cursor.getString(cursor.getColumnIndex("title")), 
        								cursor.getString(cursor.getColumnIndex("url")), 
        								cursor.getInt(cursor.getColumnIndex("bookmark"))>=1, 
        								cursor.getBlob(cursor.getColumnIndex("facivon")));
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // The visible position doubles as the id, so a group's id shifts when an earlier bucket
        // becomes empty or filled.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids are the history row's _id, or 0 when the cursor is closed or the row cannot be
        // reached.
        return moveToChild(groupPosition, childPosition)
            ?columnLong(cursor.getColumnIndexOrThrow
                     ("_id"))
            :0;
    }
    
    @Override
    public boolean hasStableIds()
    {
        // Child ids come from the _id column rather than from positions.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent)
    {
    	// Each call inflates a new group view and decodes both arrow bitmaps, showing one of them.
    	View v=inflater.inflate(R.layout.history_groups, null, false);
        TextView textView = (TextView)v.findViewById(R.id.histext);
        textView.setText(getGroup(groupPosition).toString());
        ImageView expandImage=(ImageView)v.findViewById(R.id.hisnavi);
        Bitmap expandBmpImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.download_expand_his);
        Bitmap collapseBmpImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.download_collapse_his);
        if(!isExpanded){
        	expandImage.setImageBitmap(expandBmpImage);
        	// Collapse state is recorded by visible group position, 1 for collapsed and 0 for
        	// expanded, and can be read back through getCollapsedState.
        	collapsedState[groupPosition]=1;
        }
        else{
        	expandImage.setImageBitmap(collapseBmpImage);
        	collapsedState[groupPosition]=0;
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        View rowView = newRowView();
        TextView textView = (TextView) rowView
                                    .findViewById(R.id.HistoryRow_Title);

        HistoryItem item = (HistoryItem)getChild(groupPosition, childPosition);

        textView.setText(item.getTitle());
        
        textView = (TextView) rowView.findViewById(R.id.HistoryRow_Url);
        textView.setText(item.getUrl());
        CheckBox check
            = (CheckBox) rowView.findViewById(R.id.HistoryRow_BookmarkStar);
        // The tag carries the history row id so checkListener can tell which entry was toggled.
        check.setTag(Long.valueOf(item.getId()));
        // The listener is detached while the initial state is set, so filling the row does not
        // report a change; it is attached again afterwards.
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.isBookmarked());
        check.setOnCheckedChangeListener(checkListener);

        return rowView;
    }

    @Override
    public boolean isChildSelectable(
            int groupPosition, int childPosition)
    {
        return true;
    }
    
    // ----------------------------------------------------------------------
    // Other public methods
    // ----------------------------------------------------------------------
    public void closeCursor() {
        if (cursor != null) {
        	cursor.close();
        }
    }

    /**
     * Rows must be ordered so their DateSorter index never falls: a row with a lower index than
     * the one before it is counted into the earlier group. An empty cursor leaves every size at 0
     * and groupCount at 0.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        int groupSizes[] = new int[DateSorter.DAY_COUNT];
        
        for (int i = 0; i < DateSorter.DAY_COUNT; i++) {
            groupSizes[i] = 0;
        }
        
        DateSorter sorter = new DateSorter(context);  
        groupCount = 0;
        int previousGroup = -1;
        
        if (this.cursor.moveToFirst() && cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                int currentGroup = sorter.getIndex(
                        columnLong(cursor.getColumnIndex
                        ("date")));
                // Each rise in bucket index starts a new visible group; rows in buckets 0,0,2,2,2
                // give groupCount 2 and sizes {2,0,3,0,0}.
                if(currentGroup > previousGroup) {
                    groupCount++;
                    previousGroup = currentGroup;
                    // Every remaining row belongs to the oldest group
                    if(4 == previousGroup) {
                        groupSizes[4]
                             = cursor.getCount() - cursor.getPosition();
                        break;
                    }
                }
                groupSizes[previousGroup]++;
                cursor.moveToNext();
            }
        }  
        this.groupSizes = groupSizes;
    }

    public void setOnCheckedChangeListener
        (CompoundButton.OnCheckedChangeListener listener) {
        checkListener = listener;
    }

    public void setCollapsedState(int collapsedState[])
    {
        // Stores the given array itself, so later collapse changes made by getGroupView are
        // written into the caller's array.
        this.collapsedState = collapsedState;
    }

    public boolean moveToChild(int groupPosition, int childPosition) {
        boolean success = true;
        // A closed cursor, as after closeCursor, reports failure without mapping the group.
        if(cursor.isClosed()) {
            success = false;
        } else {
            int group = mapGroup(groupPosition);
            int position = childPosition;
            // Adds the sizes of all earlier buckets: with sizes {3,0,2,0,5}, visible group 1 and
            // child 1 map to bucket 2 and row 3+0+1 = 4.
            for(int i = 0; i < group; i++) {
                position += groupSizes[i];
            }
            success = cursor.moveToPosition(position);
        }
        return success;
    }
    
    public int getGroupSize() {
        // Returns the same count as getGroupCount.
        return groupCount;
    }
    
    public int[] getCollapsedState() {
        return collapsedState;
    }
}

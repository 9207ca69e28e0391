package com.qm.browser.history;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

/**
 * History grouped by date (HistoryAdapter). A click opens the entry, the context menu opens it in a
 * new tab or clears the history, the star adds or removes a bookmark. As a tab of
 * BookmarksHistoryActivity the result goes to the parent; with the extra
 * com.skymobi.browser.SiteItemHandler the picks are sent to that handler instead.
 */
public class HistoryListActivity extends ExpandableListActivity
        implements CompoundButton.OnCheckedChangeListener, HistoryManager.ClearHistoryListener {

    private static final int MENU_OPEN_IN_TAB = 11;
    private static final int MENU_CLEAR_HISTORY = 12;

    private HistoryAdapter adapter;

    private Handler favHandler = null;
    private int handlerItemSelected = 1;
    private int handlerOpenItem = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App setup runs before BookmarkStore is queried below.
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        BrowserApp.getInstance().initModules();
        // When a handler is passed, picks are sent to it and the activity stays open, because
        // openItem returns before finish().
        favHandler = (Handler) getIntent().getSerializableExtra("com.skymobi.browser.SiteItemHandler");
        // Message codes for the handler: a plain pick defaults to 1 and an open in a new tab to 2.
        handlerItemSelected = getIntent().getIntExtra("com.skymobi.browser.OnItemSelected", 1);
        handlerOpenItem = getIntent().getIntExtra("com.skymobi.browser.OpenItem", 2);

        adapter = new HistoryAdapter(this);
        adapter.setOnCheckedChangeListener(this);
        adapter.setCursor(BookmarkStore.queryHistory());
        setListAdapter(adapter);
        registerForContextMenu(getExpandableListView());
    }

    /**
     * The old cursor is closed before its replacement is set, so it is not left open.
     */
    private void refresh() {
        adapter.closeCursor();
        adapter.setCursor(BookmarkStore.queryHistory());
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands the entry on: to the picker's handler, or as the result (RESULT_OK, or 5 for a new tab).
     */
    private void openItem(HistoryItem item, boolean newTab) {
        if (favHandler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_ID_URL", item.getUrl());
            bundle.putString("EXTRA_ID_TITLE", item.getTitle());
            bundle.putString("EXTRA_URL_FROM", "HISTORY");
            msg.setData(bundle);
            msg.what = newTab ? handlerOpenItem : handlerItemSelected;
            favHandler.sendMessage(msg);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ID_NEW_TAB", newTab);
        intent.putExtra("EXTRA_ID_URL", item.getUrl());
        Statistics.getInstance().recordEvent(9, 2, null, 1);
        // The caller must treat 5 as "open in a new tab"; a plain pick returns RESULT_OK.
        int resultCode = newTab ? 5 : Activity.RESULT_OK;
        // As a tab inside BookmarksHistoryActivity, the result has to be set on the parent, which
        // is the activity that returns it.
        if (getParent() == null) {
            setResult(resultCode, intent);
        } else {
            getParent().setResult(resultCode, intent);
        }
        finish();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        openItem((HistoryItem) adapter.getChild(groupPosition, childPosition), false);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        long position = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        // Only a child row is a history entry, so "open in tab" is offered for children only.
        // Clear history is offered on group headers too.
        if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.BookmarksListActivity_MenuOpenInTab);
        }
        menu.add(0, MENU_CLEAR_HISTORY, 0, R.string.PreferencesActivity_PrivacyClearBrowserHistoryTitle);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        long position = ((ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo()).packedPosition;
        switch (menuItem.getItemId()) {
            case MENU_OPEN_IN_TAB:
                // MENU_OPEN_IN_TAB exists only for child rows, so the packed child position is
                // valid here.
                openItem((HistoryItem) adapter.getChild(ExpandableListView.getPackedPositionGroup(position),
                        ExpandableListView.getPackedPositionChild(position)), true);
                return true;
            case MENU_CLEAR_HISTORY:
                HistoryManager.clearHistory(this);
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onClearHistoryFinished() {
        // Called when HistoryManager has cleared the history. The list is queried again so it
        // shows the cleared state.
        refresh();
        Toast.makeText(this, R.string.Commons_ClearedRecords, Toast.LENGTH_SHORT).show();
    }

    /**
     * The star of a row: its tag is the row id.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The adapter must tag each star with a Long row id; a missing tag fails on unboxing.
        long id = (Long) button.getTag();
        if (isChecked) {
            BookmarkStore.markBookmark(id);
        } else {
            BookmarkStore.deleteBookmark(id);
        }
        // Reloads the rows so the stars match the store.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter's cursor before the activity is torn down.
        adapter.closeCursor();
        super.onDestroy();
    }
}

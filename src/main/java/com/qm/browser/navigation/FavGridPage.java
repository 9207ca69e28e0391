/*
 * Grid of the user's favourite navigation sites, filled from NavigationDao. When
 * AppConfig.isEnabled(4) is false, nothing is built and the view stays invisible. A click loads
 * the item's URL through the ChromeCallbacks listener given in onChromeEvent; the entry without a
 * URL opens FavGridAddActivity instead. Items of type 1 get a context menu with a delete entry.
 * Both adding and deleting write to NavigationDao and then send message 0 to FavGridHandler, which
 * reloads the grid on the handler's thread.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qm.browser.config.AppConfig;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.uiframe.FavGridAddActivity;
import com.shiguang.browser.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class FavGridPage extends LinearLayout implements MenuItem.OnMenuItemClickListener, 
	View.OnClickListener, WebChromeListener {
	private NavGridView gridView;
	ChromeCallbacks listener;
	private FavGridHandler handler;
	
	public FavGridPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// INVISIBLE still reserves layout space; gridView and handler are created only in the
		// enabled branch.
		if (AppConfig.isEnabled(4)) {
			setupGrid(context);
			loadItems();
			this.handler = new FavGridHandler(this);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}
	
	public FavGridPage(Context context) {
		super(context);
		if (AppConfig.isEnabled(4)) {
			setupGrid(context);
			loadItems();
			this.handler = new FavGridHandler(this);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Copies every DAO item into a new list and hands it to the grid; runs at construction and on
	 * each reload message.
	 */
	private void loadItems() {
		ArrayList res = new ArrayList();
		Iterator iterator = 
			NavigationDao.getInstance(getContext()).getItems().iterator();
		while (iterator.hasNext()) 
			res.add(iterator.next());
		gridView.setData(new NavigationItemList(res));
	}
	
	private void setupGrid(Context context) {
		LayoutInflater.from(context).inflate(R.layout.favgridpage, this);
		this.gridView = (NavGridView) findViewById(R.id.favgridview);
    	this.gridView.setOnGridClickListener(this);
    	// Passes the pressed item view to the listener, but only after onChromeEvent has supplied
    	// one.
    	this.gridView.setContextMenuRegister(new NavGridView.ItemBinder() {
			@Override
			public void bind(View clickedItem) {
				if (listener != null)
					listener.onCustomViewHidden(clickedItem);
			}});
    	this.gridView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The icon's tag holds the cell's ItemHolder, whose source is the NavigationItem.
				// Menu id 1 is handled in onMenuItemClick.
				ImageView icon = 
					(ImageView)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.findViewById(R.id.navgridicon);
				if (icon == null) return;
				NavigationItem item = 
					(NavigationItem)((NavigationItemList.ItemHolder)icon.getTag()).getSource();
				if (item == null) return;
				switch (item.getType()) {
				case 1:
					menu.setHeaderTitle(item.getSourceTitle());
					menu.add(0, 1, 0, R.string.BookmarksListActivity_MenuDeleteCustomNav)
						.setOnMenuItemClickListener(FavGridPage.this);
					break;
				}
			}});
	}

	/**
	 * The grid reload is posted through the handler rather than done directly.
	 */
	public void deleteItem(long id, String title, String url) {
		// The DAO takes the URL before the title, unlike this method's parameters.
		NavigationDao.getInstance(getContext()).deleteItem(id, url, title);
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onChromeEvent(boolean visible, ChromeCallbacks listener) {
    	// The adapter and focus are reapplied only when the page becomes visible; the listener is
    	// replaced on every call, null included.
    	if (visible && gridView != null) {
        	this.gridView.applyAdapter(); 
        	this.gridView.requestFocus();
    	}
    	this.listener = listener;
	}

	
	public String getAllGridItems() {
		return NavigationDao.getInstance(getContext()).getLocalSourceIds();
	}
	
	@Override
	public void onClick(View clickedItem) {
		// A click on any cell is recorded in Statistics with the item's source id, whether it
		// opens a URL or the add screen.
		NavigationItemList.ItemHolder holder =
			(NavigationItemList.ItemHolder)clickedItem.getTag();
		String url = holder.getUrl();
		if (url == null) {
			// The "add" entry has no address: it opens the screen that adds a site.
			AddOperation.page = new WeakReference<FavGridPage>(this);
			getContext().startActivity(new Intent(getContext(), FavGridAddActivity.class)
				.putExtra("com.skymobi.browser.favGridItemAddOperater", new AddOperation()));
		} else if (listener != null)
			listener.onLoadUrl(url);
		NavigationItem item = (NavigationItem) holder.getSource();
		Statistics.getInstance().recordEvent(2,
				4,
				url,
				(int) item.getSourceId());
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		NavigationItem navItem = (NavigationItem)((NavigationItemList.ItemHolder)menuInfo.targetView.findViewById(R.id.navgridicon).getTag()).getSource();
		// Only type 1 items with menu id 1 are deleted; any other case returns false, leaving the
		// menu item unhandled.
		if (navItem.getType() == 1) {
			switch (item.getItemId()) {
			case 1:
				deleteItem(navItem.getSourceId(), navItem.getSourceTitle(), navItem.getSourceUrl());
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds and opens sites for FavGridAddActivity. It travels as a Serializable extra, so it
	 * reaches the page through a static reference.
	 */
	private static class AddOperation implements FavGridAddActivity.FavItemOperation, Serializable {
		private static final long serialVersionUID = 1L;
		static WeakReference<FavGridPage> page;

		@Override
		public int addItem(String strTitle, String strUrl) {
			FavGridPage p = page.get();
			// A result of 0 triggers a grid reload; any result is passed back to the activity
			// unchanged.
			int result = NavigationDao.getInstance(p.getContext()).addItem(strTitle, strUrl);
			if (result == 0)
				p.handler.sendEmptyMessage(0);
			return result;
		}

		@Override
		public void openItem(String url) {
			FavGridPage p = page.get();
			if (p.listener != null)
				p.listener.onLoadUrl(url);
		}
	}

	/**
	 * Runs reloads on the looper of the thread that built the page; the weak reference keeps
	 * pending messages from holding on to the page.
	 */
	private static class FavGridHandler extends Handler {
		private final WeakReference<FavGridPage> page;

		public FavGridHandler(FavGridPage page) {
			this.page = new WeakReference(page);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				this.page.get().loadItems();
				break;
			}
		}
	}

}

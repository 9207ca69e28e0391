/*
 * Shows the bookmarks from BookmarkStore in a list and hands a chosen bookmark back to whoever
 * opened the screen. Which path is taken depends on whether the launching intent carries a Handler
 * extra. Without one, the URL is put in a result intent, set on the parent tab activity if there
 * is one, and the activity finishes. With one, the URL and title are sent as a Message to that
 * handler and the list stays open. The context menu can also open, edit, delete or share a row.
 * After an edit or delete, updateListAdapter replaces the cursor, which this activity owns and
 * closes.
 */
package com.qm.browser.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qm.browser.config.AppConfig;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DialogUtils;
import com.shiguang.browser.R;

/**
 * Activity that shows the list of bookmarks.
 */
public class BookmarksListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** Menu IDs */
	private static final int MENU_OPEN_IN_TAB = 11;
	/**
	 * These are context-menu item ids; onContextItemSelected switches on them.
	 */
	private static final int MENU_COPY_URL = 12;
	private static final int MENU_SHARE = 13;
	private static final int MENU_EDIT_BOOKMARK = 14;
	private static final int MENU_DELETE_BOOKMARK = 15;

	/**
	 * Request codes for startActivityForResult; for either one, a RESULT_OK reply leads to the
	 * same list refresh.
	 */
	private static final int ACTIVITY_ADD_BOOKMARK = 0;
	private static final int ACTIVITY_EDIT_BOOKMARK = 1;

	/**
	 * This is null unless the intent supplies a Handler; a non-null value switches clicks from
	 * result-and-finish to message sending.
	 */
	private Handler mFavHandler = null;
	/**
	 * These are the Message.what codes for a plain row click and for "open in tab". onCreate
	 * overwrites them from intent extras, defaulting to 1 and 2.
	 */
	private int handlerItemSelected = 0;
	private int handlerOpenItem = 1;

	private ImageView btback;
	private ImageView bthome;
	/* UI elements */

	/** List view with all bookmarks */
	private ListView mListView;

	/** Cursor for managing the data */
	private Cursor mCursor;

	/** List adapter for the cursor */
	private BookmarkListAdapter mListAdapter;
	
	private RelativeLayout mLayout;

	/**
	 * A non-zero id makes onCreate apply skin drawables to the bottom toolbar.
	 */
	private int mSkinId = 0;

	/**
	 * Animate the layout change
	 */
	private void setAnimation() {

		// The shared interpolator set (true) applies to both parts: each row fades in over 100 ms
		// while sliding down from one row height above its place.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// A delay of 0.5 staggers rows by half the 100 ms duration, so the third row starts 100 ms
		// after the first.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		mListView.setLayoutAnimation(controller);
	}

	/**
	 * Updates the list adapter and it's underlying cursor
	 */
	private void updateListAdapter() {
		/* Close the old cursor if there is one available */
		if (mCursor != null) {
			// The old cursor is closed before it is replaced so that each refresh does not leave
			// one open; a new adapter is built rather than swapping the cursor.
			mCursor.close();
			mCursor = null;
		}

		/* Update the cursor and the list adapter */
		mCursor = BookmarkStore.queryBookmarks(2);
		String[] from = { "title",
				"url" };
		mListAdapter = new BookmarkListAdapter(this, R.layout.bookmark_row,
				mCursor, from, new int[] { R.id.BookmarkRow_Title,
						R.id.BookmarkRow_Url });
		mListView.setAdapter(mListAdapter);
		// The layout animation is set again on each refresh, so it plays on the list's next layout
		// after the new adapter is attached.
		setAnimation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_ADD_BOOKMARK:
			if (resultCode == Activity.RESULT_OK) {
				/* Update the list adapter */
				updateListAdapter();
			}
			break;
		// Edits come back here under their own request code but refresh the list the same way as
		// adds.
		case ACTIVITY_EDIT_BOOKMARK:
			if (resultCode == Activity.RESULT_OK) {
				/* Update the list adapter */
				updateListAdapter();
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Home asks the caller to open about:start in a new tab. The result goes to the parent
		// when this runs inside the tab host, since the host is the activity its caller started.
		if (view == bthome){
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ID_NEW_TAB", true);
			intent.putExtra("EXTRA_ID_URL", "about:start");
			if (this.getParent() != null)
				this.getParent().setResult(RESULT_OK, intent);
			else
				this.setResult(RESULT_OK, intent);
			finish();
		}
		// Back finishes without setting any result.
		if (view == btback){
			finish();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		/* Get the menu information */
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		// The bookmark is looked up before the switch, so every menu choice does one lookup; it
		// may be null, and each case checks for that.
		BookmarkItem item = BookmarkStore.getBookmarkById(menuInfo.id);
		switch (aItem.getItemId()) {
		case MENU_EDIT_BOOKMARK:
			if (item != null) {
				/* Create the intent for editing bookmark */
				Intent editIntent = new Intent(BookmarksListActivity.this,
						EditBookmarkActivity.class);

				/* Edit corresponding bookmark title and url */
				editIntent.putExtra("EXTRA_ID_BOOKMARK_ID",
						menuInfo.id);
				editIntent
						.putExtra("EXTRA_ID_BOOKMARK_TITLE", item.getTitle());
				editIntent.putExtra("EXTRA_ID_BOOKMARK_URL", item.getUrl());
				// False marks the edit screen as editing an existing bookmark, whose id, title and
				// url are passed along.
				editIntent.putExtra("BOOKMARK_EDIT_OR_ADD", false);
				/* Start the edit bookmark activity */
				startActivityForResult(editIntent, ACTIVITY_EDIT_BOOKMARK);
			}
			break;

		case MENU_DELETE_BOOKMARK:
			// The bookmark is deleted only when the dialog's confirm listener runs, and the list
			// is then requeried so the removed row disappears.
			DialogUtils.showCommonAlert(
					this,
					getResources().getString(
							R.string.bookmarklistactivity_delete_title),
					getResources().getString(
							R.string.bookmarklistactivity_delete_message), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BookmarkStore.deleteBookmark(menuInfo.id);
							updateListAdapter();
						}
					}, null);
			break;

		case MENU_OPEN_IN_TAB:
			if (mFavHandler == null) {
				Intent intent = new Intent();
				intent.putExtra("EXTRA_ID_NEW_TAB", true);
				if (item == null)
					intent.putExtra("EXTRA_ID_URL", AppConfig.getHomePageUrl("about:start"));
				else {
					intent.putExtra("EXTRA_ID_URL", item.getUrl());
					Statistics.getInstance().recordEvent(9, 1, null, 1);
				}
				// Result code 5, not the RESULT_OK (-1) used by row clicks, together with
				// EXTRA_ID_NEW_TAB true, tells the caller to open a new tab. A missing bookmark
				// falls back to the configured home page.
				if (this.getParent() == null)
					this.setResult(5, intent);
				else
					this.getParent().setResult(5, intent);
				finish();
			} else {
				// In handler mode a missing bookmark sends nothing, and the activity stays open.
				if (item != null) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("EXTRA_ID_URL", item.getUrl());
					bundle.putString("EXTRA_ID_TITLE", item.getTitle());
					bundle.putString("EXTRA_URL_FROM", "BOOKMARK");
					msg.setData(bundle);
					msg.what = handlerOpenItem;
					mFavHandler.sendMessage(msg);
				}
			}
			break;

		case MENU_COPY_URL:
			break;
		case MENU_SHARE:
			if (item != null) {
				DialogUtils.shareText(this, item.getTitle(), item.getUrl());
			}
			break;
		// Ids not handled here go to the superclass; handled ones return true to consume the
		// selection.
		default:
			return super.onContextItemSelected(aItem);
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_list_activity);

		BrowserApp.getOrCreate(this);
		BrowserApp.getInstance().initContext();
		BrowserApp.getInstance().initModules();
		// The caller's Handler and message codes are read before the views are wired, because the
		// home button's visibility depends on them.
		mFavHandler = (Handler) getIntent().getSerializableExtra(
				"com.skymobi.browser.SiteItemHandler");
		handlerItemSelected = getIntent().getIntExtra(
				"com.skymobi.browser.OnItemSelected", 1);
		handlerOpenItem = getIntent().getIntExtra(
				"com.skymobi.browser.OpenItem", 2);

		/* View shown when there are no bookmarks */
		View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);

		/* Create the list adapter showing the bookmarks title and url */
		mListView = (ListView) findViewById(R.id.BookmarksListActivity_List);
		mListView.setDivider(null);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		mLayout = (RelativeLayout) findViewById(R.id.bktoolbar);
		btback = (ImageView) findViewById(R.id.book_back);
		btback.setOnClickListener(this);
		
		bthome = (ImageView) findViewById(R.id.book_home);
		// The home button is hidden in handler mode.
		if (mFavHandler != null){
			bthome.setVisibility(View.GONE);
		}
		bthome.setOnClickListener(this);
		
		mSkinId = AppConfig.getSkinId(0);
		if(mSkinId != 0){
			mLayout.setBackgroundResource(R.drawable.skin_tool_bg);
			
			btback.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
			bthome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
		}
		
		// The list is populated only after the empty view, click listener and context menu
		// registration are in place.
		updateListAdapter();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		long id = contextMenuInfo.id;
		if (id != -1 && BookmarkStore.getBookmarkById(id) != null){
		}
		// The same four items are added for every row; their ids are handled in
		// onContextItemSelected.
		menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.BookmarksListActivity_MenuOpenInTab);
		menu.add(0, MENU_EDIT_BOOKMARK, 0, R.string.BookmarksListActivity_MenuEditBookmark);
		menu.add(0, MENU_DELETE_BOOKMARK, 0, R.string.BookmarksListActivity_MenuDeleteBookmark);
		menu.add(0, MENU_SHARE, 0, R.string.BookmarksListActivity_MenuShare);
	}

	@Override
	protected void onDestroy() {
		/* Close the open cursor */
		if (null != mCursor) {
			// The cursor is closed before super.onDestroy, matching the close done on each
			// refresh.
			mCursor.close();
			mCursor = null;
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the row id supplied by the list's adapter; if no bookmark has it, the result
		// path falls back to the home page URL.
		BookmarkItem item = BookmarkStore.getBookmarkById(id);
		if (mFavHandler == null) {
			Intent intent = new Intent();
			// False asks the caller to load the URL in the current tab, which is the difference
			// from the context menu's "open in tab" path.
			intent.putExtra("EXTRA_ID_NEW_TAB", false);
			if (item == null)
				intent.putExtra("EXTRA_ID_URL", AppConfig.getHomePageUrl("about:start"));
			else {
				intent.putExtra("EXTRA_ID_URL", item.getUrl());
				Statistics.getInstance().recordEvent(9, 1, null, 1);
			}
			if (this.getParent() == null)
				this.setResult(Activity.RESULT_OK, intent);
			else
				this.getParent().setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// The item-selected code sent here distinguishes a plain click from the context menu's
			// open-item code when both reach the same handler.
			if (item != null) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_ID_URL", item.getUrl());
				bundle.putString("EXTRA_ID_TITLE", item.getTitle());
				bundle.putString("EXTRA_URL_FROM", "BOOKMARK");
				msg.setData(bundle);
				msg.what = handlerItemSelected;
				mFavHandler.sendMessage(msg);
			}
		}
	}

}

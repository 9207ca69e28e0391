package com.qm.browser.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qm.browser.main.BrowserApp;
import com.shiguang.browser.R;

/**
 * Activity for showing the list of bookmarks to create a home screen
 * shortcut with.
 */
public class BookmarkShortcutActivity extends Activity implements AdapterView.OnItemClickListener {

	/** Request code for adding a bookmark */
	private static final int ACTIVITY_ADD_BOOKMARK = 0;

	/** List view with all bookmarks */
	private ListView mListView;

	/** Cursor for managing the data */
	private Cursor mCursor;

	/** List adapter for the cursor */
	private BookmarkListAdapter mListAdapter;
	private boolean mCreateShortcut = false;
	private boolean mInsertBookmark = false;
	private RelativeLayout mBottomLayout;

	/**
	 * Creates create shortcut intent for the given bookmark
	 * 
	 * @param aPosition
	 *            The corresponding bookmark position
	 * 
	 * @return The create shortcut intent
	 */
	private Intent createShortcutIntent(int aPosition) {
		final String url = getUrl(aPosition);
		final String title = getBookmarkTitle(aPosition);

		Intent shortcutIntent = new Intent();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Builds the shortcut id from the URL hash shifted into the upper 32 bits, OR'ed with the
		// intent hash. For example, a URL hash of 1 and an intent hash of 5 give 4294967296 | 5 =
		// 4294967301.
		String id = Long.toString(((long) url.hashCode() << 32) | intent.hashCode());
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, id);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
			.fromContext(this, R.drawable.addto_screen_icon));
		// Asks the launcher not to add a second shortcut when one with the same name already
		// exists.
		shortcutIntent.putExtra("duplicate", false);
		return shortcutIntent;
	}

	/**
	 * Returns the bookmark title at the given position
	 * 
	 * @param aPosition
	 *            The position of which the title to get
	 * 
	 * @return The bookmark title at position
	 */
	private String getBookmarkTitle(int aPosition) {
		String title = "";
		// moveToPosition returns false for a position outside the cursor, and the title then stays
		// empty.
		if (mCursor != null && mCursor.moveToPosition(aPosition)) {
			int columnIndex = mCursor.getColumnIndex("title");
			title = mCursor.getString(columnIndex);
		}
		return title;
	}

	/**
	 * Returns the bookmark url at the given position
	 * 
	 * @param aPosition
	 *            The position of which the url to get
	 * 
	 * @return The bookmark url at position
	 */
	private String getUrl(int aPosition) {
		/* Get the bookmark url from the cursor */
		String url = "";
		// Same rule as the title: a missing cursor or an out-of-range position yields an empty
		// URL.
		if (mCursor != null && mCursor.moveToPosition(aPosition)) {
			int columnIndex = mCursor.getColumnIndex("url");
			url = mCursor.getString(columnIndex);
		}
		return url;
	}

	/**
	 * Sets the result intent on this activity when it has no parent activity.
	 * 
	 * @param aResultCode
	 *            The result code
	 * @param aIntent
	 *            The result intent
	 */
	private void setResultToParent(int aResultCode, Intent aIntent) {
		// The result is only set when this activity is not embedded. When it is embedded, nothing
		// is returned from here.
		if (null == getParent()) {
			setResult(aResultCode, aIntent);
		}
	}

	/**
	 * Updates the list adapter and it's underlying cursor
	 */
	private void updateListAdapter() {
		/* Close the old cursor if there is one available */
		if (mCursor != null) {
			// The old cursor is closed before the replacement query so it is not leaked. Its
			// adapter is discarded on the next line.
			mCursor.close();
			mCursor = null;
		}

		/* Update the cursor and the list adapter */
		mCursor = BookmarkStore.queryBookmarks(2);
		// The order must match the view ids below: title goes to BookmarkRow_Title and url goes to
		// BookmarkRow_Url.
		String[] from = {
			"title", "url"
		};
		mListAdapter = new BookmarkListAdapter(this, R.layout.bookmark_row, mCursor, from,
			new int[] {
				R.id.BookmarkRow_Title, R.id.BookmarkRow_Url
			});
		
		mListView.setAdapter(mListAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_ADD_BOOKMARK:
			if (resultCode == Activity.RESULT_OK) {
				updateListAdapter();
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_list_activity);
		
		BrowserApp.getOrCreate(this);
		BrowserApp.getInstance().initContext();
		BrowserApp.getInstance().initModules();
		/* Check the Intent for action */
		Intent intent = getIntent();
		if (intent != null) {
			// An intent carries one action, so at most one of the two mode flags becomes true.
			if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
				mCreateShortcut = true;
			}
			if (Intent.ACTION_INSERT.equals(intent.getAction())) {
				mInsertBookmark = true;
			}
			// The toolbar is only looked up when an intent exists. It is only touched inside these
			// mode branches.
			mBottomLayout = (RelativeLayout) findViewById(R.id.bktoolbar); 
			if (mCreateShortcut) {
				setTitle(R.string.Main_MenuShowBookmarks);
				mBottomLayout.setVisibility(View.GONE);
			}
			if (mInsertBookmark) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String title = extras.getString("title");
					String url = extras.getString("url");
					// The editor opens only for a non-empty URL. The title is optional and is
					// omitted when empty.
					if (null != url && !url.equals("")) {
						Intent editintent = new Intent(this, EditBookmarkActivity.class);
						// -1 is passed in place of a stored row id.
						editintent.putExtra("EXTRA_ID_BOOKMARK_ID", (long) -1);
						if (null != title && !title.equals("")) {
							editintent.putExtra("EXTRA_ID_BOOKMARK_TITLE", "" + title);
						}
						editintent.putExtra("EXTRA_ID_BOOKMARK_URL", "" + url);
						startActivityForResult(editintent, ACTIVITY_ADD_BOOKMARK);
					}
					// The toolbar is hidden whenever extras exist, even if no editor was started.
					mBottomLayout.setVisibility(View.GONE);
				}
			}
		}

		/* View shown when there are no bookmarks */
		View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);

		/* Create the list adapter showing the bookmarks title and url */
		mListView = (ListView) findViewById(R.id.BookmarksListActivity_List);
		mListView.setDivider(null);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);
		// This must run after mListView is assigned, because updateListAdapter calls setAdapter on
		// it.
		updateListAdapter();
	}

	@Override
	public void onDestroy() {
		/* Close the open cursor */
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/* Check the Intent for action */
		if (mCreateShortcut) {
			Intent shortcutIntent = createShortcutIntent(position);
			setResultToParent(Activity.RESULT_OK, shortcutIntent);
			finish();
		}
		if (mInsertBookmark) {
			final String url = getUrl(position);
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        // The target is named by a string, so renaming that class breaks this only at runtime.
	        intent.setClassName(this, "com.qm.browser.main.MainController");
	        intent.setData(Uri.parse(url));
	        startActivity(intent);
		}
	}
}

package com.qm.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.qm.browser.main.MainController;
import com.qm.browser.main.MainScreen;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19 and 20: add a bookmark from the main screen, and the bookmarks list it opens. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {
	private static final String A = "http://127.0.0.1:18080/a.html";
	private static final String B = "http://127.0.0.1:18080/b.html";
	private MainScreen screen;

	@Before
	public void setUp() throws Exception {
		screen = new MainScreen();
	}

	@After
	public void tearDown() {
		screen.close();
	}

	@Test
	public void job19_addBookmarkFromMenuAndPopup() {
		screen.visit(A, "Page A");
		// Menu item 1 adds the current page; a second tap on the same page is refused.
		screen.menu(1);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		screen.menu(1);
		assertEquals("Bookmark already exists", ShadowToast.getTextOfLatestToast());
		screen.visit(B, "Page B");
		screen.main.findViewById(R.id.top_title_bar_bookmark_button).performClick();
		// The add-to popup keeps its list in private fields, reached by reflection.
		ListView popup = org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(screen.frame, "addToPopup"), "listView");
		popup.performItemClick(null, 0, 0);
		MainScreen.idle();
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		// Two rows are bookmarks: A from the menu and B from the popup.
		assertEquals(2, screen.count("bookmark = 1"));
	}

	@Test
	public void job20_bookmarksListOpensEditsDeletesSharesAndMakesShortcut() throws Exception {
		screen.visit(A, "Page A");
		screen.menu(1);
		screen.visit(B, "Page B");
		screen.menu(1);
		ShadowActivity.IntentForResult request = screen.openBookmarksAndHistory();
		// The bookmarks screen is started with request code 0.
		assertEquals(0, request.requestCode);

		// Open the newest bookmark (B) in the current tab, then A in a new tab.
		BookmarksHistoryActivity host = Robolectric.buildActivity(BookmarksHistoryActivity.class, request.intent).setup().get();
		ListView list = ((Activity) MainScreen.tab(host, "tab1")).findViewById(R.id.BookmarksListActivity_List);
		assertEquals(2, list.getAdapter().getCount());
		// Visiting C first makes the later load of B a real change.
		screen.visit("http://127.0.0.1:18080/c.html", "Page C");
		// Row 0 is the newest bookmark, B; choosing it finishes the host with a result.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		screen.receive(request, host);
		assertEquals(B, shadowOf(screen.tabs.getCurrentTab().getWebView()).getLastLoadedUrl());
		int tabsBefore = screen.tabs.getTabIds().length;
		// Each result finishes the host, so a new one is built for every step.
		host = Robolectric.buildActivity(BookmarksHistoryActivity.class, request.intent).setup().get();
		BookmarksListActivity bookmarks = (BookmarksListActivity) MainScreen.tab(host, "tab1");
		list = bookmarks.findViewById(R.id.BookmarksListActivity_List);
		// Item 11 opens the row in a new tab, so the tab count grows by one.
		bookmarks.onContextItemSelected(MainScreen.menuItem(11, new AdapterView.AdapterContextMenuInfo(null, 1, list.getAdapter().getItemId(1))));
		screen.receive(request, host);
		assertEquals(tabsBefore + 1, screen.tabs.getTabIds().length);
		assertEquals(A, shadowOf(screen.tabs.getCurrentTab().getWebView()).getLastLoadedUrl());

		// Edit A: an empty title is refused with a toast, a new title is saved and listed.
		host = Robolectric.buildActivity(BookmarksHistoryActivity.class, request.intent).setup().get();
		bookmarks = (BookmarksListActivity) MainScreen.tab(host, "tab1");
		list = bookmarks.findViewById(R.id.BookmarksListActivity_List);
		long idA = list.getAdapter().getItemId(1);
		// Item 14 opens the editor for A, row 1.
		bookmarks.onContextItemSelected(MainScreen.menuItem(14, new AdapterView.AdapterContextMenuInfo(null, 1, idA)));
		ShadowActivity.IntentForResult edit = shadowOf(bookmarks).getNextStartedActivityForResult();
		EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit.intent).setup().get();
		EditText title = editor.findViewById(R.id.EditBookmarkActivity_TitleValue);
		assertEquals(A, ((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());
		// A title of only spaces is refused: the editor stays open and shows the title toast.
		title.setText(" ");
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.custom_nav_add_text_title_toast), ShadowToast.getTextOfLatestToast());
		title.setText("Edited A");
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		shadowOf(bookmarks).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		list = bookmarks.findViewById(R.id.BookmarksListActivity_List);
		// Column 1 of the bookmark cursor is the title.
		assertEquals("Edited A", ((Cursor) list.getAdapter().getItem(1)).getString(1));

		// Share B, then delete it after the confirmation.
		assertTrue(MainScreen.contextMenu(bookmarks, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0)).contains("Share"));
		// Item 13 shares through a chooser whose wrapped intent carries the address.
		bookmarks.onContextItemSelected(MainScreen.menuItem(13, new AdapterView.AdapterContextMenuInfo(null, 0, list.getAdapter().getItemId(0))));
		Intent share = shadowOf(bookmarks).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(B, share.getStringExtra(Intent.EXTRA_TEXT));
		// Item 15 deletes after a confirm dialog; only B's row goes.
		bookmarks.onContextItemSelected(MainScreen.menuItem(15, new AdapterView.AdapterContextMenuInfo(null, 0, list.getAdapter().getItemId(0))));
		MainScreen.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreen.idle();
		list = bookmarks.findViewById(R.id.BookmarksListActivity_List);
		assertEquals(1, list.getAdapter().getCount());

		// The launcher's shortcut picker returns a shortcut that opens A in this app.
		Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(screen.main, BookmarkShortcutActivity.class);
		BookmarkShortcutActivity picker = Robolectric.buildActivity(BookmarkShortcutActivity.class, pick).setup().get();
		ListView shortcuts = picker.findViewById(R.id.BookmarksListActivity_List);
		shortcuts.performItemClick(null, 0, shortcuts.getAdapter().getItemId(0));
		assertTrue(picker.isFinishing());
		assertEquals("Edited A", shadowOf(picker).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(A, shortcut.getDataString());
		assertEquals(MainController.class.getName(),
				screen.main.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);

		// Its insert mode opens a picked bookmark in this app's main screen too.
		picker = Robolectric.buildActivity(BookmarkShortcutActivity.class,
				new Intent(Intent.ACTION_INSERT).setClass(screen.main, BookmarkShortcutActivity.class)).setup().get();
		shortcuts = picker.findViewById(R.id.BookmarksListActivity_List);
		shortcuts.performItemClick(null, 0, shortcuts.getAdapter().getItemId(0));
		Intent open = shadowOf(picker).getNextStartedActivity();
		assertEquals(A, open.getDataString());
		assertEquals(MainController.class.getName(), screen.main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}
}

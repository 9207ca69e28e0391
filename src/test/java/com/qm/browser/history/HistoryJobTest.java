package com.qm.browser.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.qm.browser.StandInRule;
import com.qm.browser.bookmark.BookmarksHistoryActivity;
import com.qm.browser.main.MainScreen;
import com.qm.browser.config.AppConfig;
import com.qm.browser.uiframe.FavGridAddActivity;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 21: pages visited from the main screen are recorded, listed by date, opened and cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
	private static final String A = "http://127.0.0.1:18080/a.html";
	private static final String B = "http://127.0.0.1:18080/b.html";
	private static final String C = "http://127.0.0.1:18080/c.html";
	private MainScreen screen;

	@Before
	public void setUp() throws Exception {
		// The constructor resets the app singletons, and close() drops the ones that keep this
		// screen's context.
		screen = new MainScreen();
	}

	@After
	public void tearDown() {
		screen.close();
	}

	private HistoryListActivity historyTab(ShadowActivity.IntentForResult request) throws Exception {
		return (HistoryListActivity) MainScreen.tab(
				Robolectric.buildActivity(BookmarksHistoryActivity.class, request.intent).setup().get(), "tab2");
	}

	@Test
	public void job21_visitsAreListedByDateOpenedPickedAndCleared() throws Exception {
		screen.visit(A, "Page A");
		screen.visit(B, "Page B");
		screen.visit(C, "Page C");
		// Rows are written by the history thread. Aging before all three exist could update
		// nothing.
		screen.awaitHistory(3);
		// A goes 1 day back and B 4 days, while C stays today. That yields exactly Today,
		// Yesterday and Last 7 days.
		screen.age(A, 1);
		screen.age(B, 4);
		// The bookmark = 1 counts below expect one row after this menu step.
		screen.menu(1);

		ShadowActivity.IntentForResult request = screen.openBookmarksAndHistory();
		HistoryListActivity history = historyTab(request);
		ExpandableListAdapter groups = history.getExpandableListView().getExpandableListAdapter();
		assertEquals(3, groups.getGroupCount());
		assertEquals("Today", groups.getGroup(0));
		assertEquals(C, ((HistoryItem) groups.getChild(0, 0)).getUrl());
		assertEquals("Yesterday", groups.getGroup(1));
		assertEquals("Last 7 days", groups.getGroup(2));
		assertEquals(B, ((HistoryItem) groups.getChild(2, 0)).getUrl());
		// Group 1, child 0 is A. The click finishes the history screen with a result, which
		// receive() hands to main so A loads in the current tab.
		history.onChildClick(history.getExpandableListView(), null, 1, 0, groups.getChildId(1, 0));
		screen.receive(request, history.getParent());
		assertEquals(A, shadowOf(screen.tabs.getCurrentTab().getWebView()).getLastLoadedUrl());

		// FavGridAddActivity's picker fills its fields from a history pick.
		FavGridAddActivity fav = Robolectric.buildActivity(FavGridAddActivity.class,
				new Intent(screen.main, FavGridAddActivity.class)).setup().get();
		HistoryListActivity picker = (HistoryListActivity) MainScreen.tab(fav, "tab2");
		// Group 2, child 0 is B, the 4-day row, so the picker fills the url field with B.
		picker.onChildClick(picker.getExpandableListView(), null, 2, 0, 0);
		MainScreen.idle();
		assertEquals(B, ((EditText) fav.findViewById(R.id.fav_site_editor_edit_url)).getText().toString());

		// Clearing from the list's menu empties it; C stays a bookmark.
		HistoryListActivity cleared = historyTab(request);
		// Item 12 on the packed position of group 0. The list empties later, so the test waits for
		// it before asserting.
		cleared.onContextItemSelected(MainScreen.menuItem(12, new ExpandableListView.ExpandableListContextMenuInfo(
				null, ExpandableListView.getPackedPositionForGroup(0), 0)));
		StandInRule.await(() -> cleared.getExpandableListView().getExpandableListAdapter().getGroupCount() == 0, 5);
		assertEquals(0, cleared.getExpandableListView().getExpandableListAdapter().getGroupCount());
		// Clearing history keeps the one bookmarked row.
		assertEquals(1, screen.count("bookmark = 1"));

		// Clear on exit removes what was visited since, the bookmarked C included.
		screen.visit(A, "Page A");
		screen.visit(C, "Page C");
		// Both visits must be written before the exit clears them.
		screen.awaitHistory(2);
		AppConfig.setExitClearHistory(true);
		screen.main.onExitBrowserAlertDialogOKButtonClicked();
		// No row keeps visits, yet the bookmarked row survives, so clearing on exit resets visits
		// rather than deleting that row.
		assertEquals(0, screen.count("visits > 0"));
		assertEquals(1, screen.count("bookmark = 1"));
	}
}

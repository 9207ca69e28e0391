package com.qm.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.qm.browser.main.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** BookmarkStore's rules over the shared bookmarks table. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {
	private static final String A = "http://a.test/";
	private static final String B = "http://b.test/";
	private final List<String> results = new ArrayList<String>();
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		BookmarkStore.getInstance(context).addCallback(new BookmarkStore.BookmarkCallback() {
			public void onBookmarkExists() {
				results.add("exists");
			}

			public void onBookmarkAdded() {
				results.add("added");
			}

			public void onBookmarkEmpty() {
				results.add("empty");
			}
		});
	}

	@After
	public void tearDown() {
		// Clearing the static instance makes the next test's getInstance build a new store, so
		// this test's callback and its results list are not carried into it.
		ReflectionHelpers.setStaticField(BookmarkStore.class, "instance", null);
	}

	private int count(String selection) {
		Cursor c = context.getContentResolver().query(MainScreen.BOOKMARKS, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private void visitedDaysAgo(String url, int days) {
		BookmarkStore.addHistory(url, url, null);
		ContentValues values = new ContentValues();
		// Moves the row's date back by the given number of days, so trimHistory treats the visit
		// as that old.
		values.put("date", System.currentTimeMillis() - days * MainScreen.DAY);
		context.getContentResolver().update(MainScreen.BOOKMARKS, values, "url = ?", new String[] { url });
	}

	@Test
	public void addBookmarkReportsEmptyAddedOrExistsAndNotifiesTheList() {
		final boolean[] heard = { false };
		context.getContentResolver().registerContentObserver(MainScreen.BOOKMARKS, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				heard[0] = true;
			}
		});
		BookmarkStore.addBookmark("A", "");
		BookmarkStore.addBookmark(" ", A);
		BookmarkStore.addBookmark("A", A);
		assertTrue(heard[0]);
		BookmarkStore.addBookmark("A again", A);
		BookmarkStore.addHistory("B", B, null);
		BookmarkStore.addBookmark("B", B);
		// A blank title and an empty address both report empty. The second add of A reports
		// exists. B, already in history, reports added.
		assertEquals("[empty, empty, added, exists, added]", results.toString());
		assertEquals(2, count(null));
		// B's history row became a bookmark instead of a second row being inserted, so both rows
		// are bookmarks.
		assertEquals(2, count("bookmark = 1"));
	}

	@Test
	public void historyCountsVisitsFollowsRedirectsAndTrimsToItsLimit() {
		BookmarkStore.addHistory("A", A, null);
		BookmarkStore.addHistory("A", A, null);
		// The redirect from A rewrites A's row to the new address and keeps its count: two visits
		// plus this one make 3.
		BookmarkStore.addHistory("A moved", A + "moved", A);
		Cursor c = BookmarkStore.queryHistory();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 2 of the history cursor holds the address.
		assertEquals(A + "moved", c.getString(2));
		c.close();
		assertEquals(1, count("visits = 3"));
		visitedDaysAgo(B, 100);
		visitedDaysAgo("http://c.test/", 100);
		BookmarkStore.addBookmark("C", "http://c.test/");
		visitedDaysAgo("http://d.test/", 80);
		// With a 90-day limit, only B goes: C is as old but bookmarked, and D is 80 days old. A
		// moved, C and D remain.
		BookmarkStore.trimHistory("90");
		assertEquals(0, count("url = '" + B + "'"));
		assertEquals(3, count(null));
	}

	@Test
	public void clearsRemoveOnlyTheKindTheyName() {
		BookmarkStore.addHistory("A", A, null);
		BookmarkStore.addBookmark("B", B);
		BookmarkStore.addHistory("B", B, null);
		BookmarkStore.addBookmark("C", "http://c.test/");
		// Clearing bookmarks keeps the history rows A and B and drops C, which was only a
		// bookmark.
		BookmarkStore.clearRecords(false, true);
		assertEquals(0, count("bookmark = 1"));
		assertEquals(2, count("visits > 0"));
		BookmarkStore.addBookmark("B", B);
		// Clearing history leaves B's bookmark.
		BookmarkStore.clearRecords(true, false);
		assertEquals(0, count("visits > 0"));
		assertEquals(1, count("bookmark = 1"));

		visitedDaysAgo(A, 2);
		long sessionStart = System.currentTimeMillis() - MainScreen.DAY;
		BookmarkStore.addHistory("B", B, null);
		BookmarkStore.addHistory("D", "http://d.test/", null);
		// Drops only visits since sessionStart. A, dated two days back, stays, and so does the
		// bookmark.
		BookmarkStore.clearHistory(sessionStart);
		Cursor c = BookmarkStore.queryHistory();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(A, c.getString(2));
		c.close();
		assertEquals(1, count("bookmark = 1"));
	}
}

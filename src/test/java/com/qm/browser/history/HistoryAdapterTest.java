package com.qm.browser.history;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history list's date groups: empty groups are skipped, each row lands in its own day's group. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAdapterTest {
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static HistoryAdapter adapter(int... daysAgo) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "url", "bookmark", "facivon", "date" });
		long now = System.currentTimeMillis();
		for (int i = 0; i < daysAgo.length; i++) {
			// Each row gets id i + 1 and a url naming its day count, so the assertions can tell
			// which row landed in which group. A daysAgo of 3 gives a date of now - 259,200,000
			// ms.
			cursor.addRow(new Object[] { i + 1, "t" + i, "http://" + daysAgo[i] + ".test/", 0, null, now - daysAgo[i] * DAY });
		}
		HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication());
		adapter.setCursor(cursor);
		return adapter;
	}

	private static String url(HistoryAdapter adapter, int group, int child) {
		return ((HistoryItem) adapter.getChild(group, child)).getUrl();
	}

	@Test
	public void rowsAreGroupedByDayAndEmptyGroupsSkipped() {
		// Worked example: 0 and 0 give Today with 2 rows, 3 gives Last 7 days, and 200 and 400
		// give Older. No row is 1 day back, so no Yesterday group appears and Older is group 2.
		HistoryAdapter some = adapter(0, 0, 3, 200, 400);
		assertEquals(3, some.getGroupCount());
		assertEquals("Today", some.getGroup(0));
		assertEquals(2, some.getChildrenCount(0));
		assertEquals("Last 7 days", some.getGroup(1));
		assertEquals("http://3.test/", url(some, 1, 0));
		assertEquals("Older", some.getGroup(2));
		assertEquals(2, some.getChildrenCount(2));
		assertEquals("http://400.test/", url(some, 2, 1));

		// Every group holds one row here, so 5 groups appear. The 20-day row is alone in group 3,
		// just before Older.
		HistoryAdapter all = adapter(0, 1, 3, 20, 200);
		assertEquals(5, all.getGroupCount());
		assertEquals("Yesterday", all.getGroup(1));
		assertEquals("http://20.test/", url(all, 3, 0));
		// No rows give no groups at all.
		assertEquals(0, adapter().getGroupCount());
	}
}

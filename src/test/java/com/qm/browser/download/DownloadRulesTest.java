package com.qm.browser.download;

import static com.qm.browser.download.DownloadTestHost.waitFor;
import static com.qm.browser.download.DownloadTestHost.waitForActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qm.browser.StandInRule;
import com.qm.browser.uiframe.BrowserWebEventHandler;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules downloads rest on: the running limit, resuming, the file name, duplicates, the list and the database. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
	private Application app;
	private FileServer server;
	private DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		app = DownloadTestHost.start();
		server = new FileServer();
		manager = DownloadManager.getInstance();
	}

	@After
	public void tearDown() {
		DownloadTestHost.stop();
		server.stop();
	}

	private DownloadTask download(String path, String name) {
		// A length of 0 leaves the size unknown. The referer is stored with the row.
		manager.addDownload(server.url(path), "UA", null, null, name, 0, 0, 0, "http://127.0.0.1/page.html");
		return manager.findTaskByUrl(server.url(path));
	}

	@Test
	public void threeRunAtOnceTheRestQueueRowsAreStoredAndReleaseClosesTheDatabase() throws Exception {
		// The slow server keeps the first three downloads running while their statuses are
		// checked.
		server.pieceDelay = 40;
		for (int i = 1; i <= 4; i++) {
			download("/100000/f" + i + ".bin", "f" + i + ".bin");
		}
		List<DownloadTask> tasks = manager.getTasks();
		// Three run at once (status 1), and the fourth waits queued (status 0).
		assertEquals(Arrays.asList(1, 1, 1, 0), Arrays.asList(tasks.get(0).getStatus(), tasks.get(1).getStatus(), tasks.get(2).getStatus(), tasks.get(3).getStatus()));
		manager.pauseTask(tasks.get(0), true, true, false);
		// Pausing one running download starts the queued one at once, keeping three active.
		assertEquals(1, tasks.get(3).getStatus());
		assertEquals(3, manager.countActiveTasks());

		DownloadDatabase engine = manager.getEngine();
		// Rows are written on the database thread, so the test waits for both status writes to
		// land.
		waitFor("rows", () -> "2".equals(row(engine, "f1.bin").getAsString("status")) && "1".equals(row(engine, "f4.bin").getAsString("status")));
		ContentValues row = row(engine, "f4.bin");
		assertEquals(server.url("/100000/f4.bin"), row.getAsString("url"));
		assertEquals(StorageDirs.getDownloadsDir().getAbsolutePath(), row.getAsString("folderPath"));
		assertEquals("http://127.0.0.1/page.html", row.getAsString("referer"));
		// The row's _id is the task's download id.
		assertEquals(tasks.get(3).getDownloadId(), (int) row.getAsInteger("_id"));

		manager.release();
		// release ends the database thread. The join is bounded at 5 s so a hung thread fails the
		// test instead of blocking it.
		engine.getDbThread().join(5000);
		assertFalse(engine.getDbThread().isAlive());
		try {
			// After release, the database is closed and queries throw IllegalStateException.
			engine.queryAll();
			fail("database still open after release");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void aFailedQueuedWriteDoesNotStopTheWritesAfterIt() throws Exception {
		DownloadTask task = download("/3000/w.bin", "w.bin");
		waitFor("w.bin", () -> task.getStatus() == 4);
		DownloadDatabase engine = manager.getEngine();
		// the database is closed under the queue: the length update fails, the status update after it reopens it
		engine.close();
		engine.getDbThread().requestUpdateTotalLength(task);
		task.setStatus(2);
		engine.getDbThread().requestUpdateStatus(task);
		// The quit request is queued after both writes, so the join returns only once they have
		// run.
		engine.getDbThread().requestQuit();
		engine.getDbThread().join(5000);
		// The task is set back in memory, so the 2 read below can only come from the queued status
		// write.
		task.setStatus(4);
		assertEquals("2", row(engine, "w.bin").getAsString("status"));
	}

	private static ContentValues row(DownloadDatabase engine, String fileName) {
		ContentValues values = new ContentValues();
		try (Cursor cursor = engine.queryAll()) {
			while (cursor.moveToNext()) {
				if (fileName.equals(cursor.getString(cursor.getColumnIndex("filename")))) {
					DatabaseUtils.cursorRowToContentValues(cursor, values);
				}
			}
		}
		return values;
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resumeStartsAtThePartialFileAndStartsOverWhenTheServerIgnoresTheRange() throws Exception {
		byte[] body = FileServer.body("/60000");
		// 30000 correct bytes stand in a.bin.dt before the download is added.
		Files.write(new File(StorageDirs.getDownloadsDir(), "a.bin.dt").toPath(), Arrays.copyOf(body, 30000));
		DownloadTask a = download("/60000/a.bin", "a.bin");
		// The downloaded length starts from the partial file's size as soon as the task is added.
		assertTrue(a.getDownloadedLength() >= 30000);
		waitFor("a.bin", () -> a.getStatus() == 4);
		assertEquals("bytes=30000-", server.ranges.get(0));
		assertArrayEquals(body, Files.readAllBytes(new File(StorageDirs.getDownloadsDir(), "a.bin").toPath()));

		// the server answers 200 with the whole file: the partial file is dropped and the retry (15 s later) starts at 0
		Files.write(new File(StorageDirs.getDownloadsDir(), "b.bin.dt").toPath(), Arrays.copyOf(body, 30000));
		DownloadTask b = download("/60000/whole/b.bin", "b.bin");
		waitFor("b.bin", () -> b.getStatus() == 4);
		// Two requests for bytes=30000- come before the one without Range, and the file still ends
		// up whole.
		assertEquals(Arrays.asList("bytes=30000-", "bytes=30000-", "none"), server.ranges);
		assertArrayEquals(body, Files.readAllBytes(new File(StorageDirs.getDownloadsDir(), "b.bin").toPath()));
	}

	@Test
	public void aStalledOrUnrenamableDownloadIsRetriedWithItsDataKept() throws Exception {
		// a folder with a file in it stands where c.bin goes, so c.bin.dt cannot be renamed to it
		assertTrue(new File(StorageDirs.getDownloadsDir(), "c.bin/x").mkdirs());
		DownloadTask blocked = download("/3000/c.bin", "c.bin");
		DownloadTask stalled = download("/60000/stall/s.bin", "s.bin");
		// A retry asking from 3000 means the full 3000 bytes in c.bin.dt were kept and only the
		// rename failed.
		waitFor("retry of c.bin", () -> server.ranges.contains("bytes=3000-"));
		assertTrue(blocked.getStatus() != 4);
		assertEquals(3000, new File(StorageDirs.getDownloadsDir(), "c.bin.dt").length());
		// s.bin stops half way: the read times out after 30 s and the retry 15 s later resumes it
		StandInRule.await(() -> stalled.getStatus() == 4, 60);
		assertTrue(server.ranges.contains("bytes=30000-"));
		assertArrayEquals(FileServer.body("/60000"), Files.readAllBytes(new File(StorageDirs.getDownloadsDir(), "s.bin").toPath()));
	}

	@Test
	public void nameComesFromContentDispositionOrAddressAndTooLargeFilesAreRefused() throws Exception {
		// The quoted filename is taken from the header, and the size parameter after it is
		// ignored.
		assertEquals("q3 report.txt", proposedName("attachment; filename=\"q3 report.txt\"; size=9", "/1/x", "text/plain"));
		// The name is percent-decoded and the query dropped.
		assertEquals("a b.zip", proposedName(null, "/1/files/a%20b.zip?x=1", "application/zip"));
		// The "&type=..." tail is cut from the name.
		assertEquals("app.apk", proposedName("inline", "/1/dl/app.apk&type=browser_griditem_download", "application/octet-stream"));
		assertEquals("img.jpg", proposedName(null, "/1/img?id=3", "image/png"));
		// A "%" that starts no valid escape is kept as is.
		assertEquals("100%.zip", proposedName(null, "/1/100%.zip", "application/zip"));
		// The decoded "../" parts are dropped, leaving only the last name.
		assertEquals("evil.apk", proposedName("attachment; filename=\"..%2F..%2Fevil.apk\"", "/1/x", "application/octet-stream"));

		// a page on the portal downloads at once, named from the header
		new BrowserWebEventHandler(app, null, null).onDownloadStart(server.url("/2000/get?id=1"), "UA",
				"attachment; filename=\"notes.txt\"", "text/plain", 2000, "http://m.mopo.com/list");
		// No dialog: the file is written directly under the header's name.
		waitFor("notes.txt", () -> new File(StorageDirs.getDownloadsDir(), "notes.txt").length() == 2000);

		// 1L << 40 is 1,099,511,627,776 bytes, far beyond the space registered in
		// DownloadTestHost.start, so warning type 5 comes up instead of the name dialog.
		manager.startDownloadDialog(server.url("/1/big.iso"), "UA", null, "application/octet-stream", 1L << 40, null);
		assertEquals(5, waitForActivity(app, DownloadWarningDialog.class).getIntExtra("DOWNLOAD_WARNING_TYPE", 0));
	}

	private String proposedName(String disposition, String path, String mimeType) throws Exception {
		// A length of 1 keeps the size warning out of the way, so the name dialog comes up.
		manager.startDownloadDialog(server.url(path), "UA", disposition, mimeType, 1, null);
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, waitForActivity(app, DownloadDialog.class)).setup().get();
		return ((EditText) dialog.findViewById(R.id.dl_diglog_setfilename)).getText().toString();
	}

	@Test
	public void sameNameAsksBeforeReplacing() throws Exception {
		// The replace question is an AlertDialog shown on the current activity, so one must be
		// set.
		DialogUtils.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadTask first = download("/4000/same.txt", "same.txt");
		waitFor("first", () -> first.getStatus() == 4);
		manager.startDownloadDialog(server.url("/6000/same.txt"), "UA", null, "text/plain", 6000, null);
		Robolectric.buildActivity(DownloadDialog.class, waitForActivity(app, DownloadDialog.class)).setup().get()
				.findViewById(R.id.dl_diglog_ok).performClick();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		// Until the question is answered, no second task exists.
		assertEquals(Arrays.asList(first), manager.getTasks());

		confirm();
		DownloadTask second = manager.findTaskByUrl(server.url("/6000/same.txt"));
		waitFor("replaced", () -> second.getStatus() == 4);
		// Replacing removes the first task, and the file now holds the 6000-byte body.
		assertEquals(Arrays.asList(second), manager.getTasks());
		assertEquals(6000, new File(StorageDirs.getDownloadsDir(), "same.txt").length());
	}

	@Test
	public void listShowsNewDownloadsDetailsAndDeletesOneAndAll() throws Exception {
		DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
		server.pieceDelay = 40;
		DownloadTask one = download("/30000/one.txt", "one.txt");
		waitFor("new row while it downloads", () -> adapter(list).getDownloadingList().contains(one));
		server.pieceDelay = 0;
		DownloadTask two = download("/3000/two.txt", "two.txt");
		waitFor("finished rows", () -> adapter(list).getDownloadedList().size() == 2);
		List<DownloadTask> shown = new ArrayList<>(adapter(list).getDownloadedList());
		// Refreshing keeps the finished rows in the order already shown.
		adapter(list).refreshLists();
		assertEquals(shown, adapter(list).getDownloadedList());

		// Item 1 on group 1, child 0 (here two.txt) shows its details.
		list.onContextItemSelected(menuItem(1, 1, 0));
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("two.txt", ((TextView) details.findViewById(R.id.filename_value)).getText().toString());
		assertEquals(server.url("/3000/two.txt"), ((TextView) details.findViewById(R.id.downloadurl_value)).getText().toString());

		// Item 2 deletes that row after confirmation, and its file goes with it.
		list.onContextItemSelected(menuItem(2, 1, 0));
		confirm();
		assertEquals(Arrays.asList(one), adapter(list).getDownloadedList());
		assertFalse(new File(StorageDirs.getDownloadsDir(), "two.txt").exists());

		list.getExpandableListView().expandGroup(1);
		list.findViewById(R.id.download_delete).performClick();
		confirm();
		assertTrue(adapter(list).getDownloadedList().isEmpty() && manager.getTasks().isEmpty());
		assertFalse(new File(StorageDirs.getDownloadsDir(), "one.txt").exists());
	}

	private static DownloadListAdapter adapter(DownloadsListActivity list) {
		return (DownloadListAdapter) list.getExpandableListAdapter();
	}

	private static RoboMenuItem menuItem(int id, int group, int child) {
		// The packed position carries group and child. onContextItemSelected reads the row from
		// it.
		ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(group, child), 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}

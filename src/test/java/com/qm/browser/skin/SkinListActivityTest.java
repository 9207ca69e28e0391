package com.qm.browser.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.qm.browser.StandInRule;
import com.qm.browser.config.AppConfig;
import com.qm.browser.main.MainScreen;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 27: the skin list from the main screen, built in and from the stand-in server, and a chosen wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SkinListActivityTest {
	private server.StandInServer server;
	private MainScreen screen;

	@Before
	public void start() throws Exception {
		server = new server.StandInServer(18080, new File("stubs/server/data"));
		server.start();
		screen = new MainScreen();
	}

	@After
	public void stop() {
		server.stop();
		screen.close();
	}

	/** Opens the skin list from the main screen's menu, with the intent the main screen started. */
	private ActivityController<SkinListActivity> openList() {
		screen.main.onSkinMenuItemClick();
		// Built from the intent passed to startActivityForResult, so whatever the main screen put
		// in it reaches the list.
		return Robolectric.buildActivity(SkinListActivity.class, shadowOf(screen.main).getNextStartedActivityForResult().intent).setup();
	}

	private Bitmap mainWallpaper() {
		// The wallpaper is the background of the content view's first child; the cast throws if it
		// is not a BitmapDrawable.
		return ((BitmapDrawable) ((ViewGroup) screen.main.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getBitmap();
	}

	@Test
	public void serverSkinsAreListedAndTheChosenWallpaperGoesBehindTheMainScreen() throws Exception {
		SkinListActivity list = openList().get();
		GridView grid = list.findViewById(R.id.skin_manager_gridview);
		// Five rows. The last server thumbnail being loaded means the server list has been merged
		// in.
		StandInRule.await(() -> grid.getAdapter().getCount() == 5 && SkinManager.getInstance().getSkinItems().get(4).getThumbnail() != null, 15);
		assertEquals("Sea", SkinManager.getInstance().getSkinItems().get(3).getName());

		// Position 3 is Sea, stored as id 4: built-ins hold 0 to 2 and server ids are shifted past
		// them, as the merge test shows.
		grid.performItemClick(null, 3, 3); // Sea: its wallpaper is fetched first
		StandInRule.await(() -> AppConfig.getSkinId(0) == 4, 15);
		Bitmap sea = mainWallpaper();
		// The very bitmap the manager holds, not a copy, is what the main screen shows.
		assertSame(SkinManager.getInstance().getWallpaperBitmap(), sea);
		grid.performItemClick(null, 1, 1); // a built-in skin
		// Runs the work the built-in choice posted, so the new id and background are in place.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppConfig.getSkinId(0));
		assertNotSame(sea, mainWallpaper());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the bytes as a device does
	public void backOutOfTheListAfterAWallpaperThatDoesNotDecode() throws Exception {
		File data = Files.createTempDirectory("data").toFile();
		new File(data, "files/skins").mkdirs();
		Files.write(new File(data, "files/skins/sea.png").toPath(), "not an image".getBytes());
		ActivityController<SkinListActivity> list = openList();
		GridView grid = list.get().findViewById(R.id.skin_manager_gridview);
		StandInRule.await(() -> grid.getAdapter().getCount() == 5, 15);
		// Swapped only after the list and thumbnails came from the good data, on the same port so
		// the stored URLs still apply.
		server.stop();
		server = new server.StandInServer(18080, data); // now serving a wallpaper that does not decode
		server.start();
		grid.performItemClick(null, 3, 3); // Sea
		StandInRule.await(() -> RuntimeEnvironment.getApplication().getString(R.string.skin_add_error).equals(ShadowToast.getTextOfLatestToast()), 15);
		// Back, then the rest of the lifecycle; any exception on the way fails the test.
		list.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.pause().stop().destroy();
		assertTrue(list.get().isDestroyed());
	}

	@Test
	public void destroyTheListWhileAWallpaperStillDownloads() throws Exception {
		ActivityController<SkinListActivity> list = openList();
		GridView grid = list.get().findViewById(R.id.skin_manager_gridview);
		StandInRule.await(() -> grid.getAdapter().getCount() == 5 && SkinManager.getInstance().getSkinItems().get(4).getThumbnail() != null, 15);
		server.stop();
		// The port must be free first, hence the stop above. A backlog of 1 on loopback is enough
		// for the one request.
		try (ServerSocket held = new ServerSocket(18080, 1, InetAddress.getLoopbackAddress())) { // takes the request, never answers
			// If the click sends no request, accept gives up after 15 s and the test fails.
			held.setSoTimeout(15000);
			grid.performItemClick(null, 3, 3); // Sea: its wallpaper download stays open
			try (Socket request = held.accept()) {
				// Destroyed while the connection is still held open, so the download has not
				// finished.
				list.pause().stop().destroy(); // as a rotation does
			}
		}
		assertTrue(list.get().isDestroyed());
	}

	@Test
	public void serverListIsMergedIntoStoredSkins() throws Exception {
		SkinDatabase db = new SkinDatabase(RuntimeEnvironment.getApplication()).open();
		// Id 9 is not in the server's list, so the merge must remove it.
		db.insertSkin(9, "Gone", "http://127.0.0.1:18080/files/skins/x.png", "http://127.0.0.1:18080/files/skins/y.png", null, null, 0, 1, 1L);
		new SkinListDownloader(RuntimeEnvironment.getApplication(), db, null).run();
		// A second run must not shift the server ids again.
		new SkinListDownloader(RuntimeEnvironment.getApplication(), db, null).run();
		List<String> rows = new ArrayList<String>();
		try (Cursor c = db.queryAll()) {
			while (c.moveToNext()) {
				// Only the file name after the last slash is kept, so rows compare without the
				// host.
				rows.add(c.getInt(c.getColumnIndex("wapaid")) + ":" + c.getString(c.getColumnIndex("thnaurl")).replaceAll(".*/", ""));
			}
		}
		db.close();
		// built-ins kept, server ids shifted past them once each, the skin the server no longer lists dropped
		assertEquals("[0:default, 1:thumbnail_default1, 2:thumbnail_default2, 4:sea-thumb.png, 5:forest-thumb.png]", rows.toString());
	}
}

package com.qm.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qm.browser.StandInRule;
import com.qm.browser.config.AppConfig;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabManager;
import com.qm.browser.uiframe.FavGridAddActivity;
import com.qm.browser.utils.DialogUtils;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 15-18: the start page as UiFrameController joins NavigationView into the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationViewTest {
	private static final String GRID_KEY = "file:///android_asset/page/page1.xml";
	private server.StandInServer server;
	private ActivityController<MainController> controller;
	private MainController main;

	@Before
	public void setUp() throws Exception {
		// The app keeps its context and start page for the life of the process: after an earlier
		// test ran the browser, start this one as a fresh process would.
		if (DialogUtils.appContext != null) {
			resetInstance(BrowserApp.class);
			resetInstance(NavigationPageRepository.class);
			resetInstance(NavigationImageIndex.class);
		}
		// The server listens on the port the page and icon URLs name and serves the files under
		// stubs/server/data.
		server = new server.StandInServer(18080, new File("stubs/server/data"));
		server.start();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Destroying the activity ends its work before the server stops.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	private static void resetInstance(Class<?> type) throws Exception {
		Field instance = type.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the main screen; unless the server's updates are wanted, the pages were checked just now. */
	private void startMain(boolean checkUpdates) {
		Application app = RuntimeEnvironment.getApplication();
		// "appfirst" false skips first-run handling. Fresh check times for the grid page and list
		// page stop the update requests.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("appfirst", false);
		if (!checkUpdates) {
			prefs.putLong(GRID_KEY, System.currentTimeMillis()).putLong("listpage_last_update_time", System.currentTimeMillis());
		}
		prefs.commit();
		// Granted ahead of time, so no permission prompt interrupts the start.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
		controller = Robolectric.buildActivity(MainController.class).setup();
		main = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private <T extends View> T find(Class<T> type) {
		List<T> found = findAll(main.getWindow().getDecorView(), type, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Depth-first, parent before children, so labels come in layout order.
	 */
	private static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findAll(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/** The labels of a grid's tiles, in order. */
	private static List<String> labels(NavGridView grid) {
		List<String> labels = new ArrayList<String>();
		for (TextView text : findAll(grid, TextView.class, new ArrayList<TextView>())) {
			labels.add(text.getText().toString());
		}
		return labels;
	}

	private static View tile(NavGridView grid, String label) {
		for (TextView text : findAll(grid, TextView.class, new ArrayList<TextView>())) {
			if (label.contentEquals(text.getText())) {
				// Clicks go to the icon, a sibling of the label in the same tile.
				return ((View) text.getParent()).findViewById(R.id.navgridicon);
			}
		}
		throw new AssertionError("no tile " + label + " in " + labels(grid));
	}

	/** The address the current tab loads; the tab shows itself only once the page has loaded. */
	private String tabUrl() throws Exception {
		// The frame and its tab manager are private fields and are reached by reflection.
		Field frame = MainController.class.getDeclaredField("mFrame");
		frame.setAccessible(true);
		Field tabs = frame.getType().getDeclaredField("tabManager");
		tabs.setAccessible(true);
		return shadowOf(((TabManager) tabs.get(frame.get(main))).getCurrentTab().getWebView()).getLastLoadedUrl();
	}

	@Test
	public void gridShowsBundledTilesWithIconsAndOpensSitesAndFolders() throws Exception {
		startMain(false);
		NavGridPage gridPage = find(NavGridPage.class);
		NavGridView grid = (NavGridView) gridPage.findViewById(R.id.navgridview);
		assertEquals("[Search, Wikipedia, News, Maps, Weather, Video, Books, More]", labels(grid).toString());
		// An icon from the assets at once; one the server hands out arrives and is cached.
		assertNotNull(((GridIcon) tile(grid, "Search")).getDrawable());
		// Icons from the server arrive off the main thread, so the test polls until the index
		// knows the cached file.
		StandInRule.await(() -> NavigationImageIndex.getInstance(main).resolvePath("http://127.0.0.1:18080/icons/weather.png") != null, 5);
		assertTrue(new File(NavigationImageIndex.getInstance(main).resolvePath("http://127.0.0.1:18080/icons/weather.png")).length() > 0);

		tile(grid, "More").performClick();
		idle();
		ChildGridPage child = find(ChildGridPage.class);
		NavGridView childGrid = (NavGridView) child.findViewById(R.id.childgridview);
		assertEquals("[GitHub, Stack Overflow, MDN, Archive]", labels(childGrid).toString());
		tile(childGrid, "MDN").performClick();
		idle();
		assertEquals("https://developer.mozilla.org/", tabUrl());
	}

	@Test
	public void listPageShowsBundledHtmlAndOpensLinksAndWebPageLoadsHomeUrl() throws Exception {
		startMain(false);
		NavListPage listPage = find(NavListPage.class);
		// Pages in the pager: grid, list, web, favourites; only the page shown gets the listener.
		find(NavViewPager.class).setCurrentItem(1);
		assertEquals("file:///android_asset/html/listpage.html", shadowOf(listPage).getLastLoadedUrl());
		assertEquals(AppConfig.getHomeWebUrl(null), shadowOf(find(NavWebPage.class)).getLastLoadedUrl());

		// True means the list page does not navigate itself; the link opens in the current tab
		// instead.
		assertTrue(shadowOf(listPage).getWebViewClient().shouldOverrideUrlLoading(listPage, "https://www.bbc.com/news"));
		idle();
		assertEquals("https://www.bbc.com/news", tabUrl());
	}

	@Test
	public void favouritesGridAddsOpensAndDeletesASite() throws Exception {
		startMain(false);
		FavGridPage favPage = find(FavGridPage.class);
		NavGridView grid = (NavGridView) favPage.findViewById(R.id.favgridview);
		find(NavViewPager.class).setCurrentItem(3);
		idle();
		int before = labels(grid).size();
		View addTile = tile(grid, main.getString(R.string.custom_nav_add_button_text));
		assertEquals(2, ((NavigationItem) ((NavigationItemList.ItemHolder) addTile.getTag()).getSource()).getType()); // the add entry's mark
		addTile.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		FavGridAddActivity add = Robolectric.buildActivity(FavGridAddActivity.class, intent).setup().get();

		// No address: the screen says so and stays.
		((EditText) add.findViewById(R.id.fav_site_editor_edit_title)).setText("Example");
		add.findViewById(R.id.fav_site_editor_button_add).performClick();
		assertEquals(main.getString(R.string.custom_nav_add_text_address_toast), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.fav_site_editor_edit_url)).setText("http://example.com/");
		add.findViewById(R.id.fav_site_editor_button_add).performClick();
		assertTrue(add.isFinishing());
		idle();
		assertEquals(before + 1, labels(grid).size());

		View example = tile(grid, "Example");
		example.performClick();
		idle();
		assertEquals("http://example.com/", tabUrl());

		// Long press, then "delete" from the context menu.
		example.showContextMenu();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Delete is found by its title, not by its position in the menu.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (main.getString(R.string.BookmarksListActivity_MenuDeleteCustomNav).contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
				menu.performItemClick(null, i, i);
			}
		}
		idle();
		assertEquals(before, labels(grid).size());
	}

	@Test
	public void gridAndListPagesTakeTheNewerPagesFromTheServer() throws Exception {
		startMain(true);
		NavGridView grid = (NavGridView) find(NavGridPage.class).findViewById(R.id.navgridview);
		NavListPage listPage = find(NavListPage.class);
		// Waits for both updates: a ninth grid tile, and a list page path ending in .html.
		StandInRule.await(() -> labels(grid).size() >= 9 && AppConfig.getListPagePath("").endsWith(".html"), 10);
		assertEquals("Archive", labels(grid).get(8));
		// A successful grid update stores its check time under the page's key.
		assertTrue(AppConfig.getLong(GRID_KEY, -1) > 0);
		// The server's list page carries version 2, and the downloaded file is what the list page
		// loads.
		assertEquals("2", new PageMetaReader(main, AppConfig.getListPagePath(null)).getPageVersion());
		assertEquals("file://" + AppConfig.getListPagePath(null), shadowOf(listPage).getLastLoadedUrl());
	}
}

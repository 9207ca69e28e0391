package com.qm.browser.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TabHost;

import com.qm.browser.StandInRule;
import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.config.AppConfig;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.tab.ImageProxyHandler;
import com.qm.browser.tab.TabManager;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.uiframe.BottomMenuBar;
import com.qm.browser.uiframe.UiFrameController;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.SharedPrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser's main screen as the splash hands on to it (consent given, permissions granted), and the taps the
 * jobs need from it.
 */
public class MainScreen {
	/**
	 * The bookmark and visit rows share this table, told apart by the bookmark and visits columns.
	 */
	public static final Uri BOOKMARKS = Uri.parse("content://com.shiguang.browser.bookmark.BookmarksContentProvider/bookmarks");
	public static final long DAY = 24L * 60 * 60 * 1000;
	public final ActivityController<MainController> controller;
	public final MainController main;
	public final UiFrameController frame;
	public final TabManager tabs;

	/** Starts the main screen on a fresh app, as the splash hands on to it. */
	public MainScreen() throws Exception {
		// freshApp must run before start so the activity and its singletons bind to this test's
		// application.
		freshApp();
		controller = start(null);
		main = controller.get();
		// Private fields are read by reflection. A renamed field in MainController or
		// UiFrameController fails here.
		frame = ReflectionHelpers.getField(main, "mFrame");
		tabs = ReflectionHelpers.getField(frame, "tabManager");
	}

	/** Destroys the screen and drops the process-wide singletons that hold this test's context. */
	public void close() {
		// The screen is destroyed first, while the singletons still exist for its teardown.
		controller.pause().stop().destroy();
		ReflectionHelpers.setStaticField(BrowserApp.class, "instance", null);
		ReflectionHelpers.setStaticField(BookmarkStore.class, "instance", null);
		ReflectionHelpers.setStaticField(HistoryManager.class, "instance", null);
	}

	/** Opens url in the current tab and reports its title as the WebView would once it loads. */
	public void visit(String url, String title) {
		frame.openUrlInCurrentTab(url);
		idle();
		// Robolectric's WebView reports no title, so the chrome client is called directly.
		tabs.getChromeClient().onReceivedTitle(tabs.getCurrentTab().getWebView(), title);
	}

	/** Waits for the history thread to have written rows rows. */
	public void awaitHistory(int rows) throws Exception {
		// >= lets rows from earlier visits count. Only rows with visits > 0 are history.
		StandInRule.await(() -> count("visits > 0") >= rows, 5);
		idle();
	}

	public int count(String selection) {
		android.database.Cursor c = main.getContentResolver().query(BOOKMARKS, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Moves the visit of url back by days, as if it had been made then. */
	public void age(String url, int days) {
		ContentValues values = new ContentValues();
		// days * DAY is a long product, e.g. 4 days gives now - 345,600,000 ms. Every row with
		// that url is moved.
		values.put("date", System.currentTimeMillis() - days * DAY);
		main.getContentResolver().update(BOOKMARKS, values, "url = ?", new String[] { url });
	}

	/** Taps the bottom bar's menu and the entry at position of its first page. */
	public void menu(int position) {
		// onSettings builds the setting dialog. Its grid is then reached by reflection, and
		// position doubles as the item id.
		frame.onSettings((BottomMenuBar) ReflectionHelpers.getField(frame, "bottomMenuBar"));
		GridView grid = ReflectionHelpers.getField(ReflectionHelpers.getField(frame, "settingDialog"), "menuGrid");
		grid.performItemClick(null, position, position);
		idle();
	}

	/** The bookmarks and history screen the menu's first entry starts, with the request main made. */
	public ShadowActivity.IntentForResult openBookmarksAndHistory() {
		menu(0);
		// The request is returned so receive() can hand main the result for the same intent.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Hands the result a finished screen left back to main, as the system does. */
	public void receive(ShadowActivity.IntentForResult request, Activity finished) {
		shadowOf(main).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Starts the activity a TabActivity's tab names, with that TabActivity as its parent. */
	public static Activity tab(TabActivity host, String tag) throws Exception {
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		// Falls back to the TabHost found by android.R.id.tabhost when getTabHost()'s shadow has
		// no spec for the tag.
		if (spec == null) {
			spec = shadowOf((TabHost) host.findViewById(android.R.id.tabhost)).getSpecByTag(tag);
		}
		Intent intent = shadowOf(spec).getContentAsIntent();
		ActivityController<? extends Activity> child = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		// The parent must be set before setup so the child already has it during creation. Results
		// later go through getParent().
		shadowOf(child.get()).setParent(host);
		return child.setup().get();
	}

	/** A context-menu entry as the list hands it to onContextItemSelected. */
	public static RoboMenuItem menuItem(int id, final ContextMenu.ContextMenuInfo info) {
		// Returns the given info, since a plain RoboMenuItem would return no menu info to
		// onContextItemSelected.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** The entries a list's long press shows. */
	public static List<CharSequence> contextMenu(Activity list, View view, ContextMenu.ContextMenuInfo info) {
		RoboMenu menu = new RoboMenu(list);
		// RoboMenu is not a ContextMenu. The proxy forwards the ContextMenu calls to it.
		list.onCreateContextMenu(ReflectionHelpers.createDelegatingProxy(ContextMenu.class, menu), view, info);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle());
		}
		return titles;
	}

	/**
	 * Forgets the app singletons that keep an earlier test's application (its context, its receivers) or
	 * its worker thread, which Robolectric stops after each test.
	 */
	public static void freshApp() throws Exception {
		for (Class<?> singleton : new Class<?>[] {BrowserApp.class, NetworkManager.class, DownloadManager.class,
				ImageProxyHandler.class}) {
			// Each listed class must keep a static field named instance, or getDeclaredField
			// throws.
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The old config is dropped and rebuilt on this test's application.
		AppConfig.release();
		Application app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		AppConfig.getInstance(app);
		// Set before any activity starts, so the main screen reads it on creation.
		SharedPrefsHelper.getInstance(app).putBoolean("appfirst", false);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static ActivityController<MainController> start(Intent intent) {
		ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class, intent).setup();
		// Lets work posted during creation run before the test looks at the screen.
		idle();
		return controller;
	}

	/** Presses a button of the latest dialog and lets its click arrive. */
	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	public static void idle() {
		// Runs only main-looper tasks. Work on other threads needs its own wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The WebView of the tab attached to the main screen (only the current tab is), or null. */
	public static TabWebView shownTab(MainController main) {
		return find(main.getWindow().getDecorView(), TabWebView.class);
	}

	/** The first view of type in view's tree (view itself included), or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		// The loop condition guards the ViewGroup cast, so a leaf view ends the search with null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static String lastLoaded(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}
}

package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.qm.browser.bookmark.BookmarksHistoryActivity;
import com.qm.browser.config.AppConfig;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadsListActivity;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecords;
import com.qm.browser.navigation.ChromeCallbacks;
import com.qm.browser.skin.SkinListActivity;
import com.qm.browser.systemsetting.AdjustBrightnessDialog;
import com.qm.browser.systemsetting.SystemSettingActivity;
import com.qm.browser.tab.Tab;
import com.qm.browser.tab.TabManager;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.uiframe.UiFrameController;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3-8 of the main screen, run from MainController the way a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	private static final String A = "http://127.0.0.1:18080/a.html";
	private static final String B = "http://127.0.0.1:18080/b.html";
	private MainScreen screen;
	private MainController main;
	private UiFrameController frame;
	private TabManager tabs;

	/**
	 * Each test gets its own MainScreen, and tearDown closes it. The fields only repeat its parts
	 * so tests can reach them directly.
	 */
	@Before
	public void setUp() throws Exception {
		screen = new MainScreen();
		main = screen.main;
		frame = screen.frame;
		tabs = screen.tabs;
	}

	@After
	public void tearDown() {
		screen.close();
	}

	/** Taps the address field, types the text in InputActivity, taps go and hands the result back. */
	private Activity type(String text) {
		// The address bar takes no text itself. A click starts InputActivity for a result, and
		// this helper then plays both activities.
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(InputActivity.class.getName(), request.intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the edit field and go button exist before text
		// is set.
		Activity input = Robolectric.buildActivity(InputActivity.class, request.intent).setup().get();
		((EditText) input.findViewById(R.id.input_edittext)).setText(text);
		input.findViewById(R.id.input_imagebutton).performClick();
		// Go finishes InputActivity. Robolectric does not pass its result back to the caller, so
		// the result code and intent are delivered by hand.
		assertTrue(input.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		// The load runs from posted work, so it has only happened after idling.
		MainScreen.idle();
		return input;
	}

	/** Types an address and lets the WebView record it in its history, as a page that loads does. */
	private TabWebView open(String url) {
		type(url);
		TabWebView web = tabs.getCurrentTab().getWebView();
		// loadUrl alone leaves the shadow's history empty. Pushing the entry is what gives the
		// back and forward tests a page stack.
		shadowOf(web).pushEntryToHistory(url);
		return web;
	}

	private String lastUrl() {
		return shadowOf(tabs.getCurrentTab().getWebView()).getLastLoadedUrl();
	}

	/**
	 * A tab with a parent view is on screen. The start page takes it out of the view tree, but the
	 * tab and its WebView are kept.
	 */
	private boolean webMode() {
		return tabs.getCurrentTab().getParent() != null;
	}

	/**
	 * Only key-down is sent, so back must act on key-down.
	 */
	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void job3_typedAddressOrWordsLoadInTheCurrentTab() {
		android.content.ContentResolver resolver = main.getContentResolver();
		// Three records of different types. Only the plain one and the type-2 one come back as
		// rows; the list carries a single header view.
		InputRecords.insertRecord(resolver, "Typed", "http://127.0.0.1:18080/typed.html");
		InputRecords.insertRecordWithType(resolver, "HotLink", "http://127.0.0.1:18080/link.html", 2);
		InputRecords.insertRecordWithType(resolver, "HotWord", "http://127.0.0.1:18080/hot.html", 3);
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity input = Robolectric.buildActivity(InputActivity.class, request).setup().get();
		((EditText) input.findViewById(R.id.input_edittext)).setText("typ");
		ListView list = input.findViewById(R.id.inputlist);
		assertEquals("hot words head", 1, list.getHeaderViewsCount());
		String shown = "";
		// The adapter counts the header views too, so the loop starts after them.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown += ((TextView) row.findViewById(R.id.BookmarkRow_Url)).getText() + " ";
		}
		// Row order: the stored plain record, then the three domain endings added to the typed
		// text, then the type-2 record.
		assertEquals("http://127.0.0.1:18080/typed.html typ.com typ.cn typ.net http://127.0.0.1:18080/link.html ", shown);

		Tab tab = tabs.getCurrentTab();
		// The address has no scheme and still loads in the same tab, not in a new one.
		type("127.0.0.1:18080/a.html");
		assertSame(tab, tabs.getCurrentTab());
		assertEquals(A, lastUrl());
		assertTrue(webMode());
		// Text with a space is not an address. It goes to the search engine with the space encoded
		// as %20.
		type("hello world");
		assertEquals(AppConfig.getSearchEngine() + "hello%20world", lastUrl());
		// An empty entry cancels the activity and leaves the last load and the tab count as they
		// were.
		Activity empty = type("");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertEquals(AppConfig.getSearchEngine() + "hello%20world", lastUrl());
		assertEquals(1, tabs.getTabCount());
	}

	@Test
	public void job4_titleBarStopReloadProgressAndTitle() {
		TabWebView web = open(A);
		View go = main.findViewById(R.id.top_title_bar_go_button);
		// The progress bar shows only between page start and 100.
		tabs.getWebClient().onPageStarted(web, A, null);
		tabs.getChromeClient().onProgressChanged(web, 50);
		android.widget.ProgressBar bar = main.findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(50, bar.getProgress());
		// While a page loads, the go button stops it, which the shadow records as onPause.
		go.performClick(); // stop
		assertTrue(shadowOf(web).wasOnPauseCalled());
		tabs.getChromeClient().onProgressChanged(web, 100);
		tabs.getChromeClient().onReceivedTitle(web, "Page A");
		// At 100 the bar becomes INVISIBLE, not GONE, and the go button turns into reload.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(tabs.getCurrentTab().getTitle(),
				((TextView) main.findViewById(R.id.top_title_bar_text_view)).getText().toString());
		go.performClick(); // reload
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void placeholderAddressesLoadOnceWithTheirValues() {
		TabWebView web = open(A);
		String link = "http://127.0.0.1:18080/p?c={MOPO_CID}&m={MOPO_HSM}";
		// A link with brace placeholders is taken over (true) and loaded once with them filled in.
		// The tab client and the start page handler must agree on this.
		assertTrue(tabs.getWebClient().shouldOverrideUrlLoading(web, link));
		assertFalse(lastUrl().contains("{MOPO_"));
		WebView nav = new WebView(main);
		// The start page handler is private to the frame, so it is read by reflection.
		ChromeCallbacks navEvents = ReflectionHelpers.getField(frame, "browserEventHandler");
		assertTrue(navEvents.shouldOverrideUrlLoading(nav, link));
		assertFalse(shadowOf(nav).getLastLoadedUrl().contains("{MOPO_"));
		// A plain link returns false and is left to the WebView.
		assertFalse(tabs.getWebClient().shouldOverrideUrlLoading(web, B));
	}

	@Test
	public void job5_backForwardAndHomeKeepTheTabPage() {
		open(A);
		TabWebView web = open(B);
		// The back button goes back once in the tab's WebView, and the shadow's URL follows the
		// pushed history.
		main.findViewById(R.id.back_button).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(A, web.getUrl());
		// At the first page, back leaves the tab's WebView and URL in place and shows the start
		// page instead.
		back(); // at the root page: back to the start page
		assertFalse(webMode());
		assertSame(web, tabs.getCurrentTab().getWebView());
		assertEquals(A, tabs.getCurrentUrl());
		// Forward from the start page shows the kept tab page again, on the same URL.
		main.findViewById(R.id.forward_button).performClick(); // forward from the start page
		assertTrue(webMode());
		assertEquals(A, tabs.getCurrentUrl());
		main.findViewById(R.id.home_button).performClick();
		assertFalse(webMode());
		assertSame(web, tabs.getCurrentTab().getWebView());
		// No dialog may exist yet, so the one checked next comes from this back press. Back on the
		// start page with one tab asks first and does not finish the activity.
		assertNull(ShadowDialog.getLatestDialog());
		back(); // the start page with one tab: the exit question
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void job6_eachMenuItemReachesItsResult() {
		TabWebView web = open(A);
		Object dialog = ReflectionHelpers.getField(frame, "settingDialog");
		GridView menu = ReflectionHelpers.getField(dialog, "menuGrid");
		GridView settings = ReflectionHelpers.getField(dialog, "settingGrid");
		// Indexed by menu position: 0-7 are in menuGrid and 8-13 in settingGrid. Null means the
		// item starts no activity that is checked by class.
		Class<?>[] screens = {BookmarksHistoryActivity.class, null, null, null, DownloadsListActivity.class, null, null, null,
				SystemSettingActivity.class, SkinListActivity.class, null, null, AdjustBrightnessDialog.class, null};
		// The request code each started screen is expected to use, at the same index as screens.
		int[] codes = {0, 0, 0, 0, 1, 0, 0, 0, 4, 5, 0, 0, 3, 0};
		for (int i = 0; i < screens.length; i++) {
			// An item click closes the popup, so the menu is opened again for every item.
			main.findViewById(R.id.setting_button).performClick();
			assertTrue(((PopupWindow) ReflectionHelpers.getField(dialog, "popupWindow")).isShowing());
			GridView grid = i < 8 ? menu : settings;
			// i % 8 is the position within its grid, for example i = 13 is settings position 5.
			grid.performItemClick(null, i % 8, i % 8);
			// This may be null where screens[i] is null, except at 6, where the share intent is
			// read.
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			if (screens[i] != null) {
				assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
				assertEquals(codes[i], started.requestCode);
			}
			switch (i) {
			case 2: assertEquals(1, shadowOf(web).getReloadInvocations()); break;
			case 3: assertFalse(web.getSettings().getLoadsImagesAutomatically()); break;
			case 5:
				assertEquals(View.GONE, main.findViewById(R.id.top_title_bar).getVisibility());
				// Item 5 hides the title bar. It is shown again here so the items after it run on
				// a normal screen.
				frame.toggleFullScreen();
				assertEquals(View.VISIBLE, main.findViewById(R.id.top_title_bar).getVisibility());
				break;
			case 6:
				assertEquals(Intent.ACTION_SEND, started.intent.getAction());
				assertEquals(A, started.intent.getStringExtra(Intent.EXTRA_TEXT));
				break;
			case 7: assertTrue(ShadowDialog.getLatestDialog().isShowing()); break;
			case 10: assertTrue(AppConfig.isNightMode(false)); break;
			case 11: assertTrue(AppConfig.isPrivateMode(false)); break;
			case 13: assertTrue(lastUrl().startsWith("http://feedback.example:9008/feedback/index?")); break;
			default: break;
			}
		}
	}

	@Test
	public void job7_tabsListSwitchCloseAndAtMostSix() {
		open(A);
		Tab first = tabs.getCurrentTab();
		Object list = ReflectionHelpers.getField(frame, "tabListDialog");
		View add = ReflectionHelpers.getField(list, "addTabButton");
		GridView grid = ReflectionHelpers.getField(list, "tabGrid");
		// i is the tab count expected after the add, 2 through 7. The seventh add is refused, so
		// the count stays at 6 and a toast appears.
		for (int i = 2; i <= 7; i++) {
			main.findViewById(R.id.pages_button).performClick();
			assertTrue(((PopupWindow) ReflectionHelpers.getField(list, "popupWindow")).isShowing());
			add.performClick();
			assertEquals(Math.min(i, 6), tabs.getTabCount());
		}
		assertEquals(main.getString(R.string.maxTabCountTip), ShadowToast.getTextOfLatestToast());
		// A newly added tab opens on the start page.
		assertFalse(webMode());
		open(B);
		main.findViewById(R.id.pages_button).performClick();
		ListAdapter cells = grid.getAdapter();
		// Cell 0's view is passed as the recycled view for cell 5. It must be refilled with "6."
		// and the current tab's title, not keep cell 0's text.
		View recycled = cells.getView(5, cells.getView(0, null, grid), grid);
		assertEquals("6." + tabs.getCurrentTab().getTitle(), ((TextView) recycled.findViewById(R.id.tab_manager_item_text)).getText());
		// Choosing a cell switches tabs and shows that tab's page, not the start page.
		grid.performItemClick(null, 0, cells.getItemId(0)); // switch to the first tab
		assertSame(first, tabs.getCurrentTab());
		assertTrue(webMode());
		assertEquals(A, lastUrl());
		main.findViewById(R.id.pages_button).performClick();
		// Closing cell 0 closes the first tab, which was current, so another tab becomes current.
		cells.getView(0, null, grid).findViewById(R.id.tab_manager_close).performClick();
		assertEquals(5, tabs.getTabCount());
		assertFalse(tabs.getCurrentTab() == first);
	}

	@Test
	public void pausingAllTabsPausesTheirPagesAndResumingResumesThem() {
		TabWebView web = open(A);
		tabs.pauseAllTabs();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		tabs.resumeAllTabs();
		assertTrue(shadowOf(web).wasOnResumeCalled());
	}

	@Test
	public void aBackgroundTabThatFinishesLeavesTheCurrentTabAlone() {
		ChromeCallbacks navEvents = ReflectionHelpers.getField(frame, "browserEventHandler");
		navEvents.onLoadUrl(A); // a site tapped on the start page loads hidden until it finishes
		Tab background = tabs.getCurrentTab();
		assertEquals(View.INVISIBLE, background.getVisibility());
		frame.canAddTab();
		navEvents.onLoadUrl(B);
		Tab current = tabs.getCurrentTab();
		// The background load finishes first. It becomes visible with state 2, while the current
		// tab stays hidden with state 3 until its own load ends.
		tabs.getChromeClient().onProgressChanged(background.getWebView(), 100);
		assertEquals(View.INVISIBLE, current.getVisibility());
		assertEquals(3, current.getTabDisplayState());
		assertEquals(View.VISIBLE, background.getVisibility());
		assertEquals(2, background.getTabDisplayState());
		tabs.getChromeClient().onProgressChanged(current.getWebView(), 100);
		assertEquals(View.VISIBLE, current.getVisibility());
	}

	@Test
	public void portalDownloadsNamedWithALonePercentSignAreAdded() {
		// A portal page. A lone % in the file name is not a valid escape, and the name must be
		// kept as given.
		TabWebView web = open("http://m.portal.example/list.html");
		String fromTab = "http://127.0.0.1:18080/get?id=1";
		web.onDownloadStart(fromTab, "UA", "attachment; filename=\"50%.apk\"", "application/octet-stream", 10);
		String fromStartPage = "http://127.0.0.1:18080/get?id=2";
		ChromeCallbacks navEvents = ReflectionHelpers.getField(frame, "browserEventHandler");
		// The start page path also passes the page the download came from.
		navEvents.onDownloadStart(fromStartPage, "UA", "attachment; filename=\"60%.apk\"", "application/octet-stream", 10,
				"http://m.mopo.com/list");
		assertEquals("50%.apk", DownloadManager.getInstance().findTaskByUrl(fromTab).getFileName());
		assertEquals("60%.apk", DownloadManager.getInstance().findTaskByUrl(fromStartPage).getFileName());
	}

	@Test
	public void job8_contextMenuOpensALinkInANewTabAndSavesAnImage() {
		TabWebView web = open(A);
		Tab tab = tabs.getCurrentTab();
		// An image inside a link gives two items: open in a new tab first, then download the
		// image.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
				"http://127.0.0.1:18080/img.png"));
		ContextMenu menu = new ContextMenuBuilder(main);
		web.createContextMenu(menu);
		assertEquals(main.getString(R.string.WebUrlOpenInTab), menu.getItem(0).getTitle());
		assertEquals(main.getString(R.string.Main_MenuDownloadImage), menu.getItem(1).getTitle());

		assertTrue(tab.onMenuItemClick(menu.getItem(1)));
		// The download screen is started through the application context, so it is read from the
		// application's shadow.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(download.getComponent().getClassName().startsWith("com.qm.browser.download.Download"));

		assertTrue(tab.onMenuItemClick(menu.getItem(0)));
		// The WebView answers requestFocusNodeHref by filling in the link and sending the message.
		Handler handler = ReflectionHelpers.getField(tab, "handler");
		// The shadow's requestFocusNodeHref sends nothing back, so the reply is posted to the
		// tab's handler with the "url" key the tab reads.
		Message href = handler.obtainMessage(0);
		href.getData().putString("url", B);
		href.sendToTarget();
		MainScreen.idle();
		assertEquals(2, tabs.getTabCount());
		// The new tab records the tab the link came from as its parent.
		assertSame(tab, tabs.getCurrentTab().getParentTab());
		assertEquals(B, lastUrl());
		assertTrue(webMode());
		assertNotNull(tabs.getCurrentTab().getParent());
	}
}

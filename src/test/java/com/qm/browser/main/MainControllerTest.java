package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qm.browser.navigation.NavGridView;
import com.qm.browser.navigation.NavigationDao;
import com.qm.browser.navigation.NavigationItem;
import com.qm.browser.push.PushHelper;
import com.qm.browser.push.PushMessage;
import com.qm.browser.config.AppConfig;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.uiframe.BottomMenuBar;
import com.qm.browser.uiframe.TopTitleBar;
import com.shiguang.browser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 9, 10, 12 and 13 of the main screen, run from MainController as a user or the system does. */
@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {
	/**
	 * Robolectric's WebView only records the loaded address, so nothing needs to listen on it.
	 */
	private static final String PAGE = "http://127.0.0.1:18080/news.html";
	private Application app;

	@Before
	public void setUp() throws Exception {
		MainScreen.freshApp();
		app = RuntimeEnvironment.getApplication();
	}

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	private static Intent action(String action, String url) {
		return new Intent(action, Uri.parse(url));
	}

	/**
	 * Positions as the tests use them: 0 adds a bookmark, 1 adds a navigation item, and 2 starts
	 * AddWebPageToShortcut. The idle lets the resulting toast or start arrive.
	 */
	private void chooseAddTo(MainController main, int position) {
		main.findViewById(R.id.top_title_bar_bookmark_button).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.addto_listview);
		list.performItemClick(null, position, 0);
		MainScreen.idle();
	}

	@Test
	public void browserOpensWithTitleBarBottomBarStartPageAndOneTab() {
		// An intent with no data opens the start page.
		MainController main = MainScreen.start(new Intent()).get();

		assertTrue(((TopTitleBar) main.findViewById(R.id.top_title_bar)).isShown());
		assertTrue(((BottomMenuBar) main.findViewById(R.id.bottom_menu_bar)).isShown());
		NavGridView grid = shownGrid(main.getWindow().getDecorView());
		assertNotNull("no start page grid shown", grid);
		assertTrue(grid.getAdapter().getCount() > 0);
		// The page counter reads "1" while a single tab is open.
		assertEquals("1", ((TextView) main.findViewById(R.id.page_number)).getText().toString());
	}

	/**
	 * A depth-first search. isShown() skips grids that are present but hidden.
	 */
	private static NavGridView shownGrid(View view) {
		if (view instanceof NavGridView && view.isShown()) {
			return (NavGridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				NavGridView found = shownGrid(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void addToPopupAddsNavigationAndShortcut() {
		MainController main = MainScreen.start(new Intent(app, MainController.class)).get();
		// On the start page there is no web page to add.
		chooseAddTo(main, 0);
		assertEquals(app.getString(R.string.addBookmarkNoWebTip), ShadowToast.getTextOfLatestToast());

		// Loads PAGE so Add To has a web page to add.
		main.onNewIntent(action("skymobi.intent.action.OPENSHORTCUT", PAGE));
		MainScreen.idle();
		chooseAddTo(main, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.custom_nav_add_success)));
		boolean found = false;
		for (NavigationItem item : NavigationDao.getInstance(app).getItems()) {
			found |= PAGE.equals(item.getSourceUrl());
		}
		assertTrue(found);
		// Adding the same url again reports that it exists.
		chooseAddTo(main, 1);
		assertEquals(app.getString(R.string.custom_nav_add_exist), ShadowToast.getTextOfLatestToast());

		chooseAddTo(main, 2);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AddWebPageToShortcut.class.getName(), started.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(AddWebPageToShortcut.class, started).setup().get();
		dialog.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The install request is the latest broadcast.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals(((EditText) dialog.findViewById(R.id.EditBookmarkActivity_TitleValue)).getText().toString(),
				install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut must resolve back to MainController with PAGE as its data.
		assertEquals(MainController.class.getName(),
				app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
		assertEquals(PAGE, shortcut.getDataString());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void openedFromOutsideLoadsTheAddress() {
		// The controller is kept so later intents arrive through newIntent, as the system delivers
		// them to a running activity.
		ActivityController<MainController> controller = MainScreen.start(view("http://127.0.0.1:18080/a.html"));
		MainController main = controller.get();
		assertEquals("http://127.0.0.1:18080/a.html", MainScreen.lastLoaded(MainScreen.shownTab(main)));

		PushMessage message = new PushMessage();
		message.setId("7");
		message.setType("1");
		message.setTitle("News");
		message.setContent("Read it");
		message.setUrl("http://127.0.0.1:18080/push.html");
		// A type "1" push posts a notification. Its content intent is then delivered like the
		// outside intents below.
		PushHelper.showNotification(app, message);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		Intent push = shadowOf(notification.contentIntent).getSavedIntent();

		List<Intent> intents = new ArrayList<Intent>();
		intents.add(view("https://127.0.0.1:18080/b.html"));
		intents.add(action("skymobi.intent.action.OPENSHORTCUT", "http://127.0.0.1:18080/c.html"));
		intents.add(action("com.skymobi.browser.LAUNCHER", "http://127.0.0.1:18080/d.html"));
		intents.add(push);
		for (Intent intent : intents) {
			// Each intent must resolve to MainController through the manifest, or the system would
			// never deliver it there.
			assertEquals(MainController.class.getName(),
					app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
			controller.newIntent(intent);
			MainScreen.idle();
			assertEquals(intent.getDataString(), MainScreen.lastLoaded(MainScreen.shownTab(main)));
		}
		// A push of another type opens nothing.
		TabWebView shown = MainScreen.shownTab(main);
		// pushType "2" must leave the shown tab and its last loaded url untouched.
		controller.newIntent(action("skymobi.intent.action.PUSH", "http://127.0.0.1:18080/e.html").putExtra("pushType", "2"));
		MainScreen.idle();
		assertSame(shown, MainScreen.shownTab(main));
		assertEquals("http://127.0.0.1:18080/push.html", MainScreen.lastLoaded(shown));
	}

	@Test
	public void exitDialogClearsOnExit() {
		ActivityController<MainController> controller = MainScreen.start(new Intent(app, MainController.class));
		MainController main = controller.get();
		// The cookie is set so that clearing on exit can be observed.
		CookieManager.getInstance().setCookie(PAGE, "sid=1");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		CheckBox clear = MainScreen.find(dialog.getWindow().getDecorView(), CheckBox.class);
		// The clear-on-exit box starts unchecked, and clicking it turns the setting on.
		assertFalse(clear.isChecked());
		clear.performClick();
		MainScreen.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(AppConfig.isExitClearHistory(false));
		assertNull(CookieManager.getInstance().getCookie(PAGE));
		// The normal-exit flag is checked only after the activity is destroyed.
		controller.pause().stop().destroy();
		assertTrue(AppConfig.isNormalExit(false));
	}

	@Test
	public void exitFlagsWithoutDialog() {
		// With the exit dialog off, back at the root page twice exits and clear-on-exit off keeps the session.
		AppConfig.setExitBrowserHint(false);
		MainController main = MainScreen.start(new Intent(app, MainController.class)).get();
		CookieManager.getInstance().setCookie(PAGE, "sid=1");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back only warns and keeps the browser running.
		assertEquals(app.getString(R.string.replace_quitConfirm), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// Clear-on-exit was never turned on in this fresh app, so the cookie stays.
		assertEquals("sid=1", CookieManager.getInstance().getCookie(PAGE));
		// The menu's exit item exits at once.
		MainController second = MainScreen.start(new Intent(app, MainController.class)).get();
		second.onExitBrowserMenuItemClick();
		assertTrue(second.isFinishing());
	}
	@Test
	public void backOnAJavaScriptConfirmCancelsIt() {
		MainController main = MainScreen.start(view(PAGE)).get();
		TabWebView web = MainScreen.shownTab(main);
		// The receiver ignores results, since only cancellation is checked.
		JsResult confirm = new JsResult(result -> { });
		assertTrue(web.getWebChromeClient().onJsConfirm(web, PAGE, "sure?", confirm));
		ShadowDialog.getLatestDialog().onBackPressed();
		MainScreen.idle();
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	@Test
	public void linksToAppsThatAreMissingLeaveTheBrowserRunning() {
		MainController main = MainScreen.start(view(PAGE)).get();
		TabWebView web = MainScreen.shownTab(main);
		// With checkActivities(true), starting an activity that nothing resolves throws. Each link
		// must be handled without the browser finishing.
		shadowOf(app).checkActivities(true); // no app store, dialler, messages or mail app
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=a.b"));
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "sms:10086"));
		// The mailto link comes with an email hit-test result, as a tap on an address gives.
		shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
				WebView.HitTestResult.EMAIL_TYPE, "a@b.c"));
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@b.c"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void pageDialogsAndLinks() {
		MainController main = MainScreen.start(view(PAGE)).get();
		TabWebView web = MainScreen.shownTab(main);
		WebViewClient client = web.getWebViewClient();
		WebChromeClient chrome = web.getWebChromeClient();

		// Links to other apps.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
		assertEquals("tel:10086", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hi"));
		Intent sms = shadowOf(main).getNextStartedActivity();
		// The query's body moves into the sms_body extra and is stripped from the uri.
		assertEquals("sms:10086", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=a.b"));
		// Market links are started with the browsable category.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(client.shouldOverrideUrlLoading(web, "wtai://wp/mc;10010"));
		assertEquals("tel:10010", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
				WebView.HitTestResult.EMAIL_TYPE, "a@b.c"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
		assertEquals("mailto:a@b.c", shadowOf(main).getNextStartedActivity().getDataString());
		// A web link stays in the tab.
		shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE));
		// False lets the WebView load the link itself, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/next.html"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// JavaScript alert, confirm and prompt.
		final List<String> answers = new ArrayList<String>();
		// Records the prompt's text, or the boolean result for an alert or confirm.
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				answers.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult()
						: String.valueOf(result.getResult()));
			}
		};
		assertTrue(chrome.onJsAlert(web, PAGE, "hello", new JsResult(receiver)));
		MainScreen.press(DialogInterface.BUTTON_POSITIVE);
		JsResult confirm = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(web, PAGE, "sure?", confirm));
		// The cancelled confirm adds no entry. The answers are therefore the alert's true and the
		// prompt's text.
		MainScreen.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		assertTrue(chrome.onJsPrompt(web, PAGE, "name?", "x", new JsPromptResult(receiver)));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.JavaScriptPromptInput)).setText("Ann");
		MainScreen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[true, Ann]", answers.toString());

		// HTTP authentication.
		final List<String> auth = new ArrayList<String>();
		client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				// False makes the client ask with its login dialog.
				return false;
			}

			@Override
			public void proceed(String username, String password) {
				auth.add(username + ":" + password);
			}
		}, "127.0.0.1", "site");
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText("u");
		((EditText) login.findViewById(R.id.password_edit)).setText("p");
		MainScreen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[u:p]", auth.toString());

		// Form resubmission in the current tab asks first.
		final List<Integer> sent = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		};
		// Message 0 is the no-resend answer and message 1 the resend. The positive button must
		// send only 1.
		client.onFormResubmission(web, handler.obtainMessage(0), handler.obtainMessage(1));
		MainScreen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[1]", sent.toString());

		// Full-screen video covers the window until back.
		View video = new View(main);
		final boolean[] hidden = {false};
		chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		// The video sits in a container placed directly under the decor view.
		assertSame(main.getWindow().getDecorView(), video.getParent().getParent());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertNull(video.getParent());
		// Back hides the video and removes its container, leaving the decor with its one child,
		// and does not exit.
		assertEquals(1, ((ViewGroup) main.getWindow().getDecorView()).getChildCount());
		assertFalse(main.isFinishing());
	}
}

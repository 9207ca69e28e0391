package com.qm.browser.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.qm.browser.StandInRule;
import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.config.AppConfig;
import com.qm.browser.input.InputRecords;
import com.qm.browser.main.AboutUs;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.main.MainController;
import com.qm.browser.main.MainScreen;
import com.qm.browser.tab.TabManager;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.uiframe.UiFrameController;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.SharedPrefsHelper;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 25, 26 and 29: the settings screen, the brightness dialog and the preference screens, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {
	private ActivityController<MainController> main;

	@Before
	public void startMain() {
		// Stored before setup, so the main activity reads appfirst already false.
		SharedPrefsHelper.getInstance(RuntimeEnvironment.getApplication()).putBoolean("appfirst", false);
		main = Robolectric.buildActivity(MainController.class).setup();
	}

	@After
	public void stopMain() {
		main.destroy();
		// BrowserApp keeps the first context it was given; the next test brings its own.
		ReflectionHelpers.setStaticField(BrowserApp.class, "instance", null);
	}

	/** Follows the main screen to the activity it started for a result and builds it. */
	private <T extends Activity> T follow(Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		shadowOf(main.get()).getNextStartedActivity(); // the same start, kept in both lists
		// Fails if the main screen started any other screen first.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private static void clickRow(SystemSettingActivity settings, int position) {
		ListView list = settings.findViewById(R.id.system_setting_listview);
		// Idling before lays the rows out; idling after runs what the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		// Rows past the last laid-out child get that child as their view while keeping their own
		// position, for example position 18 with 10 children uses child 9.
		list.performItemClick(list.getChildAt(Math.min(position, list.getChildCount() - 1)), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickPopup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}
	@Test
	public void settingsRowsAreStoredAndReadBackByTabsAndExit() {
		// Opens a page so a tab exists whose settings must follow the choices below.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/home.html")));
		TabWebView tab = MainScreen.shownTab(main.get());
		main.get().onSettingMenuItemClick();
		SystemSettingActivity settings = follow(SystemSettingActivity.class);

		clickRow(settings, 1);
		clickPopup(R.id.popup_text_size_far);
		clickRow(settings, 2);
		clickPopup(R.id.popup_image_quality_low);
		// Rows 13 and 9 open no popup. The checks below and the exit at the end depend on them.
		clickRow(settings, 13);
		clickRow(settings, 9);
		// The choices reach the tab that was already open, not only new ones.
		assertEquals(WebSettings.ZoomDensity.FAR, tab.getSettings().getDefaultZoom());
		assertFalse(tab.getSettings().getLoadWithOverviewMode());
		// The low choice is stored as "30"; "100" is only what comes back when nothing is stored.
		assertEquals("30", AppConfig.getImageQuality("100"));

		clickRow(settings, 11);
		// Row 11 leaves to the system settings screen rather than a screen of the browser.
		assertEquals("android.settings.SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
		clickRow(settings, 18);
		assertEquals(AboutUs.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// The exit hint is off now, so the menu's exit leaves at once without the dialog.
		main.get().onExitBrowserMenuItemClick();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void clearRecordsClearsEachTickedKind() throws Exception {
		// One record of each kind, so every kind has something to clear.
		BookmarkStore.addBookmark("kept?", "http://127.0.0.1:18080/a.html");
		BookmarkStore.addHistory("seen", "http://127.0.0.1:18080/b.html", null);
		InputRecords.insertRecord(RuntimeEnvironment.getApplication().getContentResolver(), "typed", "http://127.0.0.1:18080/c.html");
		CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "k=v");
		main.get().onSettingMenuItemClick();
		SystemSettingActivity settings = follow(SystemSettingActivity.class);

		clickRow(settings, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// a shown window cannot change its type, and a system dialog needs a system permission
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, dialog.getWindow().getAttributes().type);
		ListView kinds = dialog.findViewById(R.id.clear_record_gridview);
		kinds.performItemClick(null, 1, 1); // cache on
		kinds.performItemClick(null, 3, 3); // bookmarks on: all six now
		dialog.findViewById(R.id.clear_record_ok).performClick();
		// Clearing finishes off the main thread; the toast shows it is done.
		StandInRule.await(() -> settings.getString(R.string.Commons_ClearedRecords).equals(ShadowToast.getTextOfLatestToast()), 5);

		assertTrue(shadowOf(WebViewDatabase.getInstance(settings)).wasClearFormDataCalled());
		assertEquals(null, CookieManager.getInstance().getCookie("http://127.0.0.1:18080/"));
		try (Cursor bookmarks = BookmarkStore.queryBookmarks(2); Cursor history = BookmarkStore.queryHistory();
				Cursor input = InputRecords.queryInputEntries(settings.getContentResolver())) {
			assertEquals(0, bookmarks.getCount());
			assertEquals(0, history.getCount());
			assertEquals(0, input.getCount());
		}
	}

	@Test
	public void brightnessDialogStoresDayAndNightLevels() {
		main.get().onLightMenuItemClick();
		AdjustBrightnessDialog day = follow(AdjustBrightnessDialog.class);
		drag(day, 10); // below the floor: kept at 35
		day.findViewById(R.id.modenight_ok).performClick();
		assertEquals(35, AppConfig.getScreenBrightness());

		// Night mode is on, so the dialog now edits the night level.
		main.get().onNightModeMenuItemClick();
		main.get().onLightMenuItemClick();
		AdjustBrightnessDialog night = follow(AdjustBrightnessDialog.class);
		drag(night, 80);
		night.findViewById(R.id.modenight_ok).performClick();
		assertEquals(80, AppConfig.getScreenBrightness());
		// The window takes the level over 255, here 80 / 255 ≈ 0.314.
		assertEquals(80 / 255f, main.get().getWindow().getAttributes().screenBrightness, 0.001f);
		main.get().onLightMenuItemClick();
		// Reopened, the dialog starts at the stored night level.
		assertEquals(80, ((SeekBar) follow(AdjustBrightnessDialog.class).findViewById(R.id.modenight_seekbar)).getProgress());
		main.get().onNightModeMenuItemClick(); // back to day: the day level is applied
		// 35 / 255 ≈ 0.137.
		assertEquals(35 / 255f, main.get().getWindow().getAttributes().screenBrightness, 0.001f);

		// The dialog returns; settings starts at the stored level, and follow system ticked there
		// reaches the browser when it comes back to the front.
		shadowOf(main.get()).receiveResult(new Intent(main.get(), AdjustBrightnessDialog.class), Activity.RESULT_CANCELED, null);
		main.get().onSettingMenuItemClick();
		// Paused here so the resume below makes the main screen read the brightness again.
		main.pause();
		SystemSettingActivity settings = follow(SystemSettingActivity.class);
		assertEquals(35 / 255f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
		clickRow(settings, 3);
		AdjustBrightnessDialog fromSettings = Robolectric.buildActivity(AdjustBrightnessDialog.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		fromSettings.findViewById(R.id.modenight_follow_system).performClick();
		fromSettings.findViewById(R.id.modenight_ok).performClick();
		main.resume();
		// -1 leaves the window to the system brightness.
		assertEquals(-1f, main.get().getWindow().getAttributes().screenBrightness, 0.001f);
	}

	private static void drag(AdjustBrightnessDialog dialog, int level) {
		SeekBar bar = dialog.findViewById(R.id.modenight_seekbar);
		// Drag mimics a finger: start tracking, move, then report the change with fromUser true.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(level);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, level, true);
	}

	@Test
	public void screenBrightnessFollowsModeAndCheckbox() {
		// Stores 120 as the day level and 60 as the night level.
		BrightnessManager.getInstance().setBrightness(120);
		AppConfig.setBrowserScreenBrightNight(60);
		assertEquals(120, AppConfig.getScreenBrightness());
		AppConfig.setBrightnessCheckbox(true);
		// With the checkbox ticked in day mode the level is -1, the system's.
		assertEquals(-1, AppConfig.getScreenBrightness());
		AppConfig.setNightMode(true);
		// In night mode the ticked checkbox gives 35, neither -1 nor the stored 60.
		assertEquals(35, AppConfig.getScreenBrightness());
		AppConfig.setBrightnessCheckbox(false);
		assertEquals(60, AppConfig.getScreenBrightness());
	}

	@Test
	public void preferenceScreensStoreTheirChoice() {
		main.get().onSettingMenuItemClick();
		SystemSettingActivity settings = follow(SystemSettingActivity.class);
		clickRow(settings, 14);
		HomepagePreferenceActivity home = Robolectric.buildActivity(HomepagePreferenceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// Position 2 takes the URL typed into the text field.
		choose(home, 2, "http://127.0.0.1:18080/home.html");
		// "about:start" only comes back when no home page is stored.
		assertEquals("http://127.0.0.1:18080/home.html", AppConfig.getHomePageUrl("about:start"));
		clickRow(settings, 15);
		UserAgentPreferenceActivity agent = Robolectric.buildActivity(UserAgentPreferenceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		choose(agent, 1, null);
		// A fresh activity must read the stored choice back.
		agent = Robolectric.setupActivity(UserAgentPreferenceActivity.class);
		assertEquals(1, ((Spinner) agent.findViewById(R.id.SpinnerCustomPreference_Spinner)).getSelectedItemPosition());
		assertEquals(AppConstants.userAgent, ((EditText) agent.findViewById(R.id.SpinnerCustomPreference_EditText)).getText().toString());
		UiFrameController frame = ReflectionHelpers.getField(main.get(), "mFrame");
		// canAddTab opens a new tab, whose web view takes the stored agent.
		frame.canAddTab(); // a new tab starts from the stored agent
		TabManager tabs = ReflectionHelpers.getField(frame, "tabManager");
		// The stored agent is followed by "Portal/" and whatever the browser appends.
		assertTrue(tabs.getCurrentTab().getWebView().getSettings().getUserAgentString().startsWith(AppConstants.userAgent + "Portal/"));
	}

	private static void choose(Activity screen, int position, String custom) {
		((Spinner) screen.findViewById(R.id.SpinnerCustomPreference_Spinner)).setSelection(position);
		// Idling lets the selection listener run before the text is set, so it cannot overwrite
		// the typed URL.
		shadowOf(Looper.getMainLooper()).idle();
		if (custom != null) {
			((EditText) screen.findViewById(R.id.SpinnerCustomPreference_EditText)).setText(custom);
		}
		screen.findViewById(R.id.SpinnerCustomPreference_BtnOk).performClick();
		// OK stores the choice and finishes the screen.
		assertTrue(screen.isFinishing());
	}
}

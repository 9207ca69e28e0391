/*
 * Acts as the browser's main activity: it boots the app through a synchronous chain of init steps,
 * builds the tab and web UI in a UiFrameController, and feeds URLs from incoming intents into it.
 * As the frame's action listener it turns menu choices into launches of other activities. Their
 * results come back through onActivityResult, keyed by request code. It also intercepts special
 * URL schemes and hands them to other apps. Lifecycle callbacks persist active time, page visits
 * and pause time in AppConfig, so usage can be reported on a later resume. Web video full screen
 * is shown by placing a black overlay container in the window's decor view.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.qm.browser.bookmark.BookmarksHistoryActivity;
import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.download.DownloadsListActivity;
import com.qm.browser.history.HistoryManager;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecords;
import com.qm.browser.push.PushHelper;
import com.qm.browser.skin.SkinChangeListener;
import com.qm.browser.skin.SkinListActivity;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.systemsetting.AdjustBrightnessDialog;
import com.qm.browser.systemsetting.BrightnessListener;
import com.qm.browser.systemsetting.BrightnessManager;
import com.qm.browser.systemsetting.DefaultBrowserDialog;
import com.qm.browser.systemsetting.SystemSettingActivity;
import com.qm.browser.uiframe.FrameActionListener;
import com.qm.browser.uiframe.UiFrameController;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.ImageUtils;
import com.qm.browser.utils.LogUtils;
import com.shiguang.browser.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MainController extends Activity implements ExitAlertDialog.ExitAlertDialogListener, SkinChangeListener, BrightnessListener, FrameActionListener {
	/**
	 * mInitStep moves from 0 through the step numbers to INIT_STATE_NORMAL once browserInitStep3
	 * has built the frame. handleResume does nothing until it equals INIT_STATE_NORMAL.
	 */
	private static final int INIT_STATE_START_PAGE = 0;
	private static final int INIT_STATE_NORMAL = 1;
	private int mInitStep = INIT_STATE_START_PAGE;

	public static final String SCHEME_TEL = "tel:";
	public static final String SCHEME_MAILTO = "mailto:";
	public static final String SCHEME_GEO = "geo:0,0?q=";
	public static final String SCHEME_MARKET = "market://";
	public static final String SCHEME_WTAI = "wtai://wp/";
	public static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
	public static final String SCHEME_WTAI_SD = "wtai://wp/sd;";
	public static final String SCHEME_WTAI_AP = "wtai://wp/ap;";
	public static final String SCHEME_SMS = "sms:";

	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static MainController mMainContext;
	private final int HANDLER_CREATE_START = 1;
	/**
	 * A message whose what is HANDLER_CREATE_START runs the init chain and then handleResume, the
	 * same pair onCreate runs directly in its start-page branch.
	 */
	private Handler mInitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_CREATE_START:
				browserInitStep0();
				handleResume();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Missing keys read as 0. On the first resume, for example, the stored pause time is 0, so now
	 * minus 0 exceeds any statistics interval.
	 */
	private long ConfigGetLong(String key) {
		return AppConfig.getLong(key, 0);
	}

	/**
	 * Each init step calls the next directly, so when this returns the whole chain has run,
	 * including creating mFrame and handling the launch intent.
	 */
	private void browserInitStep0() {
		mInitStep = INIT_STATE_START_PAGE;
		DialogUtils.currentActivity = this;
		BrowserApp.getOrCreate(this);

		BrowserApp.getInstance().initContext();
		// First-run setup decides whether the home-screen shortcut is to be created from the startup
		// mode and the prompt flag, and then records the current version.
		if (AppConfig.getFirstLogin(true)) {
			if (AppConfig.isEnabled(1)) {
				if (!AppConfig.getCreateShortcutAlready(false)) {
					AppConfig.setCreateShortcutFirstCreate(true);
				}
			} else {
				AppConfig.setCreateShortcutFirstCreate(false);
			}
			AppConfig.setFirstLogin(false);
			// Writes the stored home URL back only when it is not the no-page marker.
			if (!AppConfig.getHomeUrl().equals(AppConstants.noPageUrl)) {
				AppConfig.setHomeUrl(AppConfig.getHomeUrl());
			}
			AppConfig.setBrowserVersion(AppConfig.getCurrentVersion());
		}
		LogUtils.writeErrorLog(this);
		browserInitStep1();
	}

	private void browserInitStep1() {
		mInitStep = 1;
		browserInitStep2();
	}

	private void browserInitStep2() {
		mInitStep = 2;
		// Modules are initialized before step 3 builds the frame, and the frame is built after
		// them.
		BrowserApp.getInstance().initModules();
		browserInitStep3();
	}

	private void browserInitStep3() {
		mInitStep = 3;
		AppConfig.setCompleteExit(false);
		// Creates mFrame. Every later use of mFrame in this method and in handleResume depends on
		// this call.
		displayContentPage();
		ActivityHelper.startSession(this);
		ActivityHelper.disableTracking();
		mPageVisitCount = 0;
		// The state becomes normal only after the frame exists, because handleResume calls
		// mFrame.resumeCurrent.
		mInitStep = INIT_STATE_NORMAL;
		onExitFullScreen();

		// 从系统浏览器接收的协议链接进行展示url
		Intent intent = getIntent();
		String action = intent.getAction();

		// On the launch path, the shortcut, VIEW and launcher actions all load the data URI into
		// the current tab. onNewIntent uses openUrlIfEmpty for most of them instead.
		if (action != null && action.equals("skymobi.intent.action.OPENSHORTCUT")) {
			// 启动桌面快捷开
			Uri uri = intent.getData();
			if (uri != null) {
				mFrame.openUrlInCurrentTab(uri.toString());
				Statistics.getInstance().recordEvent(9, 4, uri.toString(), 1);
			}
		} else if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				mFrame.openUrlInCurrentTab(uri.toString());
				Statistics.getInstance().recordEvent(9, 4, uri.toString(), 1);
				super.onNewIntent(intent);
			}
		}

		if (action != null && action.equals("com.skymobi.browser.LAUNCHER")) {
			// 桌面wiget 启动
			Uri uri = intent.getData();
			if (uri != null) {
				mFrame.openUrlInCurrentTab(uri.toString());
				Statistics.getInstance().recordEvent(9, 4, uri.toString(), 1);
			}
		}

		// If the cancelIntentId extra matches PushHelper.cancelId, the notification count is
		// decremented. Only push types "0" and "1" that carry a URI open a page. Other types only
		// update the count.
		if (action != null && action.equals("skymobi.intent.action.PUSH")) {
			Uri uri = intent.getData();
			String pushType = intent.getStringExtra("pushType");
			int id = intent.getIntExtra("cancelIntentId", 0);
			if (id == PushHelper.cancelId) {
				PushHelper.decrementNotifyCount();
			}
			if ((pushType.equals("0") || pushType.equals("1")) && uri != null) {
				mFrame.openUrlInCurrentTab(uri.toString());
				Statistics.getInstance().recordEvent(14, 2, uri.toString(), 1);
			}
		}
	}

	private void clearHistoryWhenExit() {
		HistoryManager.clearHistory();
	}

	private void clearInputWhenExit() {
		// Removes input records newer than the create time that onCreate stored in AppConfig.
		InputRecords.deleteNewerThan(getContentResolver(),
				ConfigGetLong("PREFERENCE_MAINACTIVITY_CREATE_TIME"));
	}

	private void clearSession() {
		CookieManager.getInstance().removeSessionCookie();
	}

	private void clearTabHistory() {
		mFrame.clearAllTabHistory();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * When config flag 2 is on, the logo layout is shown, the create time is recorded, and init
	 * and handleResume run at once. The setContentView call in displayContentPage then replaces
	 * the logo layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainContext = this;

		// onSaveInstanceState always writes true, so any recreated activity passes true on to
		// UiFrameController.
		if (savedInstanceState != null) {
			mSavedStateWhenExit = savedInstanceState.getBoolean("savedStateWhenExit");
		}
		BrowserApp.getOrCreate(this);

		BrowserApp.getInstance().initContext();
		mInitStep = INIT_STATE_START_PAGE;
		if (AppConfig.isEnabled(2)) {
			onEnterFullScreen();
			setContentView(R.layout.entrylogo);
			setStartPage((ImageView) findViewById(R.id.logo));
			AppConfig.putLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", System.currentTimeMillis());
			browserInitStep0();
			// After init the state is normal, so this already reports stats and resumes the tab.
			// onResume then calls handleResume again.
			handleResume();
		} else {
			browserInitStep0();
		}
		showAdDialog();
	}

	@Override
	public void addPageClickCount() {
		// The count is persisted in onPause and reported, then reset, by handleResume.
		mPageVisitCount++;
	}

	private ExitAlertDialog mExitBrowserAlertDialog = null;
	/**
	 * mExitTime is when the last "press again to quit" toast was shown. receiveExitAction compares
	 * it against the 2000 ms window.
	 */
	private long mExitTime = 0;
	private boolean mSavedStateWhenExit;

	/**
	 * Unregisters the skin listener added by onSkinMenuItemClick, stops services, and destroys the
	 * frame before releasing the modules it may use.
	 */
	public void exit() {
		SkinManager.getInstance().removeSkinListener(this);
		BrowserApp.getInstance().stopServices();
		mFrame.destroy();
		BrowserApp.getInstance().releaseModules();
	}

	@Override
	public void frameRegisterForContextMenu(View view) {
		registerForContextMenu(view);
	}

	public void frameUnregisterForContextMenu(View view) {
		unregisterForContextMenu(view);
	}

	@Override
	protected void onDestroy() {
		exit();
		super.onDestroy();
	}

	@Override
	public void onExitBrowserAlertDialogOKButtonClicked() {
		if (AppConfig.isExitClearHistory(false)) {
			clearHistoryWhenExit();
			clearInputWhenExit();
			clearTabHistory();
			clearSession();
		}
		finish();
	}

	@Override
	public void onExitBrowserMenuItemClick() {
		receiveExitAction(true);
	}

	/**
	 * Back first closes a showing video, then lets the frame go back. Only when the frame cannot
	 * go back does it start the exit flow. Back and menu are both consumed. Other keys return
	 * false without reaching super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDisplayVideoNow) {
				onHideCustomView();
			} else if (mFrame != null && !mFrame.handleBack()) {
				receiveExitAction(false);
			}
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			onHideCustomView();
			if (mFrame != null) {
				mFrame.showSettingsDialog();
				mFrame.showToolbars();
				mFrame.refreshNavigationState();
			}
			result = true;
		}
		return result;
	}

	/**
	 * With the hint off, the back key needs two presses. For example, with mExitTime 0, a press at
	 * 10000 ms gives a difference over 2000, so the toast shows and mExitTime becomes 10000. A
	 * press at 11500 ms (1500 apart) exits. A press at 12500 ms would toast again. The exit menu
	 * item skips the double press.
	 */
	private void receiveExitAction(boolean calledFromExitMenu) {
		if (AppConfig.isExitBrowserHint(true)) {
			displayExitBrowserAlertDialog();
		} else {
			if (calledFromExitMenu) {
				onExitBrowserAlertDialogOKButtonClicked();
			} else {
				if (System.currentTimeMillis() - mExitTime > 2000) {
					Toast.makeText(getApplicationContext(), getString(R.string.replace_quitConfirm), Toast.LENGTH_SHORT)
							.show();
					mExitTime = System.currentTimeMillis();
				} else {
					// 如果有正在下载的任务，则显示退出浏览器的下载提示框，否则直接退出
					int countActiveTasks = DownloadManager.getInstance().countActiveTasks();
					// While downloads are active, a confirmation alert is shown. Its OK button
					// runs the same exit path, and no cancel handler is passed.
					if (countActiveTasks > 0) {
						DialogUtils.showCommonAlert(this, getResources().getString(R.string.exitDialogTitle),
								getResources().getString(R.string.exitBrowserWhenDownloadingTip), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								onExitBrowserAlertDialogOKButtonClicked();
							}
						}, null);
					} else {
						onExitBrowserAlertDialogOKButtonClicked();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Brightness is reapplied from config on every resume.
		ActivityHelper.applyBrightness(this, AppConfig.getScreenBrightness());
		handleResume();
		super.onResume();
	}

	/**
	 * If the pause lasted longer than the statistics_interval metadata, the previous session is
	 * reported and the counters restart. For example, paused at 1,000,000 ms with an interval of
	 * 30000 and resumed at 1,040,000 gives 40000 > 30000, so an event is recorded.
	 */
	private void handleResume() {
		if (mInitStep != INIT_STATE_NORMAL) {
			return;
		}
		final long lastPauseTime = ConfigGetLong("PREFERENCE_MAINACTIVITY_PAUSE_TIME");
		final int statisticsInterval = AppConfig.getMetaDataInt("statistics_interval");
		if (System.currentTimeMillis() - lastPauseTime > statisticsInterval) {
			long lastTime = ConfigGetLong("PREFERENCE_MAINACTIVITY_LAST_TIME");
			long lastVisitPage = ConfigGetLong("PREFERENCE_PAGE_VISIT_COUNT");
			// The stored active time is in milliseconds and is sent as whole seconds, so 61500
			// becomes 61.
			Statistics.getInstance().recordEvent(0, (int) lastVisitPage, lastPauseTime + "", (int) (lastTime / 1000));
			mActiveLastTime = 0;
			mPageVisitCount = 0;
		}
		// Marks the start of the active span that onPause adds to mActiveLastTime.
		mResumeTimePoint = System.currentTimeMillis();
		mFrame.resumeCurrent();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		// Adds the time since the last resume; for example, resumed at 5000 and paused at 65000
		// adds 60000. All three values are persisted so the next handleResume can report them even
		// in a new process.
		mActiveLastTime += (System.currentTimeMillis() - mResumeTimePoint);
		AppConfig.putLong("PREFERENCE_MAINACTIVITY_PAUSE_TIME", System.currentTimeMillis());
		AppConfig.putLong("PREFERENCE_MAINACTIVITY_LAST_TIME", mActiveLastTime);
		AppConfig.putLong("PREFERENCE_PAGE_VISIT_COUNT", mPageVisitCount);
		if (mFrame != null) {
			mFrame.pauseCurrent();
		}
		super.onPause();
	}

	private long mActiveLastTime;
	private int mPageVisitCount;
	private long mResumeTimePoint;

	/**
	 * Looks for the named image under a logo folder in the app's files directory. Returns true
	 * only when a bitmap was decoded and set as the view's background.
	 */
	private boolean setDownloadStartPage(ImageView imageView, String path) {
		File file = new File(getFilesDir().getPath() + "/maopaobrw/logo/" + path);
		if (file.exists()) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file.getPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = ImageUtils.decodeBitmapSafely(inputStream);
			if (bitmap != null) {
				imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				return true;
			}
		}
		return false;
	}

	private void setStartPage(ImageView imageView) {
		// Between the stored limit start and end times the limit logo is shown, otherwise (or when
		// it is missing) the logo; with neither file the view keeps its default.
		long now = System.currentTimeMillis();
		// For example, with a stored start of 100 and end of 200, now = 150 tries the limit logo
		// first. now = 250 goes straight to the regular logo.
		if (now < ConfigGetLong(AppConstants.limitStartTimeKey) || now > ConfigGetLong(AppConstants.limitEndTimeKey)
				|| !setDownloadStartPage(imageView, AppConstants.limitLogoFileName)) {
			setDownloadStartPage(imageView, AppConstants.logoFileName);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("savedStateWhenExit", true);
		super.onSaveInstanceState(outState);
	}

	private void displayContentPage() {
		// The activity is passed as the context and as the listener, and the frame's root view
		// becomes the whole content.
		mFrame = new UiFrameController(this, this, mSavedStateWhenExit);
		mFrame.setFrameActionListener(this);
		setContentView(mFrame.getRootView());
	}

	public void displayExitBrowserAlertDialog() {
		// The exit dialog is created once and reused for later prompts.
		if (mExitBrowserAlertDialog == null) {
			mExitBrowserAlertDialog = new ExitAlertDialog(this);
			mExitBrowserAlertDialog.setListener(this);
		}
		mExitBrowserAlertDialog.show();
	}

	private UiFrameController mFrame;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFrame == null) {
			finish();
		}

		if (requestCode == 6) {
			mFrame.handleUrlResult(requestCode, resultCode, data);
		}

		if (requestCode == 1 && resultCode == RESULT_OK) {
			mFrame.handleEditResult(requestCode, resultCode, data);
		}

		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				mFrame.handleTabResult(requestCode, resultCode, data);
			}
			// The session restarts after settings closes, whether or not the result was OK.
			ActivityHelper.startSession(this);
		}

		if (requestCode == 3) {
			// Drops the listener that onLightMenuItemClick added, ending live brightness updates.
			BrightnessManager.getInstance().removeListener(this);
			ActivityHelper.startSession(this);
		}

		if (requestCode == 0) {
			mFrame.handleStartResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onHideCustomView() {
		// Undoes onShowCustomView: shows the web view, detaches the overlay, restores the
		// pre-video orientation if it was changed, then tells WebView the view is gone. Does
		// nothing when no custom view is showing.
		if (mCustomView != null) {
			mFrame.showWebView();
			mFullscreenContainer.removeView(mCustomView);
			((FrameLayout) getWindow().getDecorView()).removeView(mFullscreenContainer);
			if (mCustomOrientation != mLastOrientation) {
				setRequestedOrientation(mLastOrientation);
				mCustomOrientation = mLastOrientation;
			}
			mCustomViewCallback.onCustomViewHidden();
			mDisplayVideoNow = false;
			mCustomView = null;
			mCustomViewCallback = null;
		}
	}

	@Override
	public void onDownloadMenuItemClick() {
		Intent intent = new Intent(this, DownloadsListActivity.class);
		// Its result reaches handleEditResult only when it is RESULT_OK.
		startActivityForResult(intent, 1);
	}

	public void openDownloadListActivity() {
		Intent intent = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onOpenBookmarkMenuItemClick() {
		Intent intent = new Intent(this, BookmarksHistoryActivity.class);
		// Request code 0 routes the result to mFrame.handleStartResult.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onAddToShortcutMenuItemClick(String title, String url) {
		Intent intent = new Intent(this, AddWebPageToShortcut.class);
		intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", title);
		intent.putExtra("EXTRA_ID_BOOKMARK_URL", url);
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	public void openSystemSettingActivity() {
		Intent intent = new Intent(this, SystemSettingActivity.class);
		startActivityForResult(intent, 4);
	}

	@Override
	public void onLightMenuItemClick() {
		// The listener is registered before the dialog opens, so onBrightnessChange applies levels
		// live until the request-code-3 result removes it.
		BrightnessManager.getInstance().addListener(this);
		Intent intent = new Intent(this, AdjustBrightnessDialog.class);
		startActivityForResult(intent, 3);
	}

	@Override
	public void onNightModeMenuItemClick() {
		String toast = null;
		if (AppConfig.isNightMode(false)) {
			AppConfig.setNightMode(false);
			toast = getResources().getString(R.string.modeDayTip);
		} else {
			AppConfig.setNightMode(true);
			toast = getResources().getString(R.string.modeNightTip);
		}
		ActivityHelper.applyBrightness(this, AppConfig.getScreenBrightness());
		ActivityHelper.startSession(this);
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	public void restartApplication() {
	}

	@Override
	public void onSettingMenuItemClick() {
		startActivityForResult(new Intent(this, SystemSettingActivity.class), 4);
	}

	@Override
	public void onPrivateReadMenuItemClick() {
		Context c = this;
		String toast = null;
		// Toggles private mode. The tip shown describes the state after the toggle.
		if (AppConfig.isPrivateMode(false)) {
			AppConfig.setPrivateMode(false);
			toast = c.getResources().getString(R.string.browserRecordHistoryTip);
		} else {
			AppConfig.setPrivateMode(true);
			toast = c.getResources().getString(R.string.browserNoTrackTip);
		}
		Toast.makeText(c, toast, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals("skymobi.intent.action.OPENSHORTCUT")) {
			// 启动桌面快捷开
			Uri uri = intent.getData();
			if (uri != null) {
				mFrame.openUrlIfEmpty(uri.toString());
				Statistics.getInstance().recordEvent(9, 4, uri.toString(), 1);
				super.onNewIntent(intent);
			}
		} else if (action != null && action.equals(Intent.ACTION_VIEW)) {
			// 系统浏览器 go(url) 跳转
			Uri uri = intent.getData();
			if (uri != null) {
				String url = uri.toString();
				// This marker URL is not loaded. It checks whether this package is the default
				// browser and shows success, or shows failure and opens settings.
				if (url != null && url.equals(getString(R.string.defaultbrowser_url))) {
					if (DefaultBrowserDialog.getCurrentBrowserPackageName(this) != null
							&& DefaultBrowserDialog.getCurrentBrowserPackageName(this).equals(this.getPackageName())) {
						Toast.makeText(this, R.string.defaultbrowser_setting_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.defaultbrowser_setting_fail, Toast.LENGTH_SHORT).show();
						startActivity(new Intent(this, SystemSettingActivity.class));
					}
					return;
				}
				mFrame.openUrlInCurrentTab(uri.toString());
				Statistics.getInstance().recordEvent(9, 4, uri.toString(), 1);
				super.onNewIntent(intent);
			}
		} else if (action != null && action.equals("com.skymobi.browser.LAUNCHER")) {
			// 桌面widget 启动
			Uri uri = intent.getData();
			if (uri != null) {
				mFrame.openUrlIfEmpty(uri.toString());
				Statistics.getInstance().recordEvent(9, 4, uri.toString(), 1);
				super.onNewIntent(intent);
			}
		}
		// Push is checked separately after the other actions, with the same count and type rules
		// as the launch path.
		if (action != null && action.equals("skymobi.intent.action.PUSH")) {
			Uri uri = intent.getData();
			String pushType = intent.getStringExtra("pushType");
			int id = intent.getIntExtra("cancelIntentId", 0);
			if (id == PushHelper.cancelId) {
				PushHelper.decrementNotifyCount();
			}
			if ((pushType.equals("0") || pushType.equals("1")) && uri != null) {
				mFrame.openUrlIfEmpty(uri.toString());
				Statistics.getInstance().recordEvent(14, 2, uri.toString(), 1);
			}
		}
	}

	@Override
	public void onShareMenuItemClick(String subject, String content) {
		// Empty content shares nothing. A blank or whitespace-only subject falls back to the
		// default subject string.
		if (content == null || content.equals("")) {
			return;
		}
		String newSubject = null;
		if (subject == null || subject.trim().equals("")) {
			newSubject = getString(R.string.shareDefaultSubject);
		} else {
			newSubject = subject;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, newSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(shareIntent);
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		if (url.startsWith(SCHEME_WTAI)) {
			if (url.startsWith(SCHEME_WTAI_MC)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(SCHEME_TEL + url.substring(SCHEME_WTAI_MC.length()))));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			} else if (url.startsWith(SCHEME_WTAI_SD) || url.startsWith(SCHEME_WTAI_AP)) {
				return false;
			}
		}
		if (url.startsWith(SCHEME_MARKET)) {

			Intent intentMaket = new Intent("android.intent.action.VIEW", Uri.parse(url));
			intentMaket.addCategory("android.intent.category.BROWSABLE");
			try {
				startActivity(intentMaket);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}
		if (url.startsWith(SCHEME_MAILTO)) {
			return shouldMailTo(url);
		}
		if (url.startsWith(SCHEME_TEL)) {

			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}
		if (url.startsWith(SCHEME_SMS)) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			String address = null;
			// For example, "sms:555?body=hi" gives the address "555". When the parsed query starts
			// with "body=", everything after those 5 characters becomes sms_body, so "body=hi&x=1"
			// yields "hi&x=1".
			int parmIndex = url.indexOf('?');
			if (parmIndex == -1) {
				address = url.substring(SCHEME_SMS.length());
			} else {
				address = url.substring(SCHEME_SMS.length(), parmIndex);
				Uri uri = Uri.parse(url);
				String query = uri.getQuery();
				if (query != null) {
					if (query.startsWith("body=")) {
						sendIntent.putExtra("sms_body", query.substring(5));
					}
				}
			}
			sendIntent.setData(Uri.parse("sms:" + address));
			sendIntent.putExtra("address", address);
			try {
				startActivity(sendIntent);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}

		return false;
	}

	@Override
	public void onSkinChange(int skinId) {

		// The frame background is applied on the UI thread, whichever thread delivers the skin
		// change.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFrame.applyBackground();
			}
		});
	}

	@Override
	public void onSkinMenuItemClick() {
		Intent intent = new Intent(this, SkinListActivity.class);
		// The listener is added when the skin list opens and removed in exit().
		SkinManager.getInstance().addSkinListener(this);
		startActivityForResult(intent, 5);
	}

	@Override
	public void onEnterFullScreen() {

	}

	@Override
	public void onExitFullScreen() {

	}

	@Override
	public void onBrightnessChange(int level) {
		ActivityHelper.applyBrightness(this, level);
	}

	@Override
	public boolean shouldMailTo(String mailURL) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mailURL)));
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}

	@Override
	public void onTitleBarClick(String currentTabUrl) {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("currentTabUrl", currentTabUrl);
		// Request code 6 sends the chosen URL to handleUrlResult.
		startActivityForResult(intent, 6);
	}

	@Override
	public void changeOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}

	private View mCustomView = null;
	private FullscreenContainer mFullscreenContainer = null;
	private boolean mDisplayVideoNow = false;
	/**
	 * mLastOrientation is the orientation to restore after video, and mCustomOrientation is the
	 * one in force during video. Both start at the activity's requested orientation.
	 */
	private int mLastOrientation = getRequestedOrientation();
	private int mCustomOrientation = getRequestedOrientation();
	private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

	/** Black full-screen container for custom (video) views that swallows all touches. */
	private class FullscreenContainer extends FrameLayout {
		public FullscreenContainer(Context context) {
			super(context);
			setBackgroundColor(context.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		if (mFullscreenContainer == null) {
			mFullscreenContainer = new FullscreenContainer(this);
		}
		mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) getWindow().getDecorView()).addView(mFullscreenContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setStatusBarVisibility(true);
		mDisplayVideoNow = true;
		mCustomView = view;
		mCustomViewCallback = callback;
		mFrame.hideWebView();
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}

		int currentOrientation = getRequestedOrientation();
		// The orientation changes only when it differs. For example, requesting landscape while in
		// portrait sets landscape and remembers portrait, which onHideCustomView restores.
		if (requestedOrientation != currentOrientation) {
			setRequestedOrientation(requestedOrientation);
			mCustomOrientation = requestedOrientation;
			mLastOrientation = currentOrientation;
		}

		if (mFullscreenContainer == null) {
			mFullscreenContainer = new FullscreenContainer(this);
		}
		mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) getWindow().getDecorView()).addView(mFullscreenContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setStatusBarVisibility(true);
		mDisplayVideoNow = true;
		mCustomView = view;
		mCustomViewCallback = callback;
		mFrame.hideWebView();
	}

	private void setStatusBarVisibility(boolean visible) {
	}

	private void showAdDialog() {
		// Only writes a log line. No dialog is shown.
		Log.e("dsp", "TABLE_SCREEN showAdExitDialog ");
	}
}

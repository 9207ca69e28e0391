package com.qm.browser.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.download.DownloadManager;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.tab.ImageProxyHandler;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.SharedPrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Starts the browser's main screen as the splash hands on to it: consent given, permissions granted. */
public final class MainScreen {
	private MainScreen() {
	}

	/**
	 * Forgets the app singletons that keep an earlier test's application (its context, its receivers) or
	 * its worker thread, which Robolectric stops after each test.
	 */
	public static void freshApp() throws Exception {
		for (Class<?> singleton : new Class<?>[] {BrowserApp.class, NetworkManager.class, DownloadManager.class,
				ImageProxyHandler.class}) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		AppConfig.release();
		Application app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		AppConfig.getInstance(app);
		SharedPrefsHelper.getInstance(app).putBoolean("appfirst", false);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static ActivityController<MainController> start(Intent intent) {
		ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class, intent).setup();
		idle();
		return controller;
	}

	/** Presses a button of the latest dialog and lets its click arrive. */
	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The WebView of the tab attached to the main screen (only the current tab is), or null. */
	public static TabWebView shownTab(MainController main) {
		return find(main.getWindow().getDecorView());
	}

	private static TabWebView find(View view) {
		if (view instanceof TabWebView) {
			return (TabWebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TabWebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String lastLoaded(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}
}

package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.utils.SharedPrefsHelper;
import com.shiguang.browser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * First start: consent dialog, permission prompt and countdown. Later starts: countdown only.
 * Every path opens MainController exactly once.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Without this reset, consent stored by an earlier test would hide the dialog.
	 */
	@Before
	public void forgetOtherTestsPreferences() throws Exception {
		// SharedPrefsHelper keeps the first application's preferences for the life of the process
		Field instance = SharedPrefsHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void consentDisagreeClosesAndPolicyLinksOpenPrivacyPages() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());

		TextView text = consent.findViewById(R.id.pri_con);
		Spanned spanned = (Spanned) text.getText();
		// The links are found by character offsets in the consent text (107-113 and 114-120), so
		// changing that string moves them. The first starts a screen with from "2", the second
		// PrivacyActivity with "1".
		spanned.getSpans(107, 113, ClickableSpan.class)[0].onClick(text);
		assertEquals("2", shadowOf(splash).getNextStartedActivity().getStringExtra("from"));
		spanned.getSpans(114, 120, ClickableSpan.class)[0].onClick(text);
		Intent policy = shadowOf(splash).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), policy.getComponent().getClassName());
		assertEquals("1", policy.getStringExtra("from"));

		consent.onBackPressed(); // back leaves the choice open, not a blank screen
		assertTrue(consent.isShowing());
		// Declining finishes the splash and starts nothing.
		consent.findViewById(R.id.btn_cl).performClick();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void agreeAndGrantReachTheBrowserAndLaterStartsSkipTheConsent() {
		ActivityController<SplashActivity> controller = agreeAndGrant();
		// Agreeing leads straight to a permission request that includes READ_PHONE_STATE.
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE));
		controller.resume();
		controller.get().findViewById(R.id.tv_Count_Down).performClick(); // Skip: the browser at once, no 6 s wait
		assertEquals(MainController.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		shadowOf(controller.get()).clearNextStartedActivities();
		// The splash is destroyed after finishing, and idling past the countdown must not start
		// MainController a second time.
		controller.pause().stop().destroy(); // the finishing splash goes as the system ends it
		// Seven seconds runs past the countdown's 6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// This clears the first run's dialog, so a null below means no consent dialog was shown.
		ShadowDialog.reset();
		// A later start remembers the consent: no dialog, no permission request, and the countdown
		// alone opens the browser.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(again).getLastRequestedPermission());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(MainController.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(again).getNextStartedActivity()); // once
	}

	@Test
	public void afterTheGrantTheSplashOpensTheBrowserOnceByItself() {
		ActivityController<SplashActivity> controller = agreeAndGrant();
		// Anything started before resume is cleared, so the next start found can only come from
		// the countdown.
		shadowOf(controller.get()).clearNextStartedActivities();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(MainController.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/** A first start: consent agreed; the permission prompt pauses the splash and the user grants them all. */
	private static ActivityController<SplashActivity> agreeAndGrant() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tr).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		// The prompt pauses the splash, and the result arrives while it is paused. Callers resume
		// it afterwards.
		controller.pause();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		return controller;
	}

	@Test
	public void entrySkipOpensTheBrowserOnce() throws Exception {
		MainScreen.freshApp();
		// The entry screen is used only after the first entry has been marked done.
		AppConfig.setFristEntryBrowser(false);
		ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
		entry.get().findViewById(R.id.tv_Count_Down).performClick();
		entry.pause().stop().destroy();
		// The browser must start once, even though the screen was destroyed after Skip and the
		// countdown time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(MainController.class.getName(), shadowOf(entry.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(entry.get()).getNextStartedActivity());
	}
}

package com.qm.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qm.browser.main.MainController;
import com.qm.browser.main.MainScreen;
import com.shiguang.browser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the tabs open when the browser died come back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class TabManagerRestoreTest {
	/**
	 * Port 18080 is StandInServer's default port. The three pages differ, so the tab shown after a
	 * restore can be told apart.
	 */
	private static final String A = "http://127.0.0.1:18080/a.html";
	private static final String B = "http://127.0.0.1:18080/b.html";
	private static final String C = "http://127.0.0.1:18080/c.html";

	@Before
	public void setUp() throws Exception {
		MainScreen.freshApp();
	}

	private static Intent open(String action, String url) {
		return new Intent(action, Uri.parse(url));
	}

	private static Intent home() {
		return new Intent(RuntimeEnvironment.getApplication(), MainController.class);
	}

	private static String tabCount(MainController main) {
		return ((TextView) main.findViewById(R.id.page_number)).getText().toString();
	}

	@Test
	public void restoresTabsAfterACrash() {
		ActivityController<MainController> first = MainScreen.start(open(Intent.ACTION_VIEW, A));
		// Each of the three actions opens its own tab. That makes three tabs, so closing one
		// leaves "2".
		first.newIntent(open("skymobi.intent.action.OPENSHORTCUT", B));
		first.newIntent(open("com.skymobi.browser.LAUNCHER", C));
		MainScreen.idle();
		// Close the first tab from the tab list; the browser then dies without exiting.
		first.get().findViewById(R.id.pages_button).performClick();
		PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) list.getContentView().findViewById(R.id.tab_list_dialog_grid_view);
		// Position 0 in the tab grid is the first tab, the one opened with A.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.tab_manager_close).performClick();
		list.dismiss();
		MainScreen.idle();
		assertEquals("2", tabCount(first.get()));

		// first is never paused or destroyed, so this start follows a crash and must offer the
		// recovery dialog.
		MainController again = MainScreen.start(home()).get();
		Dialog recovery = ShadowDialog.getLatestDialog();
		recovery.findViewById(R.id.dialog_recovery_button).performClick();
		MainScreen.idle();
		assertEquals("2", tabCount(again));
		// C was opened last, so its tab is the one shown after the restore.
		assertEquals(C, MainScreen.lastLoaded(MainScreen.shownTab(again)));
	}

	@Test
	public void savedTabsRoundTrip() {
		// The system recreates a killed browser from its saved state: the tabs come back without asking.
		ActivityController<MainController> first = MainScreen.start(open(Intent.ACTION_VIEW, A));
		first.newIntent(open("skymobi.intent.action.OPENSHORTCUT", B));
		MainScreen.idle();
		Bundle state = new Bundle();
		first.saveInstanceState(state);
		// setup(state) hands the saved Bundle to the new activity, as the system does when it
		// recreates a killed one.
		ActivityController<MainController> recreated = Robolectric.buildActivity(MainController.class, home()).setup(state);
		MainScreen.idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("2", tabCount(recreated.get()));
		// B was opened last, so it is the one shown.
		assertEquals(B, MainScreen.lastLoaded(MainScreen.shownTab(recreated.get())));

		// A normal exit forgets the tabs: the next start shows the start page with one tab.
		recreated.pause().stop().destroy();
		MainController next = MainScreen.start(home()).get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("1", tabCount(next));
		// No shown tab means the start page.
		assertNull(MainScreen.shownTab(next));

		// A crash with only the start page open leaves nothing to restore.
		MainController last = MainScreen.start(home()).get();
		// next was never destroyed, yet with only the start page open no dialog is expected.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("1", tabCount(last));
	}
}

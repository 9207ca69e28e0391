package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qm.browser.navigation.NavGridView;
import com.qm.browser.uiframe.BottomMenuBar;
import com.qm.browser.uiframe.TopTitleBar;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {
	private ActivityController<MainController> controller;

	@Before
	public void forgetEarlierBrowser() throws Exception {
		// BrowserApp keeps the first activity's context for the life of the process
		Field instance = BrowserApp.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void closeBrowser() {
		controller.pause().stop().destroy();
	}

	@Test
	public void browserOpensWithTitleBarBottomBarStartPageAndOneTab() {
		controller = Robolectric.buildActivity(MainController.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MainController main = controller.get();

		assertTrue(((TopTitleBar) main.findViewById(R.id.top_title_bar)).isShown());
		assertTrue(((BottomMenuBar) main.findViewById(R.id.bottom_menu_bar)).isShown());
		NavGridView grid = shownGrid(main.getWindow().getDecorView());
		assertNotNull("no start page grid shown", grid);
		assertTrue(grid.getAdapter().getCount() > 0);
		assertEquals("1", ((TextView) main.findViewById(R.id.page_number)).getText().toString());
	}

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
}

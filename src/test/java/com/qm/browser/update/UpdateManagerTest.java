package com.qm.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.qm.browser.StandInRule;
import com.qm.browser.config.AppConfig;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputListViewHead;
import com.qm.browser.input.InputRecords;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.main.MainController;
import com.qm.browser.utils.AppConstants;
import com.shiguang.browser.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	private File logo, limitLogo;

	@Before
	public void pageInfo() throws Exception {
		// The server sends values of ten or more digits as numbers and replaces ${base} with its
		// own address. So the limit times arrive as longs and the URLs point at that server.
		standIn.write("pageinfo.properties", "homeurl=${base}files/home.html\nsearchengine=${base}find?words=\n"
				+ "logourl=${base}files/logo.png\nlimitwelcomeurl=${base}files/limitlogo.png\n"
				+ "limitstarttime=1767225600000\nlimitendtime=4102444800000\n");
		logo = new File(standIn.app.getFilesDir(), "maopaobrw/logo/" + AppConstants.logoFileName);
		limitLogo = new File(standIn.app.getFilesDir(), "maopaobrw/logo/" + AppConstants.limitLogoFileName);
	}

	@Test
	public void hotWordsAndHotLinksReachTheInputScreen() throws Exception {
		BrowserApp.getInstance().initModules();
		// Waits until all four hot words and both hot links are stored before the input screen
		// reads them.
		StandInRule.await(() -> count(InputRecords.queryTypeThree(standIn.app.getContentResolver())) == 4
				&& count(InputRecords.queryTypeTwo(standIn.app.getContentResolver())) == 2);
		InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
		assertTrue(StandInRule.hasText(input.getWindow().getDecorView(), "weather today"));
		assertTrue(StandInRule.hasText(input.getWindow().getDecorView(), "football scores"));
		// four hot words take two rows: the second row is shown
		assertTrue(input.findViewById(R.id.input_listhead_row2).isShown());
		((EditText) input.findViewById(R.id.input_edittext)).setText("open");
		ListView list = input.findViewById(R.id.inputlist);
		String shown = "";
		// Each row adds W or O, so "WO" means one Wikipedia row and one OpenStreetMap row, with
		// Wikipedia first.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown += StandInRule.hasText(list.getAdapter().getView(i, null, list), "Wikipedia") ? "W" : "";
			shown += StandInRule.hasText(list.getAdapter().getView(i, null, list), "OpenStreetMap") ? "O" : "";
		}
		assertEquals("WO", shown);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the words as a device does
	public void hotWordsThatFitShareARow() throws Exception {
		standIn.write("hotwords.json", "[{\"hotWord\":\"tidal pools\",\"url\":\"http://127.0.0.1:18080/search?q=tidal\"},"
				+ "{\"hotWord\":\"lantern festival\",\"url\":\"http://127.0.0.1:18080/search?q=lantern\"}]");
		BrowserApp.getInstance().initModules();
		StandInRule.await(() -> count(InputRecords.queryTypeThree(standIn.app.getContentResolver())) == 2);
		InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
		// Two short words fit side by side in row 1.
		assertEquals(2, ((ViewGroup) input.findViewById(R.id.input_listhead_row1)).getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aHotWordWiderThanARowTakesOneAndALaterLayoutIsTheSame() throws Exception {
		standIn.write("hotwords.json", "[{\"hotWord\":\"" + "the longest hot word of the day ".repeat(3) + "\",\"url\":\"http://127.0.0.1:18080/search?q=long\"},"
				+ "{\"hotWord\":\"tidal pools\",\"url\":\"http://127.0.0.1:18080/search?q=tidal\"}]");
		BrowserApp.getInstance().initModules();
		StandInRule.await(() -> count(InputRecords.queryTypeThree(standIn.app.getContentResolver())) == 2);
		InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
		((InputListViewHead) input.findViewById(R.id.input_listhead_row1).getParent()).layoutButtons(); // laid out again
		// A word wider than a row gets row 1 alone and the next word moves to row 2. Laying out
		// again must give the same split, not extra buttons.
		assertEquals(1, ((ViewGroup) input.findViewById(R.id.input_listhead_row1)).getChildCount());
		assertEquals(1, ((ViewGroup) input.findViewById(R.id.input_listhead_row2)).getChildCount());
		assertTrue(StandInRule.hasText(input.findViewById(R.id.input_listhead_row2), "tidal pools"));
	}

	/**
	 * Closes the cursor even when getCount throws, since await may call this many times.
	 */
	private static int count(android.database.Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void pageInfoSetsHomeAddressSearchEngineAndLogos() throws Exception {
		BrowserApp.getInstance().initModules();
		// pageinfoupdata is expected to hold a time once the page info is stored; zero means not
		// yet.
		StandInRule.await(() -> AppConfig.getLong("pageinfoupdata", 0) > 0);
		assertEquals("http://127.0.0.1:18080/files/home.html", AppConfig.getHomeUrl());
		assertEquals("http://127.0.0.1:18080/find?words=", AppConfig.getString(AppConstants.searchEngineKey, null));
		assertTrue(logo.length() > 0);
		assertTrue(limitLogo.length() > 0);
		assertEquals(4102444800000L, AppConfig.getLong(AppConstants.limitEndTimeKey, 0));
		// the next start shows the limit logo (its time is now) on the logo screen
		ActivityController<MainController> start = Robolectric.buildActivity(MainController.class);
		List<View> shown = new ArrayList<>();
		((ViewGroup) start.get().getWindow().getDecorView().findViewById(android.R.id.content)).setOnHierarchyChangeListener(
				new ViewGroup.OnHierarchyChangeListener() {
					public void onChildViewAdded(View parent, View child) {
						shown.add(child);
					}

					public void onChildViewRemoved(View parent, View child) {
					}
				});
		start.setup();
		// shown.get(0) is that first view.
		Bitmap shownLogo = ((BitmapDrawable) shown.get(0).findViewById(R.id.logo).getBackground()).getBitmap();
		assertTrue(shownLogo.sameAs(BitmapFactory.decodeFile(limitLogo.getPath())));
	}

	@Test
	public void releaseBeforeAnyCheckEndsQuietly() {
		// A release straight after getInstance, with no check started, must return without
		// throwing.
		UpdateManager.getInstance(standIn.app);
		UpdateManager.release();
	}

	@Test
	public void pageInfoIgnoresOtherTagsAndFetchesOnlyChangedLogos() throws Exception {
		PageInfoLoader loader = new PageInfoLoader(standIn.app);
		loader.loadPageInfo();
		// Deleting the file shows whether the next load fetches it again. The logo address is
		// unchanged, so it must not.
		assertTrue(limitLogo.delete());
		// the same limit logo address again: not fetched again
		loader.loadPageInfo();
		assertFalse(limitLogo.exists());
		// a reply with another tag or a server error changes nothing
		loader.parsePageInfo("{\"tag\":\"SDFQ34R\",\"code\":\"200\",\"homeurl\":\"http://other/\"}");
		loader.parsePageInfo("{\"tag\":\"SDFQ34RKL\",\"code\":\"500\",\"homeurl\":\"http://other/\"}");
		assertEquals("http://127.0.0.1:18080/files/home.html", AppConfig.getHomeUrl());
	}
}

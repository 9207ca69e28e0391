package com.qm.browser.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qm.browser.StandInRule;
import com.qm.browser.config.AppConfig;
import com.qm.browser.main.MainScreen;
import com.qm.browser.tab.TabWebView;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/** Job 28: ads from the stand-in server in a page, and the rules the blocks rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementBlockTest implements AdvertCallback {
	private server.StandInServer server;
	private MainScreen screen;
	private String opened;

	@Before
	public void start() throws Exception {
		// This test reads the data folder in place, so it must not change it.
		server = new server.StandInServer(18080, new File("stubs/server/data"));
		server.start();
		screen = new MainScreen();
	}

	@After
	public void stop() {
		server.stop();
		screen.close();
		// The close button sets a kept flag; without this reset later tests would see ads closed.
		AppConfig.setAdClosed(false);
	}

	@Override
	public void onStateChanged(boolean hasAds) {
	}

	@Override
	public void onAdvertResult(int page, int type, String url, int requestId) {
		opened = url;
	}

	@Test
	public void pageAdShowsServerImagesOpensItsAddressAndCloses() throws Exception {
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/home.html")));
		TabWebView tab = MainScreen.shownTab(screen.main);
		// the page's ad shows at the bundled rate (30%), rolled at each finished load
		for (int i = 0; i < 60 && tab.findViewById(R.id.adv_webpage_adv) == null; i++) {
			// Each call acts as a finished load; at 30% the chance that all 60 rolls miss is about
			// 0.7^60, near 5e-10.
			shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 100);
		}
		StandInRule.await(() -> MainScreen.find(tab, AdvertisementImageView.class) != null, 10);
		AdvertisementImageView ad = MainScreen.find(tab, AdvertisementImageView.class);
		StandInRule.await(() -> ((ImageView) ad.getChildAt(0)).getDrawable() != null, 10);
		ad.getChildAt(0).performClick();
		// Clicking the image loads the ad's address in the same tab.
		assertEquals("https://www.bbc.com/news", shadowOf(tab).getLastLoadedUrl());

		ViewGroup block = (ViewGroup) ad.getParent();
		block.getChildAt(block.getChildCount() - 1).performClick(); // the close button
		assertTrue(AppConfig.isAdClosed());
		assertNull(MainScreen.find(tab, AdvertisementImageView.class));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // reads the 9-patch's padding as a device does
	public void textAdsKeepTheServerExpiryAndAnUnknownBlockStaysEmpty() throws Exception {
		AdvertisementBlock text = new AdvertisementBlock(screen.main, this, 3, 2, false, false);
		AdvertisementBlock unknown = new AdvertisementBlock(screen.main, this, 9, 1, false, false);
		StandInRule.await(() -> MainScreen.find(text.getContainer(), Button.class) != null, 15);
		// The server's text-ad expiry, 1,800,000 ms, is 30 minutes.
		assertEquals(1800000L, AdvertManager.getInstance().getExpireTime(2));
		Button button = MainScreen.find(text.getContainer(), Button.class);
		assertEquals(0, button.getPaddingTop() + button.getPaddingBottom()); // the words fit the 20 dp button
		button.performClick();
		assertEquals("https://www.gutenberg.org/", opened);
		// The block made with 9 gets no ads, yet an expiry of 3,600,000 ms, one hour, is still
		// kept for 1.
		assertEquals(0, unknown.getContainer().getChildCount());
		assertEquals(3600000L, AdvertManager.getInstance().getExpireTime(1));
		text.destroy();
		unknown.destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the words as a device does
	public void textAdsThatAllFitInRowOneAreNotRepeatedInRowTwo() throws Exception {
		// the one shown last (B) starts row one at index 1; 147 + 149 px with their gaps fit the 314 px row
		AdvertManager.getInstance().saveTextAdvert(8, 81, 4, "", "", "Free books online", "http://a.test/", 0);
		AdvertManager.getInstance().saveTextAdvert(8, 82, 4, "", "", "Maps and weather", "http://b.test/", 1);
		AdvertisementBlock block = new AdvertisementBlock(screen.main, this, 8, 4, false, false);
		StandInRule.await(() -> MainScreen.find(block.getContainer(), Button.class) != null, 5);
		// The first row holds both words.
		assertEquals(2, ((ViewGroup) MainScreen.find(block.getContainer(), AdvertisementTextView.class).getChildAt(0)).getChildCount());
		// No button repeats them in row two.
		assertEquals(2, StandInRule.views(block.getContainer(), Button.class, new ArrayList<Button>()).size());
		block.destroy();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void imageAdsRotateAndPauseHoldsTheCurrentOne() throws Exception {
		AdvertManager.getInstance().saveImageAdvert(7, 71, 1, "http://127.0.0.1:18080/files/icons/news.png", "A", "http://a.test/", 0);
		AdvertManager.getInstance().saveImageAdvert(7, 72, 1, "http://127.0.0.1:18080/files/icons/maps.png", "B", "http://b.test/", 0);
		// Both images are saved for block 7, so the block has two to rotate through.
		AdvertisementBlock block = new AdvertisementBlock(screen.main, this, 7, 1, false, false);
		StandInRule.await(() -> MainScreen.find(block.getContainer(), AdvertisementImageView.class) != null, 5);
		View image = MainScreen.find(block.getContainer(), AdvertisementImageView.class).getChildAt(0);
		TextView caption = (TextView) MainScreen.find(block.getContainer(), AdvertisementImageView.class).getChildAt(1);
		assertEquals(26f, caption.getTextSize(), 0.5f); // 13 dp at density 2
		image.performClick();
		assertEquals("http://a.test/", opened);
		// Clicks until rotation brings B forward, failing after 7 s.
		StandInRule.await(() -> { image.performClick(); return "http://b.test/".equals(opened); }, 7);
		block.pause();
		// Paused for 5.5 s, the block must still show B.
		Thread.sleep(5500);
		image.performClick();
		assertEquals("http://b.test/", opened);
		block.destroy();
	}
}

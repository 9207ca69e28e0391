package com.qm.browser.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Before
	public void setUp() {
		AppConfig.release();
		DialogUtils.appContext = RuntimeEnvironment.getApplication();
		AppConfig.getInstance(DialogUtils.appContext);
	}

	@After
	public void tearDown() {
		AppConfig.release();
	}

	@Test
	public void savedTabsAreReadBackByIndex() {
		AppConfig.setSavedTabCount(2);
		AppConfig.setSavedCurrentTabIndex(7);
		AppConfig.setSavedTabUrl(0, "http://a.test/");
		AppConfig.setSavedTabUrl(1, "http://b.test/");
		assertEquals(2, AppConfig.getSavedTabCount(0));
		assertEquals(7, AppConfig.getSavedCurrentTabIndex(-1));
		assertEquals("http://a.test/", AppConfig.getSavedTabUrl(0, null));
		assertEquals("http://b.test/", AppConfig.getSavedTabUrl(1, null));
		assertNull(AppConfig.getSavedTabUrl(2, null));
	}

	@Test
	public void displayChoicesAreReadBackByTheirReaders() {
		assertFalse(AppConfig.isFullScreen(false));
		AppConfig.setFullScreen(true);
		assertTrue(AppConfig.isFullScreen(false));

		assertEquals(0, AppConfig.getSkinId(0));
		AppConfig.saveSkinId(3);
		assertEquals(3, AppConfig.getSkinId(0));

		// night mode: the brightness applied is the stored night brightness
		AppConfig.setBrowserScreenBrightNight(60);
		AppConfig.setNightMode(true);
		assertTrue(AppConfig.isNightMode(false));
		assertEquals(60, AppConfig.getScreenBrightness());
		AppConfig.setBrightnessCheckbox(true);
		assertEquals(35, AppConfig.getScreenBrightness());
	}

	@Test
	public void homeUrlComesFromAppInfoUntilSetThenNotifiesAndSurvivesReload() {
		assertEquals("http://127.0.0.1:18080/home.html", AppConfig.getHomeUrl());
		assertEquals(AppConstants.noPageUrl, AppConfig.getHomeWebUrl(AppConstants.noPageUrl));
		final List<String> keys = new ArrayList<String>();
		AppConfig.addListener(new ConfigListener() {
			@Override
			public void onConfigChanged(String key) {
				keys.add(key + "=" + AppConfig.getHomeUrl());
			}
		});

		AppConfig.setHomeUrl("http://home.test/");

		assertEquals("[" + AppConstants.homeWebUrlKey + "=http://home.test/]", keys.toString());
		assertEquals("http://home.test/", AppConfig.getHomeWebUrl(AppConstants.noPageUrl));
		AppConfig.release();
		AppConfig.getInstance(DialogUtils.appContext);
		assertEquals("http://home.test/", AppConfig.getHomeUrl());
	}

	@Test
	public void serverAddressesAndFeaturesComeFromManifestAndAppInfo() {
		assertEquals("http://127.0.0.1:18080/pageinfo_server", AppConfig.getMetaDataString("pageinfo_server"));
		assertEquals("http://127.0.0.1:18080/hotword_update_server", AppConfig.getMetaDataString(AppConstants.hotwordUrlKey));
		assertEquals(3600000, AppConfig.getMetaDataInt("update_interval"));
		assertNull(AppConfig.getMetaDataString("no_such_server"));
		// feature 0 in appinfo: the navigation (4) is on, the root install (0x10) is off
		assertTrue(AppConfig.isEnabled(4));
		assertFalse(AppConfig.isEnabled(0x10));
		assertEquals("http://127.0.0.1:18080/search?q=", AppConfig.getSearchEngine());
	}
}

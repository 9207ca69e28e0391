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
		// Drops a config another test may have left, so this test reads appinfo afresh.
		AppConfig.release();
		DialogUtils.appContext = RuntimeEnvironment.getApplication();
		AppConfig.getInstance(DialogUtils.appContext);
	}

	@After
	public void tearDown() {
		AppConfig.release();
	}

	@Test
	public void homeUrlComesFromAppInfoUntilSetThenNotifiesAndSurvivesReload() {
		assertEquals("http://127.0.0.1:18080/home.html", AppConfig.getHomeUrl());
		// Before any home page is set, getHomeWebUrl returns the fallback it is given.
		assertEquals(AppConstants.noPageUrl, AppConfig.getHomeWebUrl(AppConstants.noPageUrl));
		final List<String> keys = new ArrayList<String>();
		AppConfig.addListener(new ConfigListener() {
			@Override
			public void onConfigChanged(String key) {
				keys.add(key + "=" + AppConfig.getHomeUrl());
			}
		});

		AppConfig.setHomeUrl("http://home.test/");

		// The listener is called once, with homeWebUrlKey, and getHomeUrl already returns the new
		// address inside the call.
		assertEquals("[" + AppConstants.homeWebUrlKey + "=http://home.test/]", keys.toString());
		assertEquals("http://home.test/", AppConfig.getHomeWebUrl(AppConstants.noPageUrl));
		// A fresh instance still has the address, so setHomeUrl stores it rather than holding it
		// only in memory.
		AppConfig.release();
		AppConfig.getInstance(DialogUtils.appContext);
		assertEquals("http://home.test/", AppConfig.getHomeUrl());
	}

	@Test
	public void serverAddressesAndFeaturesComeFromManifestAndAppInfo() {
		assertEquals("http://127.0.0.1:18080/pageinfo_server", AppConfig.getMetaDataString("pageinfo_server"));
		assertEquals("http://127.0.0.1:18080/hotword_update_server", AppConfig.getMetaDataString(AppConstants.hotwordUrlKey));
		assertEquals(3600000, AppConfig.getMetaDataInt("update_interval"));
		// A key absent from the metadata gives null, not an empty string.
		assertNull(AppConfig.getMetaDataString("no_such_server"));
		// feature 0 in appinfo: the navigation (4) is on, the root install (0x10) is off
		assertTrue(AppConfig.isEnabled(4));
		assertFalse(AppConfig.isEnabled(0x10));
		assertEquals("http://127.0.0.1:18080/search?q=", AppConfig.getSearchEngine());
	}
}

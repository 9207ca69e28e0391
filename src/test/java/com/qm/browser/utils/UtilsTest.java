package com.qm.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qm.browser.config.AppConfig;
import com.qm.browser.navigation.NavigationTile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private Application app;

	@Before
	public void setUp() {
		// Released before getInstance so each test starts from a newly built config.
		AppConfig.release();
		app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		AppConfig.getInstance(app);
	}

	@After
	public void tearDown() {
		AppConfig.release();
	}

	@Test
	public void typedTextIsAnAddressOrASearch() {
		assertTrue(UrlUtils.isUrl("www.example.com"));
		assertEquals("http://www.example.com", UrlUtils.normalizeUrl(" www.example.com "));
		assertEquals("http://127.0.0.1:8000/a?b=1", UrlUtils.normalizeUrl("127.0.0.1:8000/a?b=1"));
		assertTrue(UrlUtils.isUrl("HTTPS://Example.com/x"));
		assertEquals("about:start", UrlUtils.normalizeUrl("about:start"));
		assertEquals("https://a.test/", UrlUtils.normalizeUrl("https://a.test/"));

		assertFalse(UrlUtils.isUrl("news"));
		// A space inside makes the text a search, even with a dot.
		assertFalse(UrlUtils.isUrl("hello world.com"));
		assertFalse(UrlUtils.isUrl("   "));
		assertFalse(UrlUtils.isUrl(null));
		// words go to the search engine of appinfo.xml, encoded
		assertEquals("http://127.0.0.1:18080/search?q=hello%20w%C3%B6rld%26x", UrlUtils.resolveUrl(app, " hello w\u00f6rld&x "));
	}

	@Test
	public void listPageLinksAreParsedByKind() {
		// The kind lands in getUrl and the decoded text in getTitle. The slot or src lands in the
		// icon getters.
		NavigationTile ad = MopoExtParser.parseMopoExtUrl("mopoext://ad?text=http%3A%2F%2Fa.test%2F&slot=top");
		assertEquals("ad", ad.getUrl());
		assertEquals("http://a.test/", ad.getTitle());
		assertEquals("top", ad.getIconLocalPath());
		NavigationTile hot = MopoExtParser.parseMopoExtUrl("mopoext://hotword?text=weather&src=7");
		assertEquals("hotword", hot.getUrl());
		assertEquals("7|weather", hot.getIconUrl() + "|" + hot.getTitle());
		NavigationTile plain = MopoExtParser.parseMopoExtUrl("https://www.wikipedia.org/");
		// An address that is not mopoext gives kind "list", with the whole address as the title.
		assertEquals("list", plain.getUrl());
		assertEquals("https://www.wikipedia.org/", plain.getTitle());
		assertNull(MopoExtParser.parseMopoExtUrl(""));
	}
}

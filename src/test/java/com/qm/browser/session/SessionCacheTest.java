package com.qm.browser.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qm.browser.StandInRule;
import com.qm.browser.config.AppConfig;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.update.PageInfoLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionCacheTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void sessionIdIsFetchedOnceAndSharedByTheBackgroundJobs() throws Exception {
		// Starting the modules launches the background jobs that fetch page info and switches with
		// the cached session.
		BrowserApp.getInstance().initModules();
		SessionCache cache = SessionCache.getInstance();
		String id = cache.getSessionId();
		// page info and the statistics switches are answered only for a session the server handed out
		StandInRule.await(() -> AppConfig.getLong("pageinfoupdata", 0) > 0 && AppConfig.getString("swc", null) != null);
		// The id must be one the server issued, not one made up on the device.
		assertTrue(standIn.server.sessions.containsKey(id));
		// Asked again, the cache returns the same id instead of fetching another.
		assertEquals(id, cache.getSessionId());
	}

	@Test
	public void expiredOrRejectedSessionIsFetchedAgainAndBadRepliesAreNotStored() throws Exception {
		SessionCache cache = SessionCache.getInstance(standIn.app);
		String first = cache.getSessionId();
		assertEquals(first, cache.getSessionId());
		// An expiry of 1 second; the 1100 ms sleep lets it lapse, so the next call must fetch a
		// new id.
		cache.save(first, 1);
		Thread.sleep(1100);
		String second = cache.getSessionId();
		assertNotEquals(first, second);
		// an id the server does not know: page info answers 491 and the cache drops it
		cache.save("unknown", 3600);
		// The 491 reply is what makes the cache drop the unknown id; the next call fetches a fresh
		// one.
		new PageInfoLoader(standIn.app).loadPageInfo();
		String third = cache.getSessionId();
		assertTrue(standIn.server.sessions.containsKey(third));
		// replies with another tag, a numeric code or no expiry are not stored
		SessionFetcher fetcher = new SessionFetcher(standIn.app, cache);
		fetcher.handleResponse("{\"tag\":\"SDFQ34R\",\"code\":\"200\",\"sessionid\":\"a\",\"expire\":60}");
		fetcher.handleResponse("{\"tag\":\"SDFQ34RKL\",\"code\":200,\"sessionid\":\"b\",\"expire\":60}");
		fetcher.handleResponse("{\"tag\":\"SDFQ34RKL\",\"code\":\"200\",\"sessionid\":\"c\",\"expire\":0}");
		// None of the three replies was stored, so the id is unchanged.
		assertEquals(third, cache.getSessionId());
	}
}

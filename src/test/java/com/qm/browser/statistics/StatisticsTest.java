package com.qm.browser.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.qm.browser.StandInRule;
import com.qm.browser.config.AppConfig;
import com.qm.browser.main.BrowserApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Before
	public void switches() throws Exception {
		// the server turns type 16 off and stores every 2nd type-6 event
		standIn.write("switches.properties", "swc=111111111111111101111\nspace=2\n");
		BrowserApp.getInstance().initModules();
		// The space value being stored shows the switch fetch has finished.
		StandInRule.await(() -> "2".equals(AppConfig.getString("space", null)));
		// a restart: the fetch may still be setting the old Statistics, and AppConfig first, as the
		// fetch may build a Statistics from the config it loaded before the switches were stored
		AppConfig.release();
		Statistics.release();
	}

	private List<String> stored() {
		List<String> types = new ArrayList<String>();
		for (StatisticsEvent e : new EventStore(standIn.app).queryRecentEvents(System.currentTimeMillis())) {
			types.add(e.eventType + "/" + e.sourceType);
		}
		return types;
	}

	private static void record(int... types) {
		for (int type : types) {
			Statistics.getInstance().recordEvent(type, 2, "http://127.0.0.1:18080/files/home.html", 1);
		}
	}

	@Test
	public void eventsAreUploadedAfterTheirDelayAndRemovedOnceTheServerHasThem() throws Exception {
		// Five events: type 16 is dropped and one of the two type 6 is kept, so three are stored.
		record(2, 16, 6, 6, 9);
		StandInRule.await(() -> stored().size() == 3);
		// Advancing the main looper 61 seconds passes the upload delay without waiting in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		StandInRule.await(() -> stored().isEmpty());
		List<String> received = new ArrayList<String>();
		for (JsonObject e : standIn.server.statistics) {
			received.add(e.get("eventType").getAsInt() + "/" + e.get("sourceType").getAsInt());
		}
		// The server receives the newest first, and the kept type-6 event arrives with source 0
		// though it was recorded with 2.
		assertEquals("[9/2, 6/0, 2/2]", received.toString());
	}

	@Test
	public void serverSwitchesAndSamplingHoldAfterARestartAndBadRepliesChangeNothing() throws Exception {
		// A shorter tag, then a reply with no space value. Had either been taken, swc "0" would
		// have turned every type off.
		new SwitchFetcher(standIn.app).handleResponse("{\"tag\":\"SDFQ34R\",\"code\":\"200\",\"swc\":\"0\",\"space\":\"9\"}");
		new SwitchFetcher(standIn.app).handleResponse("{\"tag\":\"SDFQ34RKL\",\"code\":\"200\",\"swc\":\"0\"}");
		// Type 16 is off and space 2 keeps two of the four type-6 events, so with type 2 three are
		// stored.
		record(16, 6, 6, 6, 6, 2);
		StandInRule.await(() -> stored().size() == 3);
		assertEquals("[2/2, 6/0, 6/0]", stored().toString());
	}
}

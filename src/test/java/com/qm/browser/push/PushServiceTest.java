package com.qm.browser.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.qm.browser.StandInRule;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * All notifications posted through the app's NotificationManager so far, in the order the
	 * shadow keeps them.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushMessagesBecomeNotificationsWhoseTapOpensThePage() throws Exception {
		ActivityController<MainController> main = Robolectric.buildActivity(MainController.class).setup();
		// the modules start the push service; the system runs it
		Intent push = shadowOf(standIn.app).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		// Built from the intent the modules started, so the service sees what the system would
		// pass it; 0 is the flags and 1 the start id.
		PushService service = Robolectric.buildService(PushService.class, push).create().startCommand(0, 1).get();
		// two messages, ten seconds apart, kept side by side (displayType 1), shown before the service stops
		StandInRule.await(() -> shadowOf(service).isStoppedBySelf(), 30);
		assertEquals(2, notifications().size());
		Intent tap = null;
		for (Notification n : notifications()) {
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			// Keeps the last notification whose tap opens the home page; if none does, tap stays
			// null and the lookup below throws.
			tap = "http://127.0.0.1:18080/home.html".equals(i.getDataString()) ? i : tap;
		}
		// The tap must resolve to the browser's own activity and not to whatever else handles
		// http.
		assertEquals(MainController.class.getName(),
				standIn.app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		// Delivered to the activity already running, as the system does for a tap while the
		// browser is open.
		main.newIntent(tap);
		// it opens in a tab of its own
		StandInRule.await(() -> {
			for (TabWebView page : StandInRule.views(main.get().getWindow().getDecorView(), TabWebView.class, new ArrayList<TabWebView>())) {
				if ("http://127.0.0.1:18080/home.html".equals(shadowOf(page).getLastLoadedUrl())) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void aMessageIsShownOnceWhileItsRecordIsKept() {
		// Created without a start command, so no messages arrive except the ones posted below.
		PushService service = Robolectric.buildService(PushService.class).create().get();
		// Type 1 keeps notifications side by side, so each shown message adds one to the count.
		PushHelper.setNotificationType(standIn.app, 1);
		PushHandler handler = new PushHandler(service);
		// Four messages with three distinct ids, one of them empty, and only two notifications are
		// expected.
		for (String id : new String[] { "7", "7", "8", "" }) {
			PushMessage m = new PushMessage();
			m.setId(id);
			m.setTitle("t" + id);
			m.setContent("c");
			m.setType("0");
			m.setUrl("http://127.0.0.1:18080/files/home.html");
			handler.handleMessage(Message.obtain(handler, PushHandler.HANDLER_MESSAGE_WHAT_PUSH, m));
		}
		assertEquals(2, notifications().size());
	}
}

package com.qm.browser.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.qm.browser.StandInRule;
import com.qm.browser.main.MainController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ApnManagerTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Before
	public void resetTip() throws Exception {
		// the tip keeps the first screen it is shown on; each test has its own
		java.lang.reflect.Field f = ApnTipManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private void mobile(String apn) {
		ConnectivityManager cm = (ConnectivityManager) standIn.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network whose extra info carries the APN name.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo(apn);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	private WebView browse(String apn) throws Exception {
		mobile(apn);
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// Waits until the listed addresses have arrived; wap.example.cn is among them.
		StandInRule.await(() -> ApnManager.getInstance().matchesUrl("http://wap.example.cn/"));
		return StandInRule.open(main, "http://127.0.0.1:18080/files/home.html");
	}

	@Test
	@Config(qualifiers = "mcc460-mnc00-zh-rCN")
	public void listedAddressOnAChinaMobileSimBringsTheApnTip() throws Exception {
		shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) standIn.app.getSystemService(Context.TELEPHONY_SERVICE);
		// An IMSI starting 46000 matches the mcc460-mnc00 qualifier.
		shadowOf(tm).setSubscriberId("460001234567890");
		// EDGE is a 2G type; further down, LTE brings no tip.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		WebView page = browse("cmnet");
		String before = shadowOf(page).getLastLoadedUrl();
		page.loadUrl("http://wap.monternet.com/game");
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		// While the tip shows, the page keeps its old address.
		assertEquals(before, shadowOf(page).getLastLoadedUrl());
		// cancel: the page loads all the same
		((AlertDialog) tip).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://wap.monternet.com/game", shadowOf(page).getLastLoadedUrl());
		// already on cmwap: no tip
		page.loadUrl("http://127.0.0.1:18080/files/home.html");
		mobile("cmwap");
		page.loadUrl("http://wap.example.cn/news");
		assertEquals("http://wap.example.cn/news", shadowOf(page).getLastLoadedUrl());
		// and on LTE, a mobile link all the same
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		page.loadUrl("http://wap.example.cn/lte");
		assertEquals("http://wap.example.cn/lte", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void storedAddressesAreAllReloadedAndOutsideChinaListedPagesLoadAtOnce() throws Exception {
		WebView page = browse("internet");
		// Release and stop the server, so the next instance can only read the stored list.
		ApnManager.getInstance().release();
		standIn.server.stop();
		// the next start finds only what it stored
		ApnManager apn = ApnManager.getInstance(standIn.app);
		StandInRule.await(() -> apn.matchesUrl("http://wap.monternet.com/a") && apn.matchesUrl("http://x.wap.example.cn/b"));
		// Only listed wap hosts match; the bare domain does not.
		assertFalse(apn.matchesUrl("http://example.cn/"));
		// Without the China qualifiers no tip is shown and the page loads at once.
		page.loadUrl("http://wap.example.cn/c");
		assertEquals("http://wap.example.cn/c", shadowOf(page).getLastLoadedUrl());
	}
}

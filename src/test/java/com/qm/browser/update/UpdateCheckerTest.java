package com.qm.browser.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.qm.browser.StandInRule;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.systemsetting.SystemSettingActivity;
import com.qm.browser.utils.StorageDirs;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Marks only the given type connected and active and the other one disconnected, so the code
	 * under test sees exactly one network.
	 */
	private void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) standIn.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			NetworkInfo.State state = t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
			NetworkInfo info = ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, state);
			shadowOf(cm).setNetworkInfo(t, info);
			if (t == type) {
				shadowOf(cm).setActiveNetworkInfo(info);
			}
		}
	}

	private Intent awaitInstallPrompt() throws Exception {
		StandInRule.await(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
		Intent prompt = shadowOf(standIn.app).getNextStartedActivity();
		assertEquals(DownloadApkDialog.class.getName(), prompt.getComponent().getClassName());
		return prompt;
	}

	/**
	 * This is the whole APK as the server serves it under files/, and the expected bytes for every
	 * download check.
	 */
	private byte[] apk() throws Exception {
		return Files.readAllBytes(new File(standIn.data, "files/Browser_2.apk").toPath());
	}

	@Test
	public void dailyCheckOnWifiResumesTheApkDownloadAndPromptsInstall() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		// an earlier run stopped half way
		File part = new File(StorageDirs.getUpdateDir(), "Browser_2.apk.dt");
		// The partial file holds the first 100 bytes. The finished file must still equal the whole
		// APK, with nothing doubled or missing where the two parts meet.
		Files.write(part.toPath(), Arrays.copyOf(apk(), 100));
		// No dialog is clicked here, so on Wi-Fi the daily check must download on its own.
		BrowserApp.getInstance().initModules();
		awaitInstallPrompt();
		assertArrayEquals(apk(), Files.readAllBytes(new File(StorageDirs.getUpdateDir(), "Browser_2.apk").toPath()));
	}

	@Test
	public void manualCheckFromSettingsAsksThenDownloadsOrSaysLatest() throws Exception {
		// On mobile data the manual check asks before it downloads.
		connect(ConnectivityManager.TYPE_MOBILE);
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		clickUpdateCheck(settings);
		StandInRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitInstallPrompt();
		// the finished download is announced with a notification that opens the APK
		NotificationManager nm = (NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification is expected to be the first one posted.
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getData().getPath().endsWith("Browser_2.apk"));

		// the server holds nothing newer than the client
		standIn.write("update.properties", "browserver=1\nbrowsername=Browser_1\nupdatetype=0\nupdatemsg=none\n");
		clickUpdateCheck(settings);
		String latest = standIn.app.getString(com.shiguang.browser.R.string.update_latestVersion);
		StandInRule.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void updateTypeAndNetworkDecideBetweenAskingAndDownloading() throws Exception {
		connect(ConnectivityManager.TYPE_MOBILE);
		// Records only the callbacks the order checks need; the others are left empty.
		List<String> calls = new ArrayList<String>();
		UpdateCallback callback = new UpdateCallback() {
			public void updateAppFailed() { calls.add("failed"); }
			public void updateAppStartChecking() { }
			public void updateAppEndChecking() { }
			public void updateAlertDialog(String message, DialogInterface.OnClickListener l) { calls.add("ask " + message); }
			public void updateAppStart() { calls.add("start"); }
			public void updateAppProgressChanged(int progress) { }
			public void updateAppEnd() { calls.add("end"); }
		};
		// type 0 on mobile data: the user is asked first
		UpdateManager.checkUpdate(1, callback);
		StandInRule.await(() -> !calls.isEmpty());
		assertEquals("ask Version 2 is out: faster pages and fewer bugs.", calls.get(0));
		// type 1 (forced): downloaded at once, the user only sees the install prompt
		calls.clear();
		standIn.write("update.properties", "browserver=2\nbrowsername=Browser_2\nupdatetype=1\nupdatemsg=forced\n");
		UpdateManager.checkUpdate(1, callback);
		Intent prompt = awaitInstallPrompt();
		assertNotNull(prompt.getBundleExtra("BUNDLE_DOWNLOAD"));
		// The result must be exactly start then end, with no ask and no failed for a forced
		// update.
		assertEquals(Arrays.asList("start", "end"), calls);
	}

	@Test
	public void apkDownloadThatStallsIsTriedAgain() throws Exception {
		// Port 0 picks any free port. The socket accepts connections but never writes, so the
		// download hangs on its read.
		try (ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			UpdateDownloader.start(standIn.app, new UpdateInfo(new JSONObject("{tag:'TDFM34SFL',code:'200',browserver:2,browsername:'Browser_2',updatetype:1,updatemsg:'',"
					+ "updateurl:'http://127.0.0.1:" + stalling.getLocalPort() + "/Browser_2.apk',servertime:0}")), null);
			// 60 s covers the 30 s read timeout plus the 15 s wait before the retry. If no second
			// connection comes, accept throws and the test fails.
			stalling.setSoTimeout(60000);
			stalling.accept(); // never answered: the read times out after 30 s
			stalling.accept(); // the retry 15 s later
		} finally {
			// Stopped in finally so no retry outlives the test.
			UpdateDownloader.stop();
		}
	}

	/**
	 * Finds the row by its title, not by its position, and fails with an AssertionError when no
	 * row carries that title.
	 */
	private static void clickUpdateCheck(SystemSettingActivity settings) {
		ListView list = settings.findViewById(com.shiguang.browser.R.id.system_setting_listview);
		String title = settings.getString(com.shiguang.browser.R.string.PreferencesActivity_UpdataDetectionPreferenceTitle);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (StandInRule.hasText(row, title)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no update check item");
	}
}

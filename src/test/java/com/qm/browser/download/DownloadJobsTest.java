package com.qm.browser.download;

import static com.qm.browser.download.DownloadTestHost.waitFor;
import static com.qm.browser.download.DownloadTestHost.waitForActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Jobs 22-24: a download from a page, downloads following the network and storage, the APK install prompt. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	private Application app;
	private FileServer server;

	@Before
	public void setUp() throws Exception {
		app = DownloadTestHost.start();
		server = new FileServer();
	}

	@After
	public void tearDown() {
		DownloadTestHost.stop();
		server.stop();
	}

	@Test
	public void pageDownloadGoesThroughNameDialogListPauseAndRangeResume() throws Exception {
		// At 40 ms per 1000-byte piece, the 100000-byte file takes at least 4 s, which leaves time
		// to pause it half way.
		server.pieceDelay = 40;
		String url = server.url("/100000/report.pdf?id=7");
		TabWebView page = new TabWebView(app, null);
		page.onDownloadStart(url, "TestUA", null, "application/pdf", 100000);
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, waitForActivity(app, DownloadDialog.class)).setup().get();
		// The name comes from the address's last segment, without the "?id=7" query.
		assertEquals("report.pdf", ((EditText) dialog.findViewById(R.id.dl_diglog_setfilename)).getText().toString());
		dialog.findViewById(R.id.dl_diglog_ok).performClick();
		// The page is destroyed once the download is accepted. The download must go on without it.
		page.destroy();

		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(url);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the notification's progress bar too, not just for bytes, so the running
		// notification has been updated at least once.
		waitFor("progress in the notification", () -> task.getDownloadedLength() > 0 && shadowOf(notifications).getNotification(task.getDownloadId())
				.contentView.apply(app, null).<ProgressBar>findViewById(R.id.notification_progress).getProgress() > 0);
		Notification running = shadowOf(notifications).getNotification(task.getDownloadId());
		assertEquals("report.pdf", ((TextView) running.contentView.apply(app, null).findViewById(R.id.notification_name)).getText().toString());
		assertEquals(DownloadsListActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
		DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
		View row = ((DownloadListAdapter) list.getExpandableListAdapter()).getChildView(0, 0, true, null, null);
		// The operate button pauses a running download, and the task then reads status 2.
		row.findViewById(R.id.operate).performClick();
		assertEquals(2, task.getStatus());
		// Until the download finishes, its data is kept under the file name plus ".dt".
		File part = new File(StorageDirs.getDownloadsDir(), "report.pdf.dt");
		assertTrue(part.length() > 0 && part.length() < 100000);

		// The same button resumes the download. Status 4 marks it finished.
		row.findViewById(R.id.operate).performClick();
		waitFor("finish", () -> task.getStatus() == 4);
		File file = new File(StorageDirs.getDownloadsDir(), "report.pdf");
		assertArrayEquals(FileServer.body("/100000"), Files.readAllBytes(file.toPath()));
		// On finishing, the ".dt" file is renamed to the final name.
		assertTrue(!part.exists());
		int offset = Integer.parseInt(server.ranges.get(1).replaceAll("\\D", ""));
		// The first request had no Range. The resume asked for "bytes=N-", with N strictly inside
		// the file, so it continued rather than restarted.
		assertTrue(server.ranges.get(0).equals("none") && offset > 0 && offset < 100000);
		Notification done = shadowOf(notifications).getNotification(task.getDownloadId());
		// Once finished, the notification's ticker and name line both show the completion text,
		// and tapping it opens an activity.
		assertEquals(app.getString(R.string.DownloadNotification_DownloadComplete), done.tickerText);
		assertEquals(done.tickerText, ((TextView) done.contentView.apply(app, null).findViewById(R.id.notification_name)).getText().toString());
		assertTrue(shadowOf(done.contentIntent).isActivityIntent());
		waitFor("finished row", () -> ((DownloadListAdapter) list.getExpandableListAdapter()).getDownloadedList().contains(task));
	}

	@Test
	public void downloadsResumeOnWifiPauseOnMobileDataAndOnStorageRemoval() throws Exception {
		server.pieceDelay = 40;
		DownloadManager manager = DownloadManager.getInstance();
		manager.addDownload(server.url("/100000/music.mp3"), "", null, "audio/mpeg", "music.mp3", 100000, 0, 0, null);
		DownloadTask task = manager.getTasks().get(0);
		waitFor("progress", () -> task.getDownloadedLength() > 0);
		// Paused first, so the network change below decides whether the download resumes.
		manager.pauseTask(task, true, true, false);

		// Wi-Fi up and mobile down brings up the auto-download prompt. Accepting it resumes the
		// task with a ranged request.
		network(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED);
		Robolectric.buildActivity(DownloadAutoDialog.class, waitForActivity(app, DownloadAutoDialog.class)).setup().get()
				.findViewById(R.id.autodl_diglog_ok).performClick();
		assertEquals(1, task.getStatus());
		waitFor("resumed request", () -> server.ranges.size() == 2);
		assertTrue(server.ranges.get(1).startsWith("bytes="));

		// On mobile data alone, the running download is paused.
		network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
		waitFor("pause on mobile data", () -> task.getStatus() == 2);

		// Queued again, so the storage removal below has a running task to pause.
		manager.queueTask(task, task.getDownloadId(), true);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		waitFor("pause on storage removal", () -> task.getStatus() == 2);
	}

	private void network(NetworkInfo.State wifi, NetworkInfo.State mobile) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// NetworkInfo.State and DetailedState both have CONNECTED and DISCONNECTED, so valueOf by
		// name works for the two states used here.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(wifi.name()), ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(mobile.name()), ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		// Changing the shadow alone notifies nobody. The broadcast lets the app's receivers see
		// the new network.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void finishedApkBringsUpInstallPromptOrRootInstall() throws Exception {
		// No MIME type is given: the ".apk" name alone must lead to the install prompt.
		DownloadManager.getInstance().addDownload(server.url("/3000/game.apk"), "", null, null, "game.apk", 3000, 0, 0, null);
		DownloadApkDialog prompt = Robolectric.buildActivity(DownloadApkDialog.class, waitForActivity(app, DownloadApkDialog.class)).setup().get();
		assertTrue(((TextView) prompt.findViewById(R.id.common_dialog_message)).getText().toString().startsWith("game.apk"));
		prompt.findViewById(R.id.common_dialog_ok).performClick();
		Intent install = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file itself, all 3000 bytes.
		assertEquals(3000, new File(install.getData().getPath()).length());

		// the root install: switch on in appinfo's feature bits and the root setting; here su cannot install
		AppConfig.getFeatureValue();
		// "16" is 0x10, the root install bit, which AppConfigTest shows is off in appinfo.
		ReflectionHelpers.setField(AppConfig.getInstance(app), "featureValue", "16");
		AppConfig.putBoolean("BrowserGetRoot", true);
		try {
			DownloadManager.getInstance().addDownload(server.url("/3000/tool.apk"), "", null, null, "tool.apk", 3000, 0, 0, null);
			waitFor("install start", () -> ("tool.apk" + app.getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Start)).equals(ShadowToast.getTextOfLatestToast()));
			// After the failed root install, the normal prompt still comes up.
			waitForActivity(app, DownloadApkDialog.class);
			assertEquals("tool.apk" + app.getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Fail), ShadowToast.getTextOfLatestToast());
		} finally {
			// Puts both switches back so later tests see root install off.
			ReflectionHelpers.setField(AppConfig.getInstance(app), "featureValue", "0");
			AppConfig.putBoolean("BrowserGetRoot", false);
		}
	}
}

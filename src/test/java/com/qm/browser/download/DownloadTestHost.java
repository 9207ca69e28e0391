package com.qm.browser.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.qm.browser.main.BrowserApp;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.utils.DialogUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Brings the app up as its screens do (BrowserApp's context and modules, then DownloadManager) with
 * room on the data partition, and takes the download manager down again after a test.
 */
class DownloadTestHost {

	static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers free space on the data partition so downloads pass the storage check.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// singletons another test left behind hold that test's Application
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadManager.class, "mainHandler", null);
		ReflectionHelpers.setStaticField(NetworkManager.class, "instance", null);
		// Context and modules come first. NetworkManager and DownloadManager are created after
		// them.
		BrowserApp.getOrCreate(app).initContext();
		BrowserApp.getInstance().initModules();
		DialogUtils.appContext = app;
		NetworkManager.getInstance(app);
		DownloadManager.init(app, true, false);
		return app;
	}

	static void stop() {
		// Cleared so a later test does not show dialogs on this test's activity.
		DialogUtils.currentActivity = null;
		NetworkManager.destroy();
		// Guarded because start may have failed before DownloadManager was set up.
		if (DownloadManager.getInstance() != null) {
			DownloadManager.getInstance().release();
		}
	}

	/** Runs the main looper until the condition holds (downloads run on their own threads). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Any condition not met within 40 s fails the test with its name.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Idling the main looper runs what the download threads posted to it, such as status
			// and list updates.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the app to start an activity of the given class and returns its intent. */
	static Intent waitForActivity(Application app, Class<?> activity) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName(), () -> {
			// getNextStartedActivity removes each intent it returns, so activities of other
			// classes are dropped while waiting.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}
}

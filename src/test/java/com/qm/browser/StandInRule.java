package com.qm.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qm.browser.main.BrowserApp;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.session.SessionCache;
import com.qm.browser.update.UpdateManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Starts the stand-in server on the manifest's port 18080 over a copy of stubs/server/data (so a test may change
 * its data), and gives the app's modules a fresh start as BrowserApp does; stops both afterwards.
 */
public class StandInRule extends ExternalResource {
	public StandInServer server;
	public File data;
	public Application app;

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		data = Files.createTempDirectory("standin").toFile();
		// Tests may write data files, so each gets its own copy and the source folder stays
		// unchanged.
		copy(new File("stubs/server/data"), data);
		server = new StandInServer(18080, data);
		server.start();
		// BrowserApp and UpdateManager keep the first context they get; each test has its own application
		for (Class<?> c : new Class<?>[] { BrowserApp.class, UpdateManager.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Only after the singletons are cleared does initContext bind to this test's application.
		BrowserApp.getOrCreate(app).initContext();
	}

	@Override
	protected void after() {
		BrowserApp.getInstance().stopServices();
		BrowserApp.getInstance().releaseModules();
		SessionCache.release();
		NetworkManager.destroy();
		server.stop();
	}

	/** Writes a data file of the stand-in. */
	public void write(String name, String text) throws IOException {
		Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits up to 20 s for a condition that background work makes true, running the main looper meanwhile. */
	public static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 20);
	}

	/** Waits up to the given seconds for a condition, running the main looper meanwhile. */
	public static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// seconds * 1000L is long arithmetic, so large waits do not overflow int.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives background threads time; idle then runs what they posted to the main
			// thread.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** True when the view or one inside it is a TextView showing the text. */
	public static boolean hasText(android.view.View v, String text) {
		if (v instanceof android.widget.TextView) {
			// A TextView has no children, so it answers for itself; contentEquals compares styled
			// text by its characters.
			return text.contentEquals(((android.widget.TextView) v).getText());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Types an address in the title bar's input screen and goes, as a user does; returns the current tab's page. */
	public static com.qm.browser.tab.TabWebView open(android.app.Activity main, String url) {
		main.findViewById(com.shiguang.browser.R.id.top_title_bar_text_view).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult input = shadowOf(main).getNextStartedActivityForResult();
		android.app.Activity typing = org.robolectric.Robolectric.buildActivity(com.qm.browser.input.InputActivity.class, input.intent).setup().get();
		((android.widget.EditText) typing.findViewById(com.shiguang.browser.R.id.input_edittext)).setText(url);
		typing.findViewById(com.shiguang.browser.R.id.input_imagebutton).performClick();
		shadowOf(main).receiveResult(input.intent, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		for (com.qm.browser.tab.TabWebView page : views(main.getWindow().getDecorView(), com.qm.browser.tab.TabWebView.class, new java.util.ArrayList<com.qm.browser.tab.TabWebView>())) {
			// The first shown page in layout order is taken; pages of hidden tabs are passed over.
			if (page.isShown()) {
				return page;
			}
		}
		throw new AssertionError("no page shown");
	}

	/** The views of a type inside a view, in layout order. */
	public static <T> java.util.List<T> views(android.view.View v, Class<T> type, java.util.List<T> found) {
		// The start view itself counts, and views inside a match are searched too.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				views(((android.view.ViewGroup) v).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static void copy(File from, File to) throws IOException {
		// listFiles gives null when the source is missing or not a directory, which fails here.
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				t.mkdir();
				copy(f, t);
			} else {
				// REPLACE_EXISTING lets a copy land over a file already there.
				Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}

package com.qm.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.shiguang.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host as a tap on the launcher icon does: the manifest's MAIN/LAUNCHER activity with its
 * Application, the first-run consent accepted and the permissions granted as a user would, each started
 * activity followed, its name printed and its screen written to target/NN-Name.png. With -Durl=ADDRESS the
 * address is then opened from the title bar. Not part of the default test run:
 * mvn test -Dtest=AppStart [-Durl=http://127.0.0.1:18080/home.html]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private int shot;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first MAIN/LAUNCHER match; the test fails at once if the manifest declares
		// none.
		android.content.pm.ActivityInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
		intent.setClassName(launcher.packageName, launcher.name);
		Activity activity = null;
		// Follows each explicit start; an activity that starts nothing, or only an implicit
		// intent, ends the chain.
		while (intent != null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			activity = controller.get();
			System.out.println("started " + activity.getClass().getName());
			// Runs seven seconds of main-looper time so delayed posts fire before dialogs are
			// looked for.
			idle();
			Dialog consent = ShadowDialog.getLatestDialog();
			// Only a showing dialog with btn_tr counts as the consent; any other dialog is left
			// alone.
			if (consent != null && consent.isShowing() && consent.findViewById(R.id.btn_tr) != null) {
				screenshot(consent.getWindow().getDecorView(), "consent");
				consent.findViewById(R.id.btn_tr).performClick();
				System.out.println("consent accepted");
			}
			grantRequestedPermissions(controller);
			idle();
			screenshot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
			Intent next = shadowOf(activity).getNextStartedActivity();
			intent = next != null && next.getComponent() != null ? next : null;
		}
		String url = System.getProperty("url");
		if (url != null && !url.isEmpty()) {
			openFromTitleBar(activity, url);
		}
	}

	private void grantRequestedPermissions(ActivityController<? extends Activity> controller) {
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		if (request == null) {
			return;
		}
		// The activity is paused while the result arrives and resumed after, as around the
		// system's permission dialog.
		controller.pause();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// Every requested permission is reported granted, none denied.
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		System.out.println("permissions granted");
		controller.resume();
	}

	private void openFromTitleBar(Activity main, String url) throws Exception {
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		// The input screen started for a result is built by hand here, then its result is handed
		// back.
		ShadowActivity.IntentForResult input = shadowOf(main).getNextStartedActivityForResult();
		Activity inputActivity = Robolectric.buildActivity(
				Class.forName(input.intent.getComponent().getClassName()).asSubclass(Activity.class), input.intent).setup().get();
		System.out.println("started " + inputActivity.getClass().getName());
		((EditText) inputActivity.findViewById(R.id.input_edittext)).setText(url);
		screenshot(inputActivity.getWindow().getDecorView(), inputActivity.getClass().getSimpleName());
		inputActivity.findViewById(R.id.input_imagebutton).performClick();
		// Delivers the input screen's result to the main screen as the system would on its finish.
		shadowOf(main).receiveResult(input.intent, shadowOf(inputActivity).getResultCode(), shadowOf(inputActivity).getResultIntent());
		idle();
		for (WebView web : webViews(main.getWindow().getDecorView(), new ArrayList<WebView>())) {
			System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
		}
		screenshot(main.getWindow().getDecorView(), main.getClass().getSimpleName());
	}

	private static List<WebView> webViews(View view, List<WebView> found) {
		// Only shown WebViews are listed, and a WebView's own children are not searched.
		if (view instanceof WebView && view.isShown()) {
			found.add((WebView) view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				webViews(((android.view.ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
	}

	private void screenshot(View root, String name) throws Exception {
		// A view not yet laid out has no size, and createBitmap rejects zero sizes, so it is
		// skipped.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The counter rises only for written shots, so file numbers have no gaps; the target
		// folder must already exist.
		File file = new File("target", String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}

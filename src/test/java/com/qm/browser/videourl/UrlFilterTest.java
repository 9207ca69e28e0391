package com.qm.browser.videourl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.qm.browser.StandInRule;
import com.qm.browser.main.MainController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void videoAddressListReachesThePageCheck() throws Exception {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// Waits until the video address list is loaded, which makes isVideoUrl true for vimeo.
		StandInRule.await(() -> UrlFilter.getInstance().isVideoUrl("https://vimeo.com/1"));
		WebView page = StandInRule.open(main, "http://127.0.0.1:18080/files/home.html");
		for (String url : new String[] { "https://www.youtube.com/watch?v=a1", "https://vimeo.com/76979871", "https://example.org/watch" }) {
			shadowOf(page).getWebViewClient().onPageFinished(page, url);
			// The check is loaded into the page as script containing setInterval. example.org is
			// not on the list and gets none.
			boolean checked = shadowOf(page).getLastLoadedUrl().contains("setInterval");
			if (url.contains("example")) {
				assertFalse(checked);
			} else {
				assertTrue(url, checked);
			}
		}
		// the check's reports switch the page's container to hardware layering and back
		Object report = shadowOf(page).getJavascriptInterface("hardwareAccelerateObject");
		for (String call : new String[] { "webPageHasVideo", "webPageDontHaveVideo" }) {
			Method method = report.getClass().getMethod(call);
			method.setAccessible(true);
			method.invoke(report);
			// Runs the layer switch queued on the main looper before the assert.
			shadowOf(Looper.getMainLooper()).idle();
			// endsWith("HaveVideo") matches only webPageDontHaveVideo, which expects software
			// layering; webPageHasVideo expects hardware.
			assertEquals(call, call.endsWith("HaveVideo") ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE,
					((View) page.getParent()).getLayerType());
		}
	}
}

package com.qm.browser;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.qm.browser.utils.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MarketApplicationTest {

	@Test
	public void oaidIsFetchedAtStartAndKeptForTheNextStart() throws Exception {
		Field helper = SharedPrefsHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		// Clears the helper singleton so onCreate builds it for this test's application.
		helper.set(null, null);
		MarketApplication app = (MarketApplication) RuntimeEnvironment.getApplication();
		// The test expects the oaid to be taken from ANDROID_ID here.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

		app.onCreate();
		assertEquals("a1b2c3d4", MarketApplication.oaid);
		assertEquals("a1b2c3d4", System.getProperty("mk_oaid"));

		// next start: the id cannot be fetched, the kept one is used
		MarketApplication.oaid = "";
		System.clearProperty("mk_oaid");
		// With ANDROID_ID empty the fetch yields nothing, so the kept value must be used.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		app.onCreate();
		assertEquals("a1b2c3d4", MarketApplication.oaid);
		assertEquals("a1b2c3d4", System.getProperty("mk_oaid"));
	}
}

package com.tendcloud.tenddata;

import android.app.Activity;

/**
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), which is not part of this
 * project. Only the calls the app makes are here; they report nothing and touch no network.
 */
public class TCAgent {

	/** The SDK would close the page view of this activity; the stand-in sends nothing. */
	public static void onPause(Activity activity) {
	}

	/** The SDK would open a page view for this activity; the stand-in sends nothing. */
	public static void onResume(Activity activity) {
	}
}

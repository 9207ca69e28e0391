package com.skymobi.common.imageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** Listens to one image load. */
public interface a_2 {

	/** The load started. */
	void a(String uri, View view);

	/** The load was cancelled. */
	void b(String uri, View view);

	/** The image was loaded and shown. */
	void a(String uri, View view, Bitmap bitmap);

	/** The load failed. */
	void a(String uri, View view, FailMessage failMessage);
}

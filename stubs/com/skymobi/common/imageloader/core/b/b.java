package com.skymobi.common.imageloader.core.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** Puts the loaded bitmap into its view as it is. */
public class b implements BitmapDisplayer {

	private final BitmapDisplayer displayer = new SimpleBitmapDisplayer();

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		displayer.display(bitmap, imageAware, loadedFrom);
	}
}

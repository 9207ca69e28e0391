package com.skymobi.common.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.skymobi.common.imageloader.core.assist.FailMessage;
import com.skymobi.common.imageloader.core.assist.a_2;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** The image loader (a singleton). */
public class d {

	private static final d instance = new d();

	/** The shared loader. */
	public static d a() {
		return instance;
	}

	/** Initialises the loader with a configuration; a loader already initialised keeps its first one. */
	public void a(e config) {
		ImageLoader.getInstance().init(config.config);
	}

	/** Loads the image at uri into imageView with the options, reporting to the listener. */
	public void a(String uri, ImageView imageView, c_2 options, final a_2 listener) {
		ImageLoader.getInstance().displayImage(uri, imageView, options.options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.a(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				listener.a(imageUri, view, new FailMessage(failReason.getType(), failReason.getCause()));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.a(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.b(imageUri, view);
			}
		});
	}
}

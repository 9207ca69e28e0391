package com.skymobi.common.imageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** The loader configuration. */
public class e {

	final ImageLoaderConfiguration config;

	e(ImageLoaderConfiguration config) {
		this.config = config;
	}

	/** Builds a configuration with the defaults for a context. */
	public static class a_2 {

		private final ImageLoaderConfiguration.Builder builder;

		public a_2(Context context) {
			builder = new ImageLoaderConfiguration.Builder(context);
		}

		public e a() {
			return new e(builder.build());
		}
	}
}

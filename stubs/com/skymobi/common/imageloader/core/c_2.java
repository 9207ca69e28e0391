package com.skymobi.common.imageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.skymobi.common.imageloader.core.assist.ImageScaleType;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** The display options of one load. */
public class c_2 {

	final DisplayImageOptions options;

	c_2(DisplayImageOptions options) {
		this.options = options;
	}

	/** Builds display options. */
	public static class a_2 {

		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		/** The bitmap format of decoded images. */
		public a_2 a(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		/** The image shown while the load runs. */
		public a_2 a(int imageRes) {
			builder.showImageOnLoading(imageRes);
			return this;
		}

		/** The image shown when there is nothing to show: an empty address or a failed load. */
		public a_2 b(int imageRes) {
			builder.showImageForEmptyUri(imageRes).showImageOnFail(imageRes);
			return this;
		}

		public a_2 a(ImageScaleType scaleType) {
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.valueOf(scaleType.name()));
			return this;
		}

		/** Keeps loaded images in the memory cache. */
		public a_2 a() {
			builder.cacheInMemory(true);
			return this;
		}

		/** How a loaded bitmap is put into its view. */
		public a_2 a(com.skymobi.common.imageloader.core.b.b displayer) {
			builder.displayer(displayer);
			return this;
		}

		public c_2 b() {
			return new c_2(builder.build());
		}
	}
}

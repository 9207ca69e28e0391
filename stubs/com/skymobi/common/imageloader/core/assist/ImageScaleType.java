package com.skymobi.common.imageloader.core.assist;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** How a decoded image is scaled to its view. */
public enum ImageScaleType {
	/** Scaled to the exact size of the view. */
	EXACTLY
}

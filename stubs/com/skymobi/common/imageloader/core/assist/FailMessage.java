package com.skymobi.common.imageloader.core.assist;

import com.nostra13.universalimageloader.core.assist.FailReason;

/*
 * Stand-in for the obfuscated image loader library (com.skymobi.common.imageloader), which is not part
 * of this project. Only what the advert views call is here; it hands on to Universal Image Loader 1.9.5.
 */
/** Why a load failed. */
public class FailMessage extends FailReason {

	public FailMessage(FailType type, Throwable cause) {
		super(type, cause);
	}
}

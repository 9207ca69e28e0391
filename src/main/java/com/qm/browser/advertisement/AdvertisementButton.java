/*
 * A plain Button subclass whose three constructors only forward to Button's matching constructors,
 * so it can be created in code or inflated from XML, with or without a default style.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 广告按钮控件。
 */
public class AdvertisementButton extends Button {

	public AdvertisementButton(Context context) {
		super(context);
	}

	public AdvertisementButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvertisementButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}

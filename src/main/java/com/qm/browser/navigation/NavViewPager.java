/*
 * A ViewPager whose canScroll override defers to ViewPager, so horizontal child-scroll detection
 * behaves as in the stock pager.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class NavViewPager extends ViewPager {

	public NavViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return super.canScroll(v, checkV, dx, x, y);
	}

}

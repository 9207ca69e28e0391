/*
 * Gesture callbacks for double tap and fling that defer to SimpleOnGestureListener, whose defaults
 * return false, so neither gesture is consumed here.
 */
package com.qm.browser.tab;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TabGestureListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return super.onDoubleTap(e);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	
}

/*
 * Shows up to four page dots inflated from navigation_page_hint. setHintInfo marks the current
 * page's dot as selected and the other pages' dots as unselected, and hides the dots beyond the
 * page count.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.shiguang.browser.R;

public class NavPageHint extends LinearLayout {
	private ImageView[] dots;

	public NavPageHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDots(context);
	}

	private void initDots(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.navigation_page_hint,this, true);
		dots = new ImageView[4];
		dots[0] = (ImageView) findViewById(R.id.page0_hint);
		dots[1] = (ImageView) findViewById(R.id.page1_hint);
		dots[2] = (ImageView) findViewById(R.id.page2_hint);
		dots[3] = (ImageView) findViewById(R.id.page3_hint);
	}

	public void setHintInfo(int currentPage,int totalPage) {
		// More than 4 pages, or a current page past the last one, leaves the dots unchanged.
		if (totalPage > 4 || currentPage > totalPage -1){
			return;
		}
		// A negative current page or fewer than 2 pages hides every dot.
		if (currentPage < 0 || totalPage < 2){
			for (int j = 0; j < 4; ++j) {
				dots[j].setVisibility(View.GONE);
			}
			return;
		}
		// For example, current page 1 of 3 gives dot 0 unselected, dot 1 selected, dot 2
		// unselected and dot 3 hidden.
		int i = 0;
		for (; i < currentPage; ++i) {
			dots[i].setVisibility(View.VISIBLE);
			dots[i].setImageResource(R.drawable.switchview_page_unselected);
		}
		dots[i].setVisibility(View.VISIBLE);
		dots[i].setImageResource(R.drawable.switchview_page_selected);
		++i;
		for (; i < totalPage; ++i) {
			dots[i].setVisibility(View.VISIBLE);
			dots[i].setImageResource(R.drawable.switchview_page_unselected);
		}
		for (; i < 4; ++i) {
			dots[i].setVisibility(View.GONE);
		}
	}
}

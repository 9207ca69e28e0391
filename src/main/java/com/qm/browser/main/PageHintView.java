/*
 * A LinearLayout that inflates page_hint_layout into itself and keeps its four page ImageViews in
 * an array. Alongside them it holds a parallel int array of per-page values, which callers read
 * and replace through getPageInfo and setPageInfo.
 */
package com.qm.browser.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.shiguang.browser.R;

public class PageHintView extends LinearLayout {
    private int pageCount = 4;
    private int[] pageInfo;
    private ImageView[] pages;
    private ImageView firstPage;
    private ImageView secondPage;
    private ImageView thirdPage;
    private ImageView fourthPage;

    public PageHintView(Context context) {
        super(context);
    }

    public PageHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's children children of this view, so
        // the findViewById calls in initViews can reach them. Only this constructor does it; with
        // the other two, pages and pageInfo stay null.
        LayoutInflater.from(context).inflate(R.layout.page_hint_layout, PageHintView.this, true);
        initViews();
    }

    public PageHintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initViews() {
        firstPage = (ImageView) findViewById(R.id.page_hint_page_1);
        secondPage = (ImageView) findViewById(R.id.page_hint_page_2);
        thirdPage = (ImageView) findViewById(R.id.page_hint_page_3);
        fourthPage = (ImageView) findViewById(R.id.page_hint_page_4);
        pages = new ImageView[]{firstPage,secondPage,thirdPage,fourthPage};
        // Index i of pageInfo pairs with pages[i]; both hold four entries.
        pageInfo = new int[]{0,0,0,0};
    }

    public int[] getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(int[] pageInfo) {
        // The array is stored as given, so getPageInfo returns the caller's own array.
        this.pageInfo = pageInfo;
    }
}

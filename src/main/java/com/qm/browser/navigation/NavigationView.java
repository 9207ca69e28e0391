/*
 * Builds a swipeable start screen from four page views and wires a pager adapter and a selection
 * listener around the pages that are kept. Selecting a page updates the page hint, moves the
 * ChromeCallbacks listener onto that page alone, passes the shown view to the listener and records
 * a statistics event. Navigation, loading and status methods act on the web page only while it is
 * the current item, and otherwise return neutral values. releaseResources clears the pager and
 * page references, after which methods that use them cannot be called.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.ImageUtils;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of the grid, list, web and favourites pages. Only pages that are visible after
 * construction are included, in that fixed order.
 */
public class NavigationView extends LinearLayout {

    private NavViewPager viewPager;

    private NavPageHint pageHint;

    private NavGridPage gridPage;

    private NavListPage listPage;

    private NavWebPage webPage;

    private FavGridPage favPage;

    private List<View> pages;

    /** The start page's pager position, chosen in initViews. */
    private int homeIndex;

    ChromeCallbacks listener;

    /**
     * One statistics code per pager position: grid 2, list 1, web 3, favourites 4; any unused
     * slot stays 0. For example, if only the list and web pages are shown, the array is {1, 3, 0, 0}.
     */
    private int[] pageStatistics = {
            0, 0, 0, 0
    };

    public NavigationView(Context context) {
        super(context, null);
        initViews(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * The four page objects are always created; visibility alone decides which of them enter the
     * pager.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.navigationview, this);
        viewPager = (NavViewPager) this.findViewById(R.id.navviewpager);
        pageHint = (NavPageHint) this.findViewById(R.id.navpagehint);

        gridPage = new NavGridPage(context);
        listPage = new NavListPage(context);
        webPage = new NavWebPage(context);
        favPage = new FavGridPage(context);

        pages = new ArrayList<View>();

        int i = 0;
        if (gridPage.getVisibility() == View.VISIBLE) {
            pages.add(gridPage);
            pageStatistics[i++] = 2;
        }
        if (listPage.getVisibility() == View.VISIBLE) {
            pages.add(listPage);
            pageStatistics[i++] = 1;
        }
        if (webPage.getVisibility() == View.VISIBLE) {
            pages.add(webPage);
            pageStatistics[i++] = 3;
        }
        if (favPage.getVisibility() == View.VISIBLE) {
            pages.add(favPage);
            pageStatistics[i++] = 4;
        }

        // The page views themselves serve as the adapter's keys, so isViewFromObject is an
        // identity check.
        PagerAdapter pa = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        viewPager.setAdapter(pa);
        ViewPager.SimpleOnPageChangeListener changeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page is cleared first and then only the selected one receives the
                // listener, so at most one page holds it. Each page type must implement
                // WebChromeListener, or these casts throw ClassCastException.
                pageHint.setHintInfo(position, pages.size());
                for (int i = 0; i < pages.size(); i++) {
                    ((WebChromeListener) pages.get(i)).onChromeEvent(false, null);
                }
                ((WebChromeListener) pages.get(position)).onChromeEvent(true,
                        listener);
                if (listener != null) {
                    listener.onCustomViewShown(pages.get(position));
                }
                // The code recorded depends on which pages exist. For example, with the grid, list
                // and web pages shown, selecting position 2 records code 3.
                Statistics.getInstance().recordEvent(
                        1, pageStatistics[position],
                        null, 1);
            }
        };
        viewPager.setOnPageChangeListener(changeListener);
        // The offscreen limit equals the page count, so every page stays instantiated and the web
        // page keeps its state while scrolled away.
        viewPager.setOffscreenPageLimit(pages.size());
        // The start page is the grid page, else the list page, else the web page, else position 0.
        // For example, with the list, web and favourites pages shown, the list page sits at 0 and
        // becomes home.
        int index = pages.indexOf(gridPage);
        if (-1 == index) {
            index = pages.indexOf(listPage);
            if (-1 == index) {
                index = pages.indexOf(webPage);
            }
            if (-1 == index) {
                index = 0;
            }
        }

        viewPager.setCurrentItem(index);
        homeIndex = index;
        pageHint.setHintInfo(index, pages.size());
        // With no pages the hint is hidden.
        if (pages.size() == 0) {
            pageHint.setVisibility(View.INVISIBLE);
        }

        // A 20-pixel gap between pages, filled with the given color resource.
        viewPager.setPageMargin(20);
        viewPager.setPageMarginDrawable(R.color.home_page_backgroup_null);
    }

    /**
     * Only the web page has history, so every other page reports false; canGoForward follows the
     * same rule.
     */
    public boolean canGoBack() {
        return pages.get(viewPager.getCurrentItem()) != webPage ? false
                : webPage.canGoBack();
    }

    public boolean canGoForward() {
        return pages.get(viewPager.getCurrentItem()) != webPage ? false
                : webPage.canGoForward();
    }

    /**
     * The adapter is detached and the views removed before each page is released; the web page's
     * destroy also unregisters it from AppConfig. Most other methods use these fields and must not
     * be called afterwards.
     */
    public void releaseResources() {
        viewPager.setAdapter(null);
        viewPager.removeAllViews();
        viewPager = null;

        gridPage.destroyAds();
        gridPage = null;

        listPage.destroy();
        listPage = null;

        webPage.destroy();
        webPage = null;

        pages.clear();
        pages = null;

        pageHint = null;
    }

    public boolean isWebPageShown() {
        return pages.get(viewPager.getCurrentItem()) == webPage;
    }

    public void goBack() {
        if (pages.get(viewPager.getCurrentItem()) == webPage) {
            webPage.goBack();
        }
    }

    public void goForward() {
        if (pages.get(viewPager.getCurrentItem()) == webPage) {
            webPage.goForward();
        }
    }

    /**
     * Pauses the grid, list and web pages whether or not they are in the pager; the web page goes
     * through pauseWebView's version check.
     */
    public void pauseAll() {
        gridPage.pauseAds();
        listPage.pausePage();
        webPage.pauseWebView();
    }

    public Bitmap getBitmap() {
        return ImageUtils.captureViewThumbnail(this);
    }

    public String getOriginalUrl() {
        return pages.get(viewPager.getCurrentItem()) != webPage ? null
                : webPage.getOriginalUrl();
    }

    public int getProgress() {
        // Non-web pages count as fully loaded, so callers see 100 and no loading in progress.
        return pages.get(viewPager.getCurrentItem()) != webPage ? 100
                : webPage.getProgress();
    }

    public String getTitle() {
        // All non-web pages share the index page name as their title.
        return (pages.get(viewPager.getCurrentItem()) == webPage) ? webPage
                .getTitle() : getContext()
                .getResources()
                .getString(R.string.indexPageName);
    }

    public String getUrl() {
        return pages.get(viewPager.getCurrentItem()) != webPage ? null
                : webPage.getUrl();
    }

    public int getCurrentPageStatistics() {
        // The null check makes this return 0 after releaseResources, the same value as an unused
        // slot.
        return viewPager == null ? 0 : pageStatistics[viewPager
                .getCurrentItem()];
    }

    public void resumeAll() {
        gridPage.resumeAds();
        listPage.resumePage();
        webPage.resumeWebView();
    }

    public void onHidden() {

    }

    public void stopLoading() {
        if (pages.get(viewPager.getCurrentItem()) == webPage) {
            webPage.stopLoading();
        }
    }

    /**
     * Shows the start page again.
     */
    public void goHome() {
        viewPager.setCurrentItem(homeIndex);
    }

    public void reloadCurrentPage() {
        if (pages.get(viewPager.getCurrentItem()) == webPage) {
            webPage.reload();
        }
    }

    public void showPreviousPage() {
        // Wraps around: with three pages, position 0 goes to 2. With one page or none, nothing
        // happens.
        if (pages.size() > 1) {
            if (viewPager.getCurrentItem() == 0) {
                viewPager.setCurrentItem(pages.size() - 1);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        }
    }

    public void setNavigationListener(ChromeCallbacks listener) {
        // Stores the listener for later selections and hands it to the current page now, using the
        // same clear-then-assign steps as onPageSelected. At least one page must exist, or
        // pages.get fails.
        this.listener = listener;
        for (int i = 0; i < pages.size(); i++) {
            ((WebChromeListener) pages.get(i)).onChromeEvent(false, null);
        }
        ((WebChromeListener) pages.get(viewPager.getCurrentItem()))
                .onChromeEvent(true, this.listener);
    }
}

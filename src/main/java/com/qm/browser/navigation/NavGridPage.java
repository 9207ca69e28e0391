/*
 * Builds a navigation grid from the first card of the NavPage held by NavigationPageRepository,
 * and places optional top and bottom advertisement blocks around it. Repository updates are
 * checked against the page currently shown and then passed through PageHandler, so that
 * setGridPageContent rebuilds the grid and ads on the handler's looper thread. A click on a
 * "#name" link opens a ChildGridPage for the named card. Any other click is passed to the
 * ChromeCallbacks supplied through onChromeEvent and recorded in Statistics. The owner drives ad
 * lifecycle through resumeAds, pauseAds and destroyAds, and destroyAds also releases the
 * repository.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qm.browser.advertisement.AdvertCallback;
import com.qm.browser.advertisement.AdvertisementBlock;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NavGridPage extends LinearLayout implements View.OnClickListener, AdvertCallback, WebChromeListener{
	
	private RelativeLayout topAdBlock;
	private LinearLayout topAdLine;
	private RelativeLayout bottomAdBlock;
	private FrameLayout adDialogTopFrame;
	private FrameLayout closeTopFrame;
	private NavGridView gridView;
	
	/**
	 * Holds every card of the current config. The grid shows only index 0, and onClick looks up
	 * other cards here by the index that config.indexOfCard returns.
	 */
	private List<NavigationInfo> navSections;
	private Context context;
	private PageHandler handler;
	
	private NavigationPageRepository dataManager = null;
	private NavPage config = null;
	private AdvertisementBlock topAd;
	private AdvertisementBlock bottomAd;
	/**
	 * Set when a "#" link opens a child page, and sent its close animation whenever new grid
	 * content replaces the current content.
	 */
	public ChildGridPage childPage = null;
	
	/**
	 * Fixed slot values: 1 is passed to the top AdvertisementBlock and 2 to the bottom one.
	 */
	private final int topAdSlot = 1;
	private final int bottomAdSlot = 2;
	/**
	 * Stays null until onChromeEvent runs. Until then, grid clicks and ad results load nothing,
	 * although statistics are still recorded.
	 */
	ChromeCallbacks listener;

	public NavGridPage(Context context) {
		super(context,null);
		this.context = context;
		// The handler must exist before initViews, because the repository listener registered
		// there posts to it. The no-argument Handler binds to the constructing thread's Looper.
		handler = new PageHandler(this);
		initViews(context);
	}
	
	public NavGridPage(Context context,AttributeSet attrSet){
		super(context,attrSet);
		this.context = context;
		handler = new PageHandler(this);
		initViews(context);
	}
	
	private void initViews(Context context){
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.navgridpage, this);		
		gridView = (NavGridView)findViewById(R.id.navgridview);
		
		topAdBlock = (RelativeLayout)findViewById(R.id.nav_grid_top_adv_block);
		topAdLine = (LinearLayout)findViewById(R.id.nav_grid_top_adv_block_line);
		
		bottomAdBlock = (RelativeLayout)findViewById(R.id.nav_grid_bottom_adv_block);
		
		adDialogTopFrame = (FrameLayout)findViewById(R.id.fl_ad_dialog_top);
		closeTopFrame = (FrameLayout) findViewById(R.id.fl_close_top);
		
		dataManager = NavigationPageRepository.getInstance(context);
		// getPage returns the current page and registers the listener. The identity check against
		// the field config makes sure only an update of the page this view shows is applied. The
		// new page is sent as a message so the rebuild runs on the handler's thread.
		config = dataManager.getPage(new NavigationPageRepository.PageUpdateListener() {
			
			@Override
			public void onPageUpdated(NavPage oldConfig, NavPage newConfig) {
				if ( config == oldConfig ){
					Message.obtain(handler, PageHandler.ACTION_GRID_PAGE_UPDATED_NEW,newConfig).sendToTarget();
				}
			}
		});
		gridView.setOnGridClickListener(this);
		setGridPageContent(config);
		onViewsReady();
	}
	
	private void onViewsReady(){
	}

	/**
	 * A null config is ignored. A config with no cards is stored, but the grid stays invisible and
	 * the ads are left as they were. With cards, the links of card 0 are flattened in table, row,
	 * then link order. For example, 2 tables of 3 rows with 4 links each give 24 grid cells.
	 */
	private void setGridPageContent(NavPage config){
		if (config != null) {
			// The grid is hidden while it is rebuilt and shown again only once data is set.
			gridView.setVisibility(INVISIBLE);
			if (childPage != null)
				childPage.startCloseAnimation();
			this.config = config;
			this.navSections = this.config.getCards();
			if (navSections != null && navSections.size() > 0) {
				NavigationInfo card = navSections.get(0);
				List<NavigationLink> links = new ArrayList<NavigationLink>();
				List<NavTable> tables = card.getItems();
				for (NavTable table : tables) {
					List<NavTableRow> rows = table.getRows();
					for (NavTableRow row : rows) {
						List<NavigationLink> currentLinks = row.getImageLinks();
						for (NavigationLink link : currentLinks) {
							links.add(link);
						}
					}
				}
				gridView.setData(new NavigationItemList(new ArrayList<Object>(links)));
				gridView.setVisibility(VISIBLE);
				// Any previous top ad is destroyed and its container removed before a new one is
				// made, so repeated updates do not stack ad views.
				if (topAd != null) {
					topAd.destroy();
					topAdBlock.removeView(topAd.getContainer());
					topAd = null;
				}
				// An ad id of 0 or less means no top ad. The separator line is then collapsed to 1
				// pixel and hidden.
				if (this.config.getTopAdId() > 0) {
					topAd = new AdvertisementBlock(getContext(), this, this.config.getTopAdId(), topAdSlot, false, false);
					if (topAd.getContainer() != null) {
						topAdBlock.addView(topAd.getContainer());
					}
					// Only top ad types 0 and 3 get a visible 10dp separator line. Every other
					// type collapses it the same way as having no ad.
					if (this.config.getTopAdType()==0 || this.config.getTopAdType()==3) {
						LinearLayout.LayoutParams topAdlineParams = (LinearLayout.LayoutParams)topAdLine.getLayoutParams();
						topAdlineParams.height = DisplayUtils.dipToPx(getContext(), 10);
						topAdLine.setLayoutParams(topAdlineParams);
						topAdLine.setVisibility(VISIBLE);
					} else {
						LinearLayout.LayoutParams topAdlineParams = (LinearLayout.LayoutParams)topAdLine.getLayoutParams();
						topAdlineParams.height = 1;
						topAdLine.setLayoutParams(topAdlineParams);
						topAdLine.setVisibility(INVISIBLE);
					}
				} else {						
					LinearLayout.LayoutParams topAdlineParams = (LinearLayout.LayoutParams)topAdLine.getLayoutParams();
					topAdlineParams.height = 1;
					topAdLine.setLayoutParams(topAdlineParams);
					topAdLine.setVisibility(INVISIBLE);
				}
				if (bottomAd != null) {
					bottomAd.destroy();
					bottomAdBlock.removeView(bottomAd.getContainer());
					bottomAd = null;
				}
				// The bottom ad is replaced the same way as the top ad, but has no separator line.
				if (this.config.getBottomAdId() > 0){
					bottomAd = new AdvertisementBlock(getContext(), this, this.config.getBottomAdId(), bottomAdSlot, false, false);
					if (bottomAd.getContainer() != null) {
						bottomAdBlock.addView(bottomAd.getContainer());
					}
				}
			}
		}
	}
	
	public void resumeAds(){
		if (topAd != null){
			topAd.resume();
		}
		if (bottomAd != null){
			bottomAd.resume();
		}
	}

	@Override
	public void onAdvertResult(int entity, int slot, String url, int type) {
		// The listener receives the URL even when it is null or empty. A statistics event with the
		// ad's entity, slot and type is recorded only for a non-empty URL.
		if(listener!=null){
			listener.onLoadUrl(url);
		}
		if(url!=null&&!url.equals("")){
			Statistics.getInstance(getContext()).recordEvent(entity, slot, url, type);

		}
	}
	
	@Override
	public void onStateChanged(boolean showStatus) {
		
	}

	@Override
	public void onChromeEvent(boolean added, ChromeCallbacks chromeCallbacks) {
		// Adding and removing both store the given callbacks; the added flag is not consulted.
		this.listener = chromeCallbacks;
	}

	public void pauseAds() {
		if (topAd != null){
			topAd.pause();
		}
		if (bottomAd != null){
			bottomAd.pause();
		}
	}
	
	/**
	 * Destroys both ads and releases the shared repository, so call it only when this page is
	 * being discarded.
	 */
	public void destroyAds(){
		if (topAd != null){
			topAd.destroy();
			topAd = null;
		}
		if (bottomAd != null){
			bottomAd.destroy();
			bottomAd = null;
		}
		dataManager.release();
	}
	
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Gives focus to the top ad block on attach, so initial focus starts at the top of the
		// page.
		topAdBlock.setFocusable(true);
		topAdBlock.setFocusableInTouchMode(true);
		topAdBlock.requestFocus();
		topAdBlock.requestFocusFromTouch();
	};
	
	@Override
	public void onClick(View v) {
			// Every view that uses this listener must carry a NavigationItemList.ItemHolder as its
			// tag.
			NavigationItemList.ItemHolder holder = (NavigationItemList.ItemHolder)v.getTag();
			String url = holder.getUrl();
			// A URL of the form "#name" refers to a card by name. For example, "#news" looks up
			// indexOfCard("news"), and a result of -1 is ignored.
			if ( url.startsWith("#")){
				int cardIndex = config.indexOfCard(url.substring(1));
				if ( cardIndex != -1) {
					childPage = new ChildGridPage(v.getContext(),(View)v.getParent(),this, navSections.get(cardIndex), this);
				}
			} else {
				if (listener != null) {
					// URLs carrying the download marker go to onDownloadStart and return before
					// any statistics are recorded. With no listener, nothing loads, but the
					// statistics event is still recorded.
					if (url != null && url.contains("type=browser_griditem_download")) {
						listener.onDownloadStart(url, "", "", "", 0L, null);
						return;
					}
					listener.onLoadUrl(url);
				}
				if(url!=null&&!url.equals("")){
					Statistics.getInstance().recordEvent(2, 2, url, 1);
				}
			}
	}
	
	/**
	 * The handler is static and holds the page weakly, so queued messages do not keep a detached
	 * page alive.
	 */
	private static class PageHandler extends Handler{
		
		public final static int ACTION_GRID_PAGE_UPDATED_NEW  = 0;
		
		private final WeakReference<NavGridPage> pageRef;
		
		public PageHandler(NavGridPage p) {
			pageRef = new WeakReference<NavGridPage>(p);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_GRID_PAGE_UPDATED_NEW:
				pageRef.get().setGridPageContent((NavPage)msg.obj);
				break;

			default:
				break;
			}
		};
	}
}

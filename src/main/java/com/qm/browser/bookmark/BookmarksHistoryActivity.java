/*
 * Hosts two tabs: the bookmark list and the history list, each run as an embedded activity started
 * from an intent. onCreate prepares the app singleton, inflates one custom indicator per tab with
 * a label and an underline image, and applies skin drawables when a skin id is set and its
 * wallpaper bitmap loads. The tabs are then added and the first one is selected.
 * updateTabBackground recolours the labels and moves the underline to the selected tab; it is
 * called once at the end of onCreate and again on every tab change.
 */
package com.qm.browser.bookmark;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.history.HistoryListActivity;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.utils.LogUtils;
import com.shiguang.browser.R;

public class BookmarksHistoryActivity extends TabActivity implements TabHost.OnTabChangeListener {
	
	private TabHost mTabHost;
	private ImageView tabImage1;
	private ImageView tabImage2;
	private TextView text1;
	private TextView text2;
	/**
	 * These indicator roots are inflated in onCreate and keep their text and image children
	 * referenced in the fields above.
	 */
	RelativeLayout tabStyle1;
	RelativeLayout tabStyle2;
	/**
	 * Zero means the default look; a non-zero id selects skin colours in updateTabBackground, and
	 * it is reset to zero when the wallpaper cannot be loaded.
	 */
	private int mSkinId = 0;
	
	private void updateTabBackground() {
		// The result depends only on the current tab index: 0 highlights the first label and
		// underline, while any other index highlights the second. The same settings are repeated
		// once per tab widget child.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			if (mTabHost.getCurrentTab() == 0) {
				// A skinned screen uses the skin text colour for the selected label; the
				// unselected label is always grey.
				if (mSkinId != 0) {
					text1.setTextColor(getResources().getColor(R.color.input_text_color_skin));
				} else {
					text1.setTextColor(getResources().getColor(R.color.input_text_color));
				}
				text2.setTextColor(getResources().getColor(R.color.default_gray));
				tabImage1.setVisibility(View.VISIBLE);
				tabImage2.setVisibility(View.INVISIBLE);
			} else {
				if (mSkinId != 0) {
					text2.setTextColor(getResources().getColor(R.color.input_text_color_skin));
				} else {
					text2.setTextColor(getResources().getColor(R.color.input_text_color));
				}
				text1.setTextColor(getResources().getColor(R.color.default_gray));
				tabImage2.setVisibility(View.VISIBLE);
				tabImage1.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app singleton is set up before any views or tab activities are created; the embedded
        // list activity repeats the same calls in its own onCreate.
        BrowserApp.getOrCreate(this);
    	BrowserApp.getInstance().initContext();
    	BrowserApp.getInstance().initModules();
        
        LogUtils.writeErrorLog(this);
        // requestWindowFeature must come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmarks_history_activity);
        
        // Inflated with no parent because TabSpec.setIndicator takes the view and attaches it
        // itself.
        tabStyle1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabstyle, null);
        /* Setup TabHost and Tab1 */
        text1 = (TextView) tabStyle1.findViewById(R.id.tab_labelrrrrr);
        tabImage1 = (ImageView) tabStyle1.findViewById(R.id.his_tab_bottom_imageview);
        text1.setText(R.string.Main_MenuShowBookmarks);

        tabStyle2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabstyle, null);
        /* Setup TabHost and Tab2 */
        text2 = (TextView) tabStyle2.findViewById(R.id.tab_labelrrrrr);
        tabImage2 = (ImageView) tabStyle2.findViewById(R.id.his_tab_bottom_imageview);
        text2.setText(R.string.Main_MenuShowHistory);
        
        mTabHost = getTabHost();
        
        mSkinId = AppConfig.getSkinId(0);
        // Skin drawables are applied only when the wallpaper bitmap exists; otherwise the screen
        // falls back to the default look and shows a short error toast.
        if(mSkinId != 0){
	    	Bitmap bitmap = SkinManager.getInstance().getWallpaperBitmap();
	    	if (null != bitmap) {
	    		BitmapDrawable mBitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);
	    		mTabHost.setBackgroundDrawable(mBitmapDrawable);
	    		
	    		tabStyle1.setBackgroundResource(R.drawable.skin_title_bg);
		    	tabImage1.setImageResource(R.drawable.his_tab_bottom_skin);
		    	
		    	tabStyle2.setBackgroundResource(R.drawable.skin_title_bg);
		    	tabImage2.setImageResource(R.drawable.his_tab_bottom_skin);
			} else {
				mSkinId = 0;
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
			}
    	}

        // setContent(Intent) makes the TabHost start BookmarksListActivity inside the first tab;
        // the tag "tab1" is what onTabChanged compares against.
        Intent intent = new Intent().setClass(this, BookmarksListActivity.class);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("tab1");
        tabSpec.setIndicator(tabStyle1);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
        
        intent = new Intent().setClass(this, HistoryListActivity.class);
        tabSpec = mTabHost.newTabSpec("tab2");
        tabSpec.setIndicator(tabStyle2);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
        
        // The listener is registered after both tabs are added. Because tab 0 is already current,
        // setCurrentTab(0) does not fire it, which is why updateTabBackground is called directly
        // afterwards.
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);
        updateTabBackground();
        
        ActivityHelper.startSession(this);
    }
    
	@Override
	public void onTabChanged(String tabId) {
		 /* Change the title according to the tab id (or) the index of the tab */
		if (tabId.equals("tab1")) {
			/* Bookmarks tab */
		} else if (tabId.equals("tab2")) {
			/* History tab */
			setTitle(R.string.HistoryListActivity_Title);
		} else if (tabId.equals("weave")) {
			/* Weave Bookmarks tab */
			setTitle(R.string.WeaveBookmarksListActivity_Title);
		} else {
			/* Other tabs */
			setTitle(R.string.app_name);
		}
		updateTabBackground();
	}
}

/*
 * Shows the skin grid screen, applies the current wallpaper skin to its title, toolbar and content
 * backgrounds, and forwards taps on cells to SkinManager.selectSkin. onCreate initialises the app,
 * registers itself as SkinManager's refresh listener and starts its downloader. onRefreshGridView
 * and onSetWallpaper post their view work with runOnUiThread, so they may be called from any
 * thread. Leaving through the back button or key records a statistics event when the skin id
 * differs from the one at entry. onDestroy releases SkinManager and clears the static INSTANCE.
 */
package com.qm.browser.skin;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

/**
 * 类名：SkinListActivity.java </br>
 * 功能：皮肤管理列表Activity </br>
 */

public class SkinListActivity extends Activity implements
		SkinRefreshListener {
	private RelativeLayout mLayout;
	private RelativeLayout mTitle;
	private RelativeLayout mTool;
	private FrameLayout mContent;
	private ImageView mBack;
	private GridView mGridView;
	private SkinGridAdapter mAdapter;
	/**
	 * Skin id read at creation and compared on exit to decide whether a change is recorded.
	 */
	private int originalId;
	/**
	 * Static reference to the live screen, set in onCreate and cleared in onDestroy.
	 */
	public static SkinListActivity INSTANCE = null;

	/**
	 * onRefreshGridView dereferences mAdapter, so the adapter is created and attached before
	 * SkinManager's downloader is started.
	 */
	private void fillData() {
		mAdapter = new SkinGridAdapter(this);
		mGridView.setAdapter(mAdapter);
		SkinManager.getInstance().startDownloader();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is created and initialised before any SkinManager or AppConfig
		// call below.
		BrowserApp.getOrCreate(this);
		BrowserApp.getInstance().initContext();
		BrowserApp.getInstance().initModules();
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.skinmanager_activity);
		INSTANCE = this;

		mLayout = (RelativeLayout) findViewById(R.id.skin_manager_layout);
		mTitle = (RelativeLayout) findViewById(R.id.skin_manager_title);
		mTool = (RelativeLayout) findViewById(R.id.skin_manager_toolbar);
		mContent = (FrameLayout) findViewById(R.id.skin_grid_content);
		mGridView = (GridView) findViewById(R.id.skin_manager_gridview);
		mBack = (ImageView) findViewById(R.id.skin_manager_back);

		SkinManager.getInstance().setRefreshListener(this);
		ActivityHelper.startSession(this);
		// Id 0 is both the default here and the case onSetWallpaper treats as unskinned, restoring
		// the plain colours.
		originalId = AppConfig.getSkinId(0);
		if (originalId != 0) {
			Bitmap wallpaperBitmap = SkinManager.getInstance().getWallpaperBitmap();
			BitmapDrawable wallpaper = new BitmapDrawable(wallpaperBitmap);
			if (wallpaper != null) {
				// 加载壁纸和图片
				mLayout.setBackgroundDrawable(wallpaper);
				mTitle.setBackgroundResource(R.drawable.skin_title_bg);
				mTool.setBackgroundResource(R.drawable.skin_tool_bg);
				mBack.setImageDrawable(getResources().getDrawable(
						R.drawable.tool_bar_prev_btn_bg_skin));
				mContent.setBackgroundResource(R.drawable.skin_mid);
			} else {
				Toast.makeText(SkinListActivity.this, R.string.skin_add_error,
						Toast.LENGTH_SHORT).show();
			}
		}

		fillData();

		// 返回按钮
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same exit logic as onKeyDown: the event is recorded only if the selected skin
				// changed during this visit.
				int currentId = SkinManager.getInstance().getCurrentSkinId();
				if (originalId != currentId) {
					Statistics.getInstance().recordEvent(16, 2,
							currentId + "",1);
				}
				finish();
			}
		});

		// 皮肤选择
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Any exception from selectSkin is shown as a toast instead of ending the screen.
				try {
					SkinManager.getInstance().selectSkin(position);
				} catch (Exception e) {
					Toast.makeText(SkinListActivity.this,
							R.string.skin_add_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// SkinManager is released before INSTANCE is cleared and the Activity is torn down.
		SkinManager.getInstance().release();
		INSTANCE = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int currentId = SkinManager.getInstance().getCurrentSkinId();
			if (originalId != currentId) {
				Statistics.getInstance().recordEvent(16, 2, currentId + "",1);
			}
			finish();
		}
		// The back key still reaches the superclass, whose default back handling also finishes the
		// activity.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 当缩略图改变或被选中需要刷新gridview
	 */
	@Override
	public void onRefreshGridView() {
		// Posting to the UI thread lets this run from any thread; refresh rereads the skin list
		// before notifyDataSetChanged redraws the grid.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.refresh();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 当壁纸下载完成需要加载壁纸bitmap
	 */
	@Override
	public void onSetWallpaper() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The skin id is reread inside the Runnable, so the backgrounds follow the id
					// when it runs, not when onSetWallpaper was called.
					int id = AppConfig.getSkinId(0);
					if (id != 0) {
						Bitmap wallpaperBitmap = SkinManager.getInstance()
								.getWallpaperBitmap();
						// A null bitmap leaves the current backgrounds unchanged.
						if (wallpaperBitmap != null) {
							BitmapDrawable wallpaper = new BitmapDrawable(
									wallpaperBitmap);
							if (wallpaper != null) {
								mLayout.setBackgroundDrawable(wallpaper);
								mTitle.setBackgroundResource(R.drawable.skin_title_bg);
								mTool.setBackgroundResource(R.drawable.skin_tool_bg);
								mBack.setImageDrawable(getResources().getDrawable(
										R.drawable.tool_bar_prev_btn_bg_skin));
								mContent.setBackgroundResource(R.drawable.skin_mid);
							}
						}
					} else {
						// Id 0 restores the unskinned colours and drawables.
						mLayout.setBackgroundResource(R.color.system_setting_bg_color);
						mTitle.setBackgroundResource(R.drawable.tabstyle_title_background);
						mTool.setBackgroundResource(R.color.tool_bar_bottom_color);
						mBack.setImageDrawable(getResources().getDrawable(
								R.drawable.tool_bar_prev_btn_bg));
						mContent.setBackgroundResource(R.color.home_page_backgroup_null);

					}

				}
			});
			// Both calls go through runOnUiThread, so the grid refresh runs after the background
			// update.
			onRefreshGridView();
		} catch (Resources.NotFoundException e) {
			Toast.makeText(this, getResources().getText(R.string.skin_download_error),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}

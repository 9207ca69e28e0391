package com.qm.browser.skin;

/**
 * Reload skin list UI
 */
public interface SkinRefreshListener {
	/**
	 * 通知更新界面
	 */
	void onRefreshGridView();
	
	/**
	 * Called after the current wallpaper bitmap has changed.
	 */
	void onSetWallpaper();
}

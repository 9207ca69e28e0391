package com.qm.browser.uiframe;

/**
 * Display state of one tab, read by TopTitleBar.bindState.
 */
public class PageState {
	private int tabId = 0;
	private boolean bookmarked = false;
	private boolean secure = false;
	private boolean hidden = false;
	private int progress = 0;
	private String title = null;

	private String url = null;

	/**
	 * Starts at 1, which TopTitleBar shows as the go button once loading ends.
	 */
	private int pageType = 1;

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public int getTabId() {
		return tabId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isLoading() {
		// Any progress other than 100 counts as loading, including the starting value 0, so a new
		// state reads as loading until progress is set to 100.
		return progress != 100;
	}

	public int getProgress() {
		return progress;
	}

	public String getTitle() {
		return title;
	}
}

/*
 * Plain holder for one page's display state, which TopTitleBar.bindState reads to choose the shown
 * text and button mode; its setters do no checking.
 */
package com.qm.browser.uiframe;

public class PageState {
	private int tabCount = 0;
	private boolean backEnabled = false;
	private boolean forwardEnabled = false;
	private boolean hidden = false;
	private int progress = 0;
	private String title = null;

	private String url = null;

	/**
	 * Starts at 1, which bindState turns into mode 0 once loading ends; any other type gives mode
	 * 1.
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

	public void setBackEnabled(boolean backEnabled) {
		this.backEnabled = backEnabled;
	}

	public int getTabCount() {
		return tabCount;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setForwardEnabled(boolean forwardEnabled) {
		this.forwardEnabled = forwardEnabled;
	}

	public void setTabCount(int tabCount) {
		this.tabCount = tabCount;
	}

	public boolean isBackEnabled() {
		return backEnabled;
	}

	public boolean isForwardEnabled() {
		return forwardEnabled;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * Any progress other than exactly 100 counts as loading, including the initial 0: 99 gives
	 * true, 100 gives false, 120 gives true.
	 */
	public boolean isLoading() {
		return progress != 100;
	}

	public int getProgress() {
		return progress;
	}

	public String getTitle() {
		return title;
	}
}

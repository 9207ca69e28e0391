package com.qm.browser.bookmark;

/**
 * Title and url of one bookmark.
 */
public class BookmarkItem {
	private String title;

	private String url;

	/**
	 * Values are stored as given, with no trimming or null check.
	 */
	public BookmarkItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}

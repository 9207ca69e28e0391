package com.qm.browser.navigation;

import android.content.Context;

import java.util.List;

/**
 * Page model filled by NavParser; numeric setters take attribute strings and use a fallback value
 * when they cannot be parsed.
 */
public class NavPage {
	private String pageName = null;
	private String pageId = null;
	private int pageType;
	
	private int topAdHeight;
	private int bottomAdHeight;
	private int columnCount;
	private int rowCount;
	private int topAdIndex;
	private int bottomAdIndex;

	private List<NavigationInfo> cards = null;

	public NavPage(Context context) {
	}

	public void setTopAdIndex(String index) {
		try {
			topAdIndex = Integer.parseInt(index);
		} catch (NumberFormatException e) {
			// -1 is what an index that cannot be parsed is stored as, including null.
			topAdIndex = -1;
		}
	}
	
	public int getTopAdIndex() {
		return topAdIndex;
	}
	
	public void setBottomAdIndex(String index) {
		try {
			bottomAdIndex = Integer.parseInt(index);
		} catch (NumberFormatException e) {
			bottomAdIndex = -1;
		}
	}
	
	public int getBottomAdIndex() {
		return bottomAdIndex;
	}
	
	public void setTopAdHeight(String height) {
		try {
			topAdHeight = Integer.parseInt(height);
		} catch (NumberFormatException e) {
			// A height that cannot be parsed or is missing counts as 0.
			topAdHeight = 0;
		}
	}
	
	public int getTopAdHeight() {
		return topAdHeight;
	}
	
	public void setBottomAdHeight(String height) {
		try {
			bottomAdHeight = Integer.parseInt(height);
		} catch (NumberFormatException e) {
			bottomAdHeight = 0;
		}
		
	}
	
	public int getBottomAdHeight() {
		return bottomAdHeight;
	}
	
	public void setColumnCount(String count) {
		try {
			this.columnCount = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			// On a bad count, columnCount keeps its old value and bottomAdIndex becomes -1.
			this.bottomAdIndex = -1;
		}
	}
	
	public int getColumnCount() {
		return columnCount;
	}
	
	public void setRowCount(String count) {
		try {
			this.rowCount = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			this.bottomAdIndex = -1;
		}
	}
	
	public int getPageType() {
		return pageType;
	}
	
	public List<NavigationInfo> getCards() {
		return cards;
	}

	/**
	 * Requires setCards to have been called with a non-null list and name to be non-null.
	 */
	public int indexOfCard(String name) {
		for (int i = 0; i < cards.size(); i++) {
			if (name.equals(cards.get(i).getTitle())) {
				return i;
			}
		}

		return -1;
	}
	
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	public String getPageId() {
		return pageId;
	}
	
	public void setPageType(int pageType) {
		this.pageType = pageType;
	}
	
	public void setCards(List<NavigationInfo> cards) {
		this.cards = cards;
	}
}

/*
 * Holds one parsed navigation page: its id and type, its list of cards, and a top and a bottom ad
 * slot, each with an id, a type and a show rate. The ad setters take the raw attribute strings and
 * parse them to ints, storing a fallback when parsing fails.
 */
package com.qm.browser.navigation;

import android.content.Context;

import java.util.List;

public class NavPage {
	private String pageName = null;
	private String pageId = null;
	private int pageType;
	
	private int topAdId;
	private int bottomAdId;
	private int topAdType;
	private int bottomAdType;
	private int topAdShowRate;
	private int bottomAdShowRate;

	private List<NavigationInfo> cards = null;

	public NavPage(Context context) {
	}

	/**
	 * For example "30" is stored as 30 and "abc" as -1.
	 */
	public void setTopAdShowRate(String rate) {
		try {
			topAdShowRate = Integer.parseInt(rate);
		} catch (NumberFormatException e) {
			// -1 is what a rate that cannot be parsed is stored as, including null.
			topAdShowRate = -1;
		}
	}
	
	public int getTopAdShowRate() {
		return topAdShowRate;
	}
	
	public void setBottomAdShowRate(String rate) {
		try {
			bottomAdShowRate = Integer.parseInt(rate);
		} catch (NumberFormatException e) {
			bottomAdShowRate = -1;
		}
	}
	
	public int getBottomAdShowRate() {
		return bottomAdShowRate;
	}
	
	public void setTopAdId(String id) {
		try {
			topAdId = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			// An id that cannot be parsed or is missing counts as 0.
			topAdId = 0;
		}
	}
	
	public int getTopAdId() {
		return topAdId;
	}
	
	public void setBottomAdId(String id) {
		try {
			bottomAdId = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			bottomAdId = 0;
		}
		
	}
	
	public int getBottomAdId() {
		return bottomAdId;
	}
	
	public void setTopAdType(String type) {
		try {
			this.topAdType = Integer.parseInt(type);
		} catch (NumberFormatException e) {
			// On a bad type, topAdType keeps its old value and bottomAdShowRate becomes -1.
			this.bottomAdShowRate = -1;
		}
	}
	
	public int getTopAdType() {
		return topAdType;
	}
	
	/**
	 * As in setTopAdType, a bad value leaves bottomAdType unchanged and sets bottomAdShowRate to
	 * -1.
	 */
	public void setBottomAdType(String type) {
		try {
			this.bottomAdType = Integer.parseInt(type);
		} catch (NumberFormatException e) {
			this.bottomAdShowRate = -1;
		}
	}
	
	public int getPageType() {
		return pageType;
	}
	
	/**
	 * Returns the stored list itself, or null before setCards.
	 */
	public List<NavigationInfo> getCards() {
		return cards;
	}

	/**
	 * Linear search by card title returning the first match's index, or -1. cards must have been
	 * set and name must not be null, since name.equals is called.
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

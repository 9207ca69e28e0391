/*
 * Holds one table row's text links and image links; only the image links can be read back.
 */
package com.qm.browser.navigation;

import java.util.List;

public class NavTableRow {
	private List<NavTextLink> textLinks;
	private List<NavigationLink> imageLinks;

	public List<NavigationLink> getImageLinks() {
		return imageLinks;
	}

	public void setTextLinks(List<NavTextLink> links) {
		this.textLinks = links;
	}

	public void setImageLinks(List<NavigationLink> links) {
		this.imageLinks = links;
	}
}

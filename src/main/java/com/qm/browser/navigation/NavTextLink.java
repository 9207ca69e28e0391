/*
 * Holds the text and target href of one parsed text link.
 */
package com.qm.browser.navigation;

public class NavTextLink {
	private String text;
	private String href;

	public void setText(String text) {
		this.text = text;
	}

	public void setHref(String href) {
		this.href = href;
	}
}

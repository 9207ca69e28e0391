/*
 * Notified with a ChromeCallbacks instance and a flag saying whether it was added.
 */
package com.qm.browser.navigation;

public interface WebChromeListener {
	public void onChromeEvent(boolean added, ChromeCallbacks callbacks);
}

/*
 * Receives the key named by each AppConfig setter that notifies.
 */
package com.qm.browser.config;

public interface ConfigListener 
{
	public void onConfigChanged(String key);
}

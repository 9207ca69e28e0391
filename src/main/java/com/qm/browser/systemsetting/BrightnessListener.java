/*
 * Callback that BrightnessManager calls with each value passed to notifyBrightnessChanged.
 */
package com.qm.browser.systemsetting;

/**
 * 监听器
 * 
 * 
 */
public interface BrightnessListener {
	public void onBrightnessChange(int value);
}

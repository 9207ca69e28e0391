/*
 * Lazily created singleton holding the day-mode brightness level, -1 until set, and a list of
 * listeners that notifyBrightnessChanged calls in registration order.
 */
package com.qm.browser.systemsetting;

import java.util.ArrayList;
import java.util.List;

public class BrightnessManager {
	private static BrightnessManager instance = null;

	private List<BrightnessListener> listeners = null;
	private int brightness = -1;

	public BrightnessManager() {
		listeners = new ArrayList<BrightnessListener>();
	}

	public static BrightnessManager getInstance() {
		if (instance == null) {
			instance = new BrightnessManager();
		}
		return instance;
	}

	/**
	 * Listeners run synchronously on the caller's thread; adding or removing one from inside a
	 * callback disturbs this iteration.
	 */
	public void notifyBrightnessChanged(int value) {
		for (BrightnessListener listener : listeners) {
			listener.onBrightnessChange(value);
		}
	}

	public void addListener(BrightnessListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<BrightnessListener>();
		}
		// A listener registered twice is kept once, so it is notified once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public void removeListener(BrightnessListener listener) {
		if (listeners!= null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Only the static reference is cleared; the next getInstance builds a fresh manager with no
	 * listeners and brightness -1.
	 */
	public void releaseInstance() {
		instance = null;
	}
}

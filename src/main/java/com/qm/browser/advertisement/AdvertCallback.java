/*
 * Listener contract for advert close-state changes and per-slot advert result events.
 */
package com.qm.browser.advertisement;

public interface AdvertCallback {
    public void onStateChanged(boolean closed);

    public void onAdvertResult(int eventType, int slot, String url, int count);
}

package com.qm.browser.advertisement;

/**
 * Receives advert availability changes and raw server responses.
 */
public interface AdvertCallback {
    public void onStateChanged(boolean hasAds);

    public void onAdvertResult(int page, int type, String response, int requestId);
}

/*
 * Callback receiving a download event's name and its untyped payload.
 */
package com.qm.browser.download;

public interface DownloadEventListener {
    void onDownloadEvent(String event, Object data);
}

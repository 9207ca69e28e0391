/*
 * Receives update-check and APK-download events: checking start and end, an alert that carries a
 * click listener, download start, percentage progress, completion and failure.
 */
package com.qm.browser.update;

import android.content.DialogInterface;

public interface UpdateCallback {
    public void updateAppFailed();

    public void updateAppStartChecking();

    public void updateAppEndChecking();

    public void updateAlertDialog(String message, DialogInterface.OnClickListener clickListener);

    public void updateAppStart();

    public void updateAppProgressChanged(int progress);

    public void updateAppEnd();
}

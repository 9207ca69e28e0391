package com.qm.browser.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Watches the external storage: when it goes away (unmounted, removed, ejected or shared over
 * USB) the running downloads are paused and an open downloads list is told the card is gone;
 * when it is mounted again the list is told it is back.
 */
public class SDCardStateMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // INSTANCE is null while no downloads list is open; then only the downloads are paused.
        DownloadsListActivity list = DownloadsListActivity.INSTANCE;
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (list != null) {
                list.setIssdcardok(true);
                list.notifyDataChanged();
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)
                || Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_SHARED.equals(action)) {
            // Runs whether or not a list is open, so downloads stop writing as soon as the storage
            // goes away.
            DownloadManager.getInstance().pauseAll();
            if (list != null) {
                list.setIssdcardok(false);
                list.notifyDataChanged();
            }
        }
    }
}

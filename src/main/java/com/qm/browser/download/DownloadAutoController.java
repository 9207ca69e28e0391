/*
 * Decides when to show the automatic download dialog and when to resume or pause queued downloads,
 * based on pending and active task counts from DownloadManager. onDownloadChanged is the entry
 * point. In one state it pauses running tasks. In the other, it restores paused tasks once on a
 * background thread and then calls checkAndShow, which itself runs on a new thread. That thread
 * either opens DownloadAutoDialog once or, while the dialog is flagged as showing, starts the next
 * task a single time.
 */
package com.qm.browser.download;

import android.content.Context;
import android.content.Intent;

public class DownloadAutoController {

    /**
     * These static flags are shared by every instance, and autoDialogShowing is set from outside
     * through setAutoDialogShowing.
     */
    public static boolean autoDialogShowing = false;
    public static boolean downloadActive = false;
    private boolean shouldShowDialog = true;
    private boolean disabled = false;
    private boolean waitingForDownload = true;
    private boolean paused = false;
    /**
     * dialogShownCount keeps the dialog to one showing until reset. startCount keeps the
     * paused-task restore to once per instance, since reset does not clear it.
     */
    private int dialogShownCount = 0;
    private int startCount = 0;
    public static boolean autoEnabled = true;

    public static void setAutoDialogShowing(boolean ok) {
        autoDialogShowing = ok;
    }

    /**
     * reset leaves disabled set, so afterwards the checkAndShow runnable and showAutoDialog return
     * at once.
     */
    public void reset() {
        shouldShowDialog = true;
        waitingForDownload = true;
        disabled = true;
        downloadActive = false;
        autoDialogShowing = false;
        paused = false;
        autoEnabled = true;
        dialogShownCount = 0;
    }

    public void checkAndShow(final Context ctx) {
        if (DownloadManager.getInstance().countPendingTasks() > 0) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (disabled) return;
                    // The pending count is read again on the worker thread because it may have
                    // dropped to zero since the check that spawned it.
                    if (shouldShowDialog && DownloadManager.getInstance().countPendingTasks() > 0) {
                        if (disabled) return;
                        if (dialogShownCount == 0) {
                            showAutoDialog(ctx);
                            dialogShownCount++;
                        }
                    } else {
                        // Starting the next task clears autoEnabled, so this happens only once
                        // until reset, and only when no task is active. For example, with 3
                        // pending and 0 active, one task is started.
                        if (autoDialogShowing && !waitingForDownload && autoEnabled) {
                            if (DownloadManager.getInstance().countActiveTasks() == 0) {
                                autoEnabled = false;
                                DownloadManager.getInstance().startNextTask();
                                waitingForDownload = true;
                            }
                        }
                    }
                }
            };
            new Thread(r).start();
        }
    }

    /**
     * With isStopped false, the waiting flags clear, and running tasks are paused only if some are
     * active and others are pending.
     */
    public void onDownloadChanged(final Context ctx, Intent intent, boolean isStopped, boolean hasActive) {
        if (!isStopped) {
            downloadActive = false;
            waitingForDownload = false;
        }

        if (isStopped) {
            downloadActive = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The restore and the dialog check run on a new thread, so this call returns
                    // immediately.
                    if (shouldShowDialog && startCount == 0) {
                        startCount++;
                        DownloadManager.getInstance().restorePausedTasks();
                    }
                    if (!paused) {
                        checkAndShow(ctx);
                    }
                }
            });
            thread.start();
        } else if (hasActive && DownloadManager.getInstance().countPendingTasks() > 0) {
            DownloadManager.getInstance().pauseRunningTasks();
        }
    }

    public void setShouldShowDialog(boolean ok) {
        shouldShowDialog = ok;
    }

    public void showAutoDialog(Context context) {
        if (disabled) return;
        Intent intent = new Intent(context, DownloadAutoDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setWaitingForDownload(boolean ok) {
        waitingForDownload = ok;
    }

    public void setPaused(boolean ok) {
        paused = ok;
    }
}

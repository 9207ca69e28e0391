/*
 * Holds one download's metadata and progress, and drives it through a DownloadWorker running on
 * its own thread. On construction, progress is restored from the size of the partial
 * "<fileName>.dt" file in the downloads folder. start replaces any running worker with a new one
 * chained after the old. The etag, last-modified and total-length setters write through to the
 * DownloadManager's DownloadDatabase immediately on the caller's thread. The downloaded length and
 * percent stay in memory only.
 */
package com.qm.browser.download;

import com.qm.browser.utils.StorageDirs;

import java.io.File;

public class DownloadTask {

    @SuppressWarnings("unused")
    private static final String TAG = DownloadTask.class.getName();
    /**
     * Status is set from the stored row when loaded, and DownloadDatabase writes it back on queued
     * status updates.
     */
    private int status;
    private int downloadId;
    private String userAgent;
    private String url;
    private String fileName;
    private String etag;
    private String lastModified;
    private int totalLength;
    private int invisible;
    private int autostart;
    private String referer;
    private File folder;
    /**
     * This is measured from the partial file at construction, so a resumed task starts from the
     * bytes already on disk.
     */
    private int downloadedLength = 0;
    private int percent;
    private boolean paused = false;
    private boolean started = false;
    private boolean stopped = false;
    private boolean cancelled = false;
    private boolean finished = false;
    private DownloadWorker worker;
    private DownloadWorker prevWorker = null;
    private Thread thread = null;
    private DownloadManager owner;

    public DownloadTask(DownloadManager parent, String url, int downloadId, String fileName,
                        String userAgent, String etag, String lastModified, int totalLength, int invisible,
                        int autostart, File folder, String referer) {
        super();
        owner = parent;
        this.url = url;
        this.downloadId = downloadId;
        this.fileName = fileName;
        this.userAgent = userAgent;
        this.etag = etag;
        this.totalLength = totalLength;
        this.lastModified = lastModified;
        this.invisible = invisible;
        this.autostart = autostart;
        this.referer = referer;

        // The folder is the external downloads directory when StorageDirs returns one, otherwise
        // the internal downloads directory. If both are null, no partial file is checked and
        // getFolder returns null.
        if (StorageDirs.getExternalDownloadsDir() != null) {
            this.folder = StorageDirs.getExternalDownloadsDir();
        } else if (StorageDirs.getDownloadsDir() != null) {
            this.folder = StorageDirs.getDownloadsDir();
        }

        if (this.folder != null) {
            File f = new File(this.folder, this.fileName + ".dt");
            if (f.exists()) downloadedLength = (int) f.length();
        }

        if (this.totalLength > 0) {
            // The long literal keeps the product from overflowing int. For example, 30,000,000
            // bytes times 100 exceeds Integer.MAX_VALUE, while 2,500 of 10,000 gives 25. With a
            // total length of 0 or less, percent stays 0.
            percent = (int) (downloadedLength * 100L / this.totalLength);
        }
        worker = null;
        started = false;
        stopped = false;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A running worker is stopped without showing a result and kept as prevWorker. The new worker
     * receives it and its thread, and the old worker is told about the new one through setNext.
     */
    public void start(DownloadTask task) {
        if (worker != null) {
            prevWorker = worker;
            worker.stop(false);
        }
        worker = new DownloadWorker(this, owner, worker, thread);
        thread = new Thread(worker);
        if (prevWorker != null) {
            prevWorker.setNext(worker, thread);
        }
        // Restarting clears cancelled and finished but not stopped, so isStopped stays true after
        // a stop and restart.
        thread.start();
        cancelled = false;
        finished = false;
    }

    public void setEtag(String etag) {
        this.etag = etag;
        DownloadDatabase engine = DownloadManager.getInstance().getEngine();
        // This writes synchronously on the caller's thread rather than through the database
        // thread's queue.
        engine.updateEtag(downloadId, etag);
    }

    public void setPaused(boolean val) {
        paused = val;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
        DownloadDatabase engine = DownloadManager.getInstance().getEngine();
        engine.updateLastModified(downloadId, lastModified);
    }

    /**
     * Cancel passes showResult to the worker's stop, while stop() only asks the worker to stop.
     * Each sets its own flag, which callers can tell apart.
     */
    public void cancel(boolean showResult) {
        cancelled = true;
        if (worker != null) worker.stop(showResult);
    }

    public String getEtag() {
        return etag;
    }

    public void setTotalLength(int length) {
        totalLength = length;
        DownloadDatabase engine = DownloadManager.getInstance().getEngine();
        engine.updateTotalLength(downloadId, length);
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * This setter does not recompute percent and does not persist, so callers set percent
     * separately through setPercent.
     */
    public void setDownloadedLength(int length) {
        downloadedLength = length;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Despite the boolean-style names, these return the stored int flags, and callers compare them
     * with 1.
     */
    public int isInvisible() {
        return invisible;
    }

    public int isAutostart() {
        return autostart;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFolder() {
        return folder;
    }

    public int getPercent() {
        return percent;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int getDownloadedLength() {
        return downloadedLength;
    }

    public boolean isPaused() {
        return paused;
    }

    public void stop() {
        if (worker != null) worker.requestStop();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        finished = true;
    }

    public String getReferer() {
        return referer;
    }
}

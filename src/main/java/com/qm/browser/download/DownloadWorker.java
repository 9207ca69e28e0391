package com.qm.browser.download;

import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkTypeUtils;
import com.qm.browser.utils.StorageDirs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Runs one download on its own thread; it first waits on its own monitor until the task ahead of
 * it calls notify through wakeNext, then downloads with resume and up to four delayed retries.
 */
public class DownloadWorker implements Runnable {
    private static final String TAG = DownloadWorker.class.getName();
    /**
     * Set from other threads through requestStop and stop and read in the copy loop, hence
     * volatile. A stop deletes the temp file and aborts the task. A cancel keeps the temp file and
     * makes copyStream report nothing.
     */
    private volatile boolean stopRequested;
    private volatile boolean cancelled;
    private boolean showResult;
    private int rangeStart = 0;
    /**
     * Bytes already in the temp file when the request is sent. It is 0 when starting fresh or
     * after a range mismatch.
     */
    private int resumeOffset = 0;
    private int progressPercent = 0;
    private int bytesDownloaded = 0;
    private volatile boolean finished = false;
    private DownloadManager listener;
    private DownloadTask taskInfo;
    /**
     * retryCount allows four retries; failureCount makes the final errorTask fire at most once.
     */
    private int retryCount = 0;
    private int failureCount = 0;
    private boolean completed = false;
    private DownloadWorker waitingTask = null;
    private Thread waitingThread = null;
    private DownloadWorker nextTask = null;
    private Thread nextThread = null;

    /**
     * waitingTask and waitingThread are the download ahead of this one. If either is null, run
     * starts at once.
     */
    public DownloadWorker(DownloadTask task, DownloadManager listener,
                        DownloadWorker waitingTask, Thread waitingThread) {
        this.listener = listener;
        this.taskInfo = task;
        stopRequested = false;
        cancelled = false;
        this.waitingTask = waitingTask;
        this.waitingThread = waitingThread;
    }

    /**
     * Appends the response body to the temp file starting at resumeOffset. A clean stop deletes
     * the temp file and aborts the task; otherwise the temp file is renamed over the target and
     * the task is finished. Returns true only if reading, writing or closing threw, or the rename
     * failed.
     */
    private boolean copyStream(URLConnection connection, InputStream inputStream,
                               File destinationFile, File destinationTempFile) {
        boolean errorOccurred = false;
        InputStream input = null;
        FileOutputStream output = null;

        int inputCount;
        int lastReportTime = 0;

        try {
            final int BUFFER_LENGTH = 4096;
            input = new BufferedInputStream(inputStream);
            // Opened in append mode so new bytes go after the resumeOffset bytes already on disk,
            // matching the Range request.
            output = new FileOutputStream(destinationTempFile,
                true);
            byte[] bytes = new byte[BUFFER_LENGTH];
            // Any value other than zero lets the loop make its first read; a read of -1 is forced
            // to 0 so the loop ends.
            inputCount = 1; // non-zero while there is data to read

            // Counting starts from the bytes already on disk, so the progress reported covers the
            // whole file and not only this request.
            bytesDownloaded = resumeOffset;

            while (inputCount != 0 && !stopRequested && !cancelled) {
                // read returns -1 at end of stream.
                inputCount = input.read(bytes);
                if (inputCount > 0) {
                    output.write(bytes, 0, inputCount);

                    bytesDownloaded += inputCount;
                } else {
                    inputCount = 0;
                }

                // report progress at most once per second
                int time = (int) new Date().getTime();
                // Zero means nothing has been reported yet. The timestamp is cut to an int, so only
                // the difference between two readings is used.
                if (lastReportTime == 0 ||
                    time - lastReportTime > 1000) {
                    if (stopRequested || cancelled)
                        continue;
                    if (taskInfo.getTotalLength() >0 ) {
                        // The multiply is done in long so it cannot overflow: 1,500,000 of
                        // 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50.
                        progressPercent = (int) (100L * (bytesDownloaded) / taskInfo.getTotalLength());
                    }
                    taskInfo.setDownloadedLength(bytesDownloaded);
                    taskInfo.setPercent(progressPercent);
                    listener.reportProgress(taskInfo);
                    lastReportTime = time;
                }
            }
        } catch (Exception e) {
            errorOccurred = true;
        }

        try {
            // If either stream failed to open this throws, and it is treated as an error like any
            // other.
            output.close();
            input.close();
        } catch (Exception e) {
            errorOccurred = true;
            // exception on the close shouldn't cause new exception
        }

        // A stop that was requested without a cancel throws away the partial data. Because of
        // this, the next run starts again from zero.
        if (!errorOccurred && !cancelled && stopRequested) {
            // cleanup the temp file since the transfer is incomplete
            if (destinationTempFile.exists()) {
                destinationTempFile.delete();
            }

            listener.abortTask(taskInfo, bytesDownloaded);
            return errorOccurred;
        }

        if (!errorOccurred && !cancelled) {
            // replace any existing file with the downloaded one
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            // The existing target is deleted first because renameTo may fail when the destination
            // already exists. A failed rename keeps the temp file and counts as an error.
            if (!destinationTempFile.renameTo(destinationFile)) {
                return true;
            }
            //授予文件权限
            try {
                // ownerOnly false gives read and execute to all users, while write is granted to
                // the owner only.
                destinationFile.setReadable(true, false);
                destinationFile.setExecutable(true, false);
                destinationFile.setWritable(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //delete the dt files
            deleteTempFiles();

            completed = true;
            // the file has been downloaded successfully, notify the listener
            listener.finishTask(taskInfo, bytesDownloaded);
        }

        return errorOccurred;
    }

    /**
     * Picks external storage when it is available, otherwise the internal downloads dir. Returns
     * null when no dir exists or when the file name resolves outside the dir.
     */
    private File getTargetFile() {

        File targetDownloadDirs = null;
        File targetFile = null;
        if (StorageDirs.getExternalDownloadsDir() != null) {
            targetDownloadDirs = StorageDirs.getExternalDownloadsDir();
        } else if (StorageDirs.getDownloadsDir() != null) {
            targetDownloadDirs =StorageDirs.getDownloadsDir();
        }
        if (targetDownloadDirs != null) {
            File candidate = new File(targetDownloadDirs,
                taskInfo.getFileName());
            // Rejects file names such as ones containing "..", which would place the file outside
            // the downloads dir.
            if (isInsideDir(targetDownloadDirs, candidate)) {
                targetFile = candidate;
            }
        }

        // A name that escapes the dir gives null without an error here; getTempFile reports that
        // case.
        if (targetDownloadDirs == null) {
            // no download directory available, so error out
            if (!cancelled) {
                listener.errorTask(taskInfo);
            }
        }

        return targetFile;
    }

    /**
     * Uses the same dir choice as getTargetFile with ".dt" appended, so the temp file sits beside
     * its target. Returns null, after errorTask unless cancelled, when no dir exists or the name
     * escapes the dir.
     */
    private File getTempFile() {
        File targetDownloadDirs = null;
        File tempFile = null;
        if (StorageDirs.getExternalDownloadsDir() != null) {
            targetDownloadDirs = StorageDirs.getExternalDownloadsDir();
        } else if (StorageDirs.getDownloadsDir() != null) {
            targetDownloadDirs =StorageDirs.getDownloadsDir();
        }
        if (targetDownloadDirs != null) {
            File candidate = new File(targetDownloadDirs, taskInfo.getFileName()
                + ".dt");
            if (isInsideDir(targetDownloadDirs, candidate)) {
                tempFile = candidate;
            } else if (!cancelled) {
                listener.errorTask(taskInfo);
            }
        }

        if (targetDownloadDirs == null) {
            // no download directory available, so error out
            if (!cancelled) {
                listener.errorTask(taskInfo);
            }
        }

        return tempFile;
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling dir like "Downloads2" does
     * not count as inside "Downloads". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blocks the calling thread for 15 s and then runs execute again, which makes retries
     * recursive.
     */
    private void retryLater() {
        try {
            // The sleep blocks the worker thread itself, so a task queued behind this one keeps
            // waiting through every retry.
            Thread.sleep(15000L);
            if (!cancelled) {
                execute();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * retryNeeded is true here once a request was attempted without finishing. The retry check
     * at the end uses it to mean the download should be tried again.
     */
    public void execute() {
        boolean retryNeeded = false;
        if (!completed) {

            File destinationFile = getTargetFile();

            File destinationTempFile = getTempFile();

            if (destinationTempFile != null) {
                if (destinationTempFile.exists()) {
                    // An existing temp file means a partial download, and its length becomes the
                    // resume point. The int cast limits this to files under 2 GB.
                    resumeOffset = (int) destinationTempFile
                            .length();
                } else {
                    try {
                        // A failure here is ignored. copyStream's FileOutputStream then creates
                        // the file or throws, which counts as an error.
                        destinationTempFile.createNewFile();
                    } catch (IOException e) {
                    }
                }

                if (cancelled)
                    return;

                // only do this first time through
                if (retryCount == 0) {
                    // Retries re-enter through retryLater with retryCount above 0, so resumeTask
                    // is reported once per worker.
                    listener.resumeTask(taskInfo);
                }

                retryNeeded = true;

                // Any exception below, such as a timeout, an unknown host or a bad Content-Range,
                // leaves retryNeeded true and so leads to a retry.
                try {
                    //start the download
                    URL url = new URL(taskInfo.getUrl());

                    HttpURLConnection connection = null;
                    // Network type 1 goes through the system default HTTP proxy.
                    if (NetworkTypeUtils.getNetworkType(DialogUtils.appContext) == 1) {
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                            android.net.Proxy.getDefaultHost(), android.net
                            .Proxy.getDefaultPort()));
                        connection = (HttpURLConnection) url.openConnection(proxy);
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                    }

                    if (taskInfo.getReferer() != null)
                        connection.setRequestProperty("Referer", taskInfo.getReferer());

                    // getUserAgent must be non-null. An empty value sends the fixed desktop user
                    // agent instead.
                    if (!taskInfo.getUserAgent().equalsIgnoreCase("")) {
                        connection.addRequestProperty("User-Agent", taskInfo.getUserAgent());
                    } else {
                        connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");
                    }

                    // An empty Accept-Encoding asks the server not to compress, so the bytes and
                    // Content-Length match the file on disk.
                    connection.setRequestProperty("Accept-Encoding", "");
                    if (resumeOffset > 0) {
                        // Example: 1,000 bytes on disk sends "bytes=1000-", and the server's
                        // Content-Range should then start at 1000.
                        connection.addRequestProperty("Range",
                                "bytes="
                                        + resumeOffset + "-");
                    }

                    // These params are never attached to the HttpURLConnection; the same 30 s values
                    // are set on the connection below.
                    BasicHttpParams params = new BasicHttpParams();
                    // Set the timeout in milliseconds until a connection is
                    // established.
                    int timeoutConnection = 30 * 1000;
                    HttpConnectionParams.setConnectionTimeout(params,
                            timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT) in
                    // milliseconds
                    // which is the timeout for waiting for data.
                    int timeoutSocket = 30 * 1000;
                    HttpConnectionParams.setSoTimeout(params, timeoutSocket);
                    connection.setConnectTimeout(timeoutConnection);
                    connection.setReadTimeout(timeoutSocket);

                    InputStream inputStream = connection.getInputStream();
                    // -1 when the server sends no Content-Length. With no resume the total becomes
                    // -1, and copyStream then leaves progressPercent unchanged.
                    int size = connection.getContentLength();


                    // True means the server's range does not match the local temp file. The temp
                    // file has been deleted, so the retry below restarts from zero.
                    if (checkResponseHeaders(connection, taskInfo, destinationTempFile)) {
                        retryNeeded = true;
                    } else {
                        // Content-Length counts only the remaining bytes, so the resume offset is
                        // added to give the full size.
                        taskInfo.setTotalLength(size + resumeOffset);
                        // copyStream returns false after success, a stop or a cancel, so only a
                        // read, write, close or rename failure is retried.
                        retryNeeded = copyStream(connection, inputStream,
                                destinationFile, destinationTempFile);
                    }

                } catch (Exception e) {

                }
            }

        }

        // check for abort and retry conditions
        if (retryNeeded && !completed && !cancelled && !stopRequested) {
            // Up to four retries, 15 s apart. After that the error is reported once, guarded by
            // failureCount.
            if (retryCount < 4) {
                // Five attempts at most: the first plus four retries 15 s apart, each nested
                // inside the previous execute call.
                retryCount++;
                retryLater();
            } else if (failureCount == 0) {
                listener.errorTask(taskInfo);
                ++failureCount;
            }
        }
    }

    public void setNext(DownloadWorker downloadTask, Thread downloadThread) {
        nextTask = downloadTask;
        nextThread = downloadThread;
    }

    /**
     * The temp file is kept after a cancel, so a later worker for the same file name resumes from
     * its length.
     */
    public void stop(boolean showResult) {
        cancelled = true;
        this.showResult = showResult;
        listener.refreshNotification(taskInfo, bytesDownloaded, this.showResult);
    }

    /**
     * Parses the start of Content-Range, for example "bytes 500-999/1000" gives 500, and compares
     * it with resumeOffset. It also stores the new ETag and Last-Modified on the task. With no
     * Content-Range the start is 0, so only a fresh download passes.
     */
    boolean checkResponseHeaders(HttpURLConnection http, DownloadTask task, File destinationTempFile) {
        String etag = http.getHeaderField("Etag");
        if (etag == null)
            etag = "";
        String lastModified = http.getHeaderField("Last-Modified");
        if (lastModified == null)
            lastModified = "";

        String contentRange = http.getHeaderField("Content-Range");

        if (contentRange == null)
            contentRange = "";

        rangeStart = 0;
        int index = contentRange.indexOf('-');
        if (index >= 0) {
            int start = 0;
            while (start < index) {
                if (contentRange.charAt(start) >= '0'
                        && contentRange.charAt(start) <= '9'
                        )
                    break;
                start++;
            }
            // A non-numeric start, or an empty one such as in "-5", throws NumberFormatException,
            // which execute retries like any other failure.
            rangeStart = Integer.parseInt
                    (contentRange.substring(start, index));
        }
        boolean retryWithoutResume = false;
        // getEtag and getLastModified must return non-null, because compareToIgnoreCase is called
        // on them below.
        String previousEtag = task.getEtag();

        task.setEtag(etag);
        String previousLastModified = task.getLastModified();

        task.setLastModified(lastModified);
        // the comparison results are not used
        previousEtag.compareToIgnoreCase(etag);
        previousLastModified.compareToIgnoreCase(lastModified);
        // Example: 1,000 bytes are on disk but the server ignores Range and answers without
        // Content-Range, so rangeStart is 0. The temp file is deleted and the retry starts at 0.
        if (rangeStart != resumeOffset) {
            retryWithoutResume = true;
        }

        // this is our signal to abort and retry
        if (retryWithoutResume) {
            destinationTempFile.delete();
            resumeOffset = 0;
            return true;
        }

        return false;
    }

    /**
     * Wakes the worker registered through setNext, if any.
     */
    public void wakeNext() {
        if (null != nextThread) {
            // Locks nextTask because notify must hold that object's monitor. Notify is only sent
            // if the next thread is already waiting; one that is not yet waiting sees finished.
            synchronized (nextTask) {
                if (nextThread.getState() == Thread.State.WAITING) {
                    nextTask.notify();
                }
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Seen by the copy loop. Unlike stop, it deletes the partial temp file and reports abortTask.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Checks both dirs because execute may have used either, depending on which was available.
     * Each path must stay inside its dir before it is deleted.
     */
    public void deleteTempFiles() {
        if (StorageDirs.getExternalDownloadsDir() != null) {
            File targetDownloadDirs = null;
            targetDownloadDirs = StorageDirs.getExternalDownloadsDir();
            File tempfile = null;
            tempfile = new File(targetDownloadDirs, taskInfo.getFileName()
                + ".dt");
            if (isInsideDir(targetDownloadDirs, tempfile) && tempfile.exists()) {
                tempfile.delete();
            }
        }

        if (StorageDirs.getDownloadsDir() != null) {
            File targetDownloadDirs = null;
            targetDownloadDirs = StorageDirs.getDownloadsDir();
            File tempfile = null;
            tempfile = new File(targetDownloadDirs, taskInfo.getFileName()
                + ".dt");
            if (isInsideDir(targetDownloadDirs, tempfile) && tempfile.exists()) {
                tempfile.delete();
            }
        }
    }

    @Override
    public void run() {
        // Waits only while the task ahead is alive and not finished. That task sets finished
        // before it notifies, so a notify sent before this wait begins is not needed.
        synchronized (this) {
            if (waitingThread != null && waitingTask != null) {
                if (waitingThread.isAlive() && !waitingTask.isFinished()) {
                    try {
                        // An interrupt ends the wait early and the download starts anyway.
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // execute returns only after all retries end. finished is therefore set once the download
        // is done, stopped, cancelled or has failed.
        execute();

        // Set before wakeNext, so a follower that checks isFinished after the notify does not wait.
        finished = true;
        wakeNext();
    }
}

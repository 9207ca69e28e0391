/*
 * Downloads the update APK on a background thread with resume support, retries, optional
 * notifications and a final install prompt. A single static instance owns the thread; start
 * creates it on demand and only launches a new thread once the previous one has finished, while
 * stop raises the static cancelled flag that the copy loop polls after each chunk. Bytes go to a
 * part file beside the final APK, so an interrupted run resumes from that file's length with an
 * HTTP Range request, and the part file is renamed to the APK name only after a clean, uncancelled
 * copy. Notifications appear only for updateType 0, while start, progress, end and failure go to
 * the callback on the download thread itself.
 */
package com.qm.browser.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qm.browser.config.AppConfig;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkTypeUtils;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class UpdateDownloader implements Runnable {

    private Context context;
    private UpdateInfo updateInfo;
    private Thread thread;
    private UpdateCallback callback = null;
    /**
     * Static so stop() reaches a running download even after instance is cleared; the copy loop,
     * showNotification and showDownloadDialog all check it.
     */
    private static boolean cancelled = false;
    private Notification notification = null;
    /**
     * Chosen at random in prepareNotification and reused by the final notice, which replaces the
     * progress notification under the same id.
     */
    private int notificationId = 0;
    private static UpdateDownloader instance = null;
    /**
     * Same extra key values UpdateChecker uses for DownloadApkDialog.
     */
    private final String bundleKey = "BUNDLE_DOWNLOAD";
    private final String bundleTitleKey = "BUNDLE_DOWNLOAD_TITLE";
    private final String bundleMessageKey = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String bundleFilenameKey = "BUNDLE_DOWNLOAD_FILENAME";
    private final String bundlePathKey = "BUNDLE_DOWNLOAD_PATH";
    private int progress = 0;
    /**
     * Instance-level, so the four-retry budget is shared by every download() on this instance,
     * including the nested retries.
     */
    private int retryCount = 0;
    /**
     * Whole file size: bytes already in the part file plus this response's Content-Length; while
     * it is zero, progress is not recomputed.
     */
    private long totalBytes = 0;

    /**
     * Builds a thread that is not started here; startDownload finds it not alive and replaces it.
     * Also clears a cancelled flag left by an earlier stop.
     */
    public UpdateDownloader() {
        thread = null;
        cancelled = false;
        thread = new Thread(this);
        thread.setName("Update App Thread" + thread);
    }

    /**
     * Returns the first byte offset named in Content-Range, or 0 when the header is absent or has
     * no dash. For "bytes 1000-4999/5000" the scan stops at the first digit, index 6, and "1000"
     * is parsed.
     */
    private int parseContentRangeStart(HttpURLConnection conn, File downloadFile) {
        String etag = conn.getHeaderField("Etag");
        if (etag == null) {

        }
        String lastModified = conn.getHeaderField("Last-Modified");
        if (lastModified == null) {

        }
        String contentRangeString = conn.getHeaderField("Content-Range");
        String content_range = contentRangeString != null ? contentRangeString : "";
        int rangeStart = 0;

        int pos = content_range.indexOf('-');
        if (pos >= 0) {
            int digitStart;
            // Looks for the first ASCII digit (48 to 57) before the dash; if there is none,
            // digitStart reaches pos, the empty substring fails to parse, and download() treats
            // that as a failed attempt.
            for (digitStart = 0; digitStart < pos; ++digitStart) {
                if (content_range.charAt(digitStart) >= 48 && content_range.charAt(digitStart) <= 57) {
                    break;
                }
            }

            rangeStart = Integer.parseInt(content_range.substring(digitStart, pos));
        }

        return rangeStart;
    }

    /**
     * Flags cancellation and forgets the instance; a running thread keeps its own reference and
     * stops after its next chunk, and the next start builds a fresh instance.
     */
    public static void stop() {
        cancelled = true;
        instance = null;
    }

    /**
     * If a download is still running, only its UpdateInfo is replaced; context and callback stay
     * those of the call that started it.
     */
    public static void start(Context context, UpdateInfo updateInfo, UpdateCallback callback) {
        if (instance == null) {
            instance = new UpdateDownloader();
        }

        instance.startDownload(context, updateInfo, callback);
    }

    /**
     * Reports to the callback first, even when cancelled. A cancelled download removes its
     * notification; otherwise, for updateType 0 only, an auto-cancelling notice is posted: failure
     * reopens the app's launcher activity, success opens the APK with the package-archive MIME
     * type, which starts the system installer.
     */
    private void showNotification(boolean failed) {
        if (callback != null) {
            if (failed) {
                callback.updateAppFailed();
            } else {
                callback.updateAppEnd();
            }
        }
        if (cancelled) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            return;
        }

        if (updateInfo.updateType == 0) {
            String text = "";
            Intent notificationIntent = null;

            if (failed) {
                text = this.context.getString(R.string.DownloadNotification_DownloadFailed);
                notificationIntent = new Intent("android.intent.action.MAIN");
                notificationIntent.setPackage(context.getPackageName());
                notificationIntent.addCategory("android.intent.category.LAUNCHER");
            } else {
                text = this.context.getString(R.string.DownloadNotification_DownloadComplete);
                File tmpdir = StorageDirs.getUpdateDir();

                notificationIntent = new Intent("android.intent.action.VIEW");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setDataAndType(Uri.fromFile(new File(tmpdir, updateInfo.fileName)), "application/vnd.android.package-archive");
            }

            Notification notification = new Notification(R.drawable.stat_sys_download
                    , text, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Appends the response to tmpFile and returns true on error, which download() treats as a
     * reason to retry. The byte count starts at the part file's existing length; progress is
     * reported on the first chunk and then at most once per second, e.g. 2500 of 5000 bytes gives
     * 100*2500/5000 = 50.
     */
    private boolean writeToFile(URLConnection conn, InputStream input, File downloadFile, File tmpFile) {
        boolean error = false;
        BufferedInputStream in = null;
        FileOutputStream fos = null;

        try {
            in = new BufferedInputStream(input);
            // Append mode keeps the bytes of earlier attempts, matching the Range offset that was
            // requested.
            fos = new FileOutputStream(tmpFile, true);
            byte data[] = new byte[4096];

            long writed = tmpFile.length();
            long count;
            long lastUpdateTime = 0;
            long currentTime = 0;

            while ((count = in.read(data)) > 0) {
                fos.write(data, 0, (int) count);
                writed += count;
                currentTime = (new Date()).getTime();

                if ((lastUpdateTime == 0) || (currentTime - lastUpdateTime) > 1000) {
                    if (totalBytes > 0) {
                        progress = (int) (100 * writed / totalBytes);
                    }

                    updateNotificationProgress();
                    if (callback != null) {
                        callback.updateAppProgressChanged(progress);
                    }
                    lastUpdateTime = currentTime;
                }

                // Checked after the chunk is written, so a cancelled run leaves every fetched byte
                // in the part file for a later resume.
                if (cancelled) {
                    break;
                }
            }
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
        }

        try {
            in.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }

        // After a clean copy any old APK is removed; the part file becomes the APK only if not
        // cancelled, and chmod 644 lets other processes such as the installer read it. The
        // notification and dialog calls that follow each return early on cancel.
        if (!error) {
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
            if (!cancelled) {
                tmpFile.renameTo(downloadFile);

                String[] cmd = {"chmod", "644", downloadFile.getPath()};

                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showNotification(false);
            showDownloadDialog();
        }

        return error;
    }

    /**
     * A null updateInfo keeps the previous one. While the thread is alive nothing else changes;
     * otherwise context, callback and the cancelled flag are reset and a new thread runs run().
     */
    private void startDownload(Context context, UpdateInfo updateInfo, UpdateCallback callback) {
        if (updateInfo != null) {
            this.updateInfo = updateInfo;
        }

        if (!thread.isAlive()) {
            this.context = context;
            this.callback = callback;
            this.cancelled = false;
            thread = new Thread(this);
            thread.setName("Update App Thread " + thread);
            thread.start();
        }
    }

    private File getApkFile() {
        File tmpdir = StorageDirs.getUpdateDir();
        File downloadFile = null;

        if (tmpdir != null) {
            downloadFile = new File(tmpdir, updateInfo.fileName);
        }

        return downloadFile;
    }

    /**
     * Partial data lives in the APK name plus ".dt" in the update directory, and its length is the
     * resume offset; returns null when there is no update directory.
     */
    private File getPartFile() {
        File tmpdir = StorageDirs.getUpdateDir();
        File partFile = null;

        if (tmpdir != null) {
            partFile = new File(tmpdir, updateInfo.fileName + ".dt");
        }

        return partFile;
    }

    /**
     * Waits 15 seconds and calls download() again on the same thread, so each retry nests one
     * level deeper in the call stack.
     */
    private void retryAfterDelay() {
        try {
            Thread.sleep(15000);
            download();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only updateType 0 gets notifications; the id is random in [0, Integer.MAX_VALUE).
     */
    private void prepareNotification() {
        if (updateInfo.updateType == 0) {
            notificationId = new Random().nextInt(Integer.MAX_VALUE);
            int icon = R.drawable.download_anim;
            CharSequence tickerText = context.getString(R.string.DownloadNotification_DownloadStart);
            long when = System.currentTimeMillis();

            notification = new Notification(icon, tickerText, when);
            Intent notificationIntent = new Intent("android.intent.action.MAIN");
            notificationIntent.setPackage(context.getPackageName());
            notificationIntent.addCategory("android.intent.category.LAUNCHER");
            notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        }
    }

    /**
     * Re-posts the notification under notificationId on each throttled progress tick, building it
     * lazily on the first one.
     */
    private void updateNotificationProgress() {
        if (updateInfo.updateType == 0) {
            if (notification == null) {
                prepareNotification();
            }

            Intent notificationIntent = new Intent("android.intent.action.MAIN");
            notificationIntent.setPackage(context.getPackageName());
            notificationIntent.addCategory("android.intent.category.LAUNCHER");
            notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * One attempt. The part file's length becomes the Range start, so a 1000-byte part file sends
     * "bytes=1000-". The reply is accepted only when its Content-Range start equals that offset: a
     * fresh download expects no header (0 == 0), while a server that ignores Range on a resume
     * gives 0 != 1000, so the part file is deleted and the attempt retried from scratch.
     */
    public void download() {
        try {
            File downloadFile = getApkFile();
            File tmpFile = getPartFile();

            long startIndex = 0;
            if (tmpFile.exists()) {
                startIndex = tmpFile.length();
            } else {
                tmpFile.createNewFile();
            }

            URL url = new URL(updateInfo.downloadUrl);

            HttpURLConnection conn = null;

            // When NetworkTypeUtils reports type 1, the request goes through the system's default
            // HTTP proxy host and port.
            if (NetworkTypeUtils.getNetworkType(DialogUtils.appContext) == 1) {
                conn = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new java.net.InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort())));
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");

            // Keeps Content-Length and the Range offset in raw APK bytes, which the resume and
            // progress maths rely on.
            conn.setRequestProperty("Accept-Encoding", ""); // prevent gzip
            if (startIndex > 0) {
                conn.addRequestProperty("Range", "bytes=" + startIndex + "-");
            }

            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            // 30-second connect and read timeouts; a timeout throws into the catch block and
            // counts as a failed attempt.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            InputStream inputStream = conn.getInputStream();
            int contentLength = conn.getContentLength();
            boolean verified = parseContentRangeStart(conn, tmpFile) == startIndex;

            if (verified) {
                // Content-Length here covers only the remaining bytes, so startIndex is added back
                // to get the whole file.
                totalBytes = startIndex + contentLength;
                if (writeToFile(conn, inputStream, downloadFile, tmpFile)) {
                    // Up to four retries, 15 seconds apart; after that the failure notice and
                    // callback fire.
                    if (retryCount < 4) {
                        retryCount++;
                        retryAfterDelay();
                    } else {
                        showNotification(true);
                    }
                }
            } else {
                tmpFile.delete();
                if (retryCount < 4) {
                    retryCount++;
                    retryAfterDelay();
                }
            }
        } catch (Exception e) {
            if (retryCount < 4) {
                retryCount++;
                retryAfterDelay();
            } else {
                showNotification(true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the URL and time so a later check or run() recognises the finished file, then opens
     * DownloadApkDialog the same way UpdateChecker.showDownloadPrompt does.
     */
    public void showDownloadDialog() {
        if (cancelled) {
            return;
        }
        AppConfig.putString("apkUpdateUrl", updateInfo.downloadUrl);
        AppConfig.putLong("apkUpdateDate", System.currentTimeMillis());
        String message = null;
        if (NetworkManager.isMobileConnected()) {
            try {
                message = updateInfo.fileName + context.getResources().getString(R.string.download_apk_toast_message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            message = context.getResources().getString(R.string.update_wifi_messge);
        }
        Bundle bundle = new Bundle();
        bundle.putString(bundleFilenameKey, updateInfo.fileName);
        bundle.putString(bundleTitleKey, context.getResources().getString(R.string.update_newVersionDetect));
        bundle.putString(bundleMessageKey, message + "");
        bundle.putString(bundlePathKey, "memory");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(bundleKey, bundle);
        intent.setClass(context, DownloadApkDialog.class);
        context.startActivity(intent);
    }

    @Override
    public void run() {
        File downloadFile = getApkFile();
        String lastDownloadUrl = AppConfig.getString("apkUpdateUrl", null);
        boolean hasDownloadComplete = lastDownloadUrl != null
                && lastDownloadUrl.equals(updateInfo.downloadUrl)
                && downloadFile.exists();
        if (hasDownloadComplete) {
            showDownloadDialog();
        } else {
            if (callback != null) {
                callback.updateAppStart();
            }
            download();
        }
    }
}

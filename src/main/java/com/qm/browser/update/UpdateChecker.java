/*
 * Asks the update server whether a newer build exists and decides what to do with the reply:
 * record the check, report that the app is current, download silently, or ask the user first.
 * checkUpdate does blocking network work and is run off the main thread by UpdateManager, so the
 * toasts and most callback calls are posted through UiHandler, which runs on the main looper. The
 * parsed UpdateInfo is kept in a field that the download prompt, the alert and onClick all read
 * later, so onClick only works after a check has stored one. AppConfig holds the state shared with
 * UpdateDownloader between runs: the last check time, the server's first-request time and the URL
 * of the last finished download.
 */
package com.qm.browser.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.utils.JsonPoster;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as the listener for the update alert, so the dialog the callback builds sends its button
 * presses back to onClick.
 */
public class UpdateChecker implements DialogInterface.OnClickListener {

    private Context context;

    private int requestMode = 0; // 0, 静默，1，手动

    /**
     * Request body; its fields are read from AppConfig and the locale when it is built, which is
     * why reset builds a new one to pick up a newly stored first-request time.
     */
    private RequestParams params = null;
    private UiHandler handler = null;
    private UpdateInfo updateInfo = null;
    private UpdateCallback callback = null;
    /**
     * Intent extra keys for DownloadApkDialog; UpdateDownloader builds the same bundle with
     * identical key values.
     */
    private final String bundleKey = "BUNDLE_DOWNLOAD";
    private final String bundleTitleKey = "BUNDLE_DOWNLOAD_TITLE";
    private final String bundleMessageKey = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String bundleFilenameKey = "BUNDLE_DOWNLOAD_FILENAME";
    private final String bundlePathKey = "BUNDLE_DOWNLOAD_PATH";

    public UpdateChecker(Context context, int mode, UpdateCallback updateCallback) {
        this.context = context;
        this.requestMode = mode;
        params = new RequestParams();
        callback = updateCallback;
        // Bound to the main looper so the handler's toasts and callbacks run on the UI thread even
        // though checkUpdate runs on a worker thread.
        handler = new UiHandler(context.getMainLooper());
    }

    /**
     * Returns null when StorageDirs has no update directory.
     */
    private File getApkFile() {
        File tmpdir = StorageDirs.getUpdateDir();
        File downloadFile = null;

        if (tmpdir != null) {
            downloadFile = new File(tmpdir, updateInfo.fileName);
        }

        return downloadFile;
    }

    /**
     * Returns false, after showing the install prompt, when the stored apkUpdateUrl equals the new
     * downloadUrl and the APK file exists; a different URL forces a fresh download even if a file
     * with the same name is on disk.
     */
    private boolean shouldDownloadApk() {
        File downloadFile = getApkFile();
        String lastDownloadUrl = AppConfig.getString("apkUpdateUrl", null);
        boolean hasDownloadComplete = lastDownloadUrl != null
                && lastDownloadUrl.equals(updateInfo.downloadUrl)
                && downloadFile.exists();
        boolean ret = true;
        if (hasDownloadComplete) {
            showDownloadPrompt();
            ret = false;
        }
        return ret;
    }

    public void checkUpdate() {
        // Silent checks run at most once per 24 hours: both times are cut to whole seconds, so a
        // check stored 10 hours ago gives 36000 < 86400 and returns without contacting the server.
        // Manual checks skip this and tell the callback that checking has begun.
        if (requestMode == 0) {
            Date date = new Date();
            Long lastCheck = AppConfig.getLong("apkUpdateDate", -1L);
            if (lastCheck != -1) {
                long day = date.getTime() / 1000;
                long yesterDay = lastCheck / 1000;
                if (day - yesterDay < 60 * 60 * 24) {
                    return;
                }
            }
        } else {
            sendStartChecking();
        }

        // Manifest meta-data can override the server address; without it the built-in default is
        // used.
        String serverUrl = AppConfig.getMetaDataString("apk_update_server");

        if (serverUrl == null) {
            serverUrl = "http://update-server.example/custbrwupdate";
        }

        JsonPoster poster = JsonPoster.create(serverUrl);

        try {
            // Blocking call; any network, JSON or number-parsing failure from here on lands in the
            // catch block.
            String jsonString = poster.postJson(params, String.class, context);
            if (requestMode == 1) {
                sendEndChecking();
            }

            updateInfo = new UpdateInfo(new JSONObject(jsonString));

            // The reply must echo the service tag sent in RequestParams and not carry code 500;
            // otherwise it is dropped without any toast, even in manual mode.
            if (updateInfo.tag == null || !updateInfo.tag.equals("TDFM34SFL") || updateInfo.code == 500) {
                // unrecognized or rejected response: ignored
            } else if (updateInfo.code == 300) {
                // Code 300 stores the server time, which the next RequestParams sends back as
                // firstRequestTime, and counts as a finished check for the 24-hour throttle.
                AppConfig.putLong("firstrequesttime", updateInfo.serverTime);
                AppConfig.putLong("apkUpdateDate", System.currentTimeMillis());

                if (requestMode == 1) {
                    sendLatestVersion();
                }
            } else if (updateInfo.code == 201) {
                // Code 201 only records the check time.
                AppConfig.putLong("apkUpdateDate", System.currentTimeMillis());

                if (requestMode == 1) {
                    sendLatestVersion();
                }
            } else if (updateInfo.browserVersion > Integer.parseInt(AppConfig.getCurrentVersion()) && updateInfo.code == 200) {
                // Type 1 downloads at once on any connection without asking; UpdateDownloader
                // shows no notifications for type 1.
                if (updateInfo.updateType == 1) {
                    if (NetworkManager.isWifiConnected()
                            || NetworkManager.isMobileConnected()) {
                        updateInfo.updateType = 1;
                        if (shouldDownloadApk()) {
                            UpdateDownloader.start(context, updateInfo, callback);
                        }
                    }
                } else {
                    // Any other type: a silent check on Wi-Fi is promoted to type 1 and downloads
                    // quietly; otherwise the user is asked through the alert dialog.
                    if (requestMode == 0 && NetworkManager.isWifiConnected()) {
                        updateInfo.updateType = 1;
                        if (shouldDownloadApk()) {
                            UpdateDownloader.start(context, updateInfo, callback);
                        }
                    } else {
                        if (shouldDownloadApk()) {
                            sendUpdateDialog();
                        }
                    }
                }
            } else {
                if (requestMode == 1) {
                    sendLatestVersion();
                }
            }
        } catch (Exception e) {
            // The end-of-checking event is sent in both modes here, but the error toast and
            // updateAppFailed only in manual mode.
            sendEndChecking();
            e.printStackTrace();
            if (requestMode == 1) {
                sendDataError();
                if (callback != null) {
                    callback.updateAppFailed();
                }
            }
        }
    }

    /**
     * Reuses this checker for a new request; the handler keeps the looper of the original context,
     * and updateInfo keeps the previous reply until checkUpdate replaces it.
     */
    public void reset(Context context, int mode, UpdateCallback updateCallback) {
        this.context = context;
        this.requestMode = mode;
        this.params = new RequestParams();
        this.callback = updateCallback;
    }

    public void sendStartChecking() {
        handler.obtainMessage(3).sendToTarget();
    }

    public void sendEndChecking() {
        handler.obtainMessage(4).sendToTarget();
    }

    public void sendLatestVersion() {
        handler.obtainMessage(1).sendToTarget();
    }

    public void sendUpdateDialog() {
        // The update message travels in msg.obj and becomes the alert text.
        handler.obtainMessage(2, updateInfo.updateMessage).sendToTarget();
    }

    public void sendDataError() {
        handler.obtainMessage(0).sendToTarget();
    }

    /**
     * Stores the URL and time as UpdateDownloader.showDownloadDialog does, so a later check
     * recognises the file, then opens DownloadApkDialog in a new task because the context need not
     * be an Activity. On mobile data the message is the file name followed by a resource string;
     * otherwise the Wi-Fi message is used.
     */
    public void showDownloadPrompt() {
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
        bundle.putString(bundleMessageKey, "" + message);
        bundle.putString(bundlePathKey, "memory");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(bundleKey, bundle);
        intent.setClass(context, DownloadApkDialog.class);
        context.startActivity(intent);
    }

    public void cancelDownload() {
        UpdateDownloader.stop();
    }

    /**
     * Positive starts a user-approved download with updateType 0, which makes UpdateDownloader
     * show notifications; negative records the check time so the next silent check waits a full
     * day.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            updateInfo.updateType = 0;
            UpdateDownloader.start(context, updateInfo, callback);
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            AppConfig.putLong("apkUpdateDate", System.currentTimeMillis());
        }
    }

    /**
     * Request payload passed to JsonPoster; every value is captured once, when the object is
     * constructed.
     */
    private class RequestParams {
        private String serviceTag = "TDFM34SFL";
        private String appKey = "apkupdate";
        private int appId = AppConfig.getMetaDataInt("appid");
        private int appChannel = AppConfig.getMetaDataInt("appchannel");
        private int versionCode = AppConfig.getVersionCode();
        private int currentVersion = Integer.parseInt(AppConfig.getCurrentVersion());
        private long firstRequestTime = AppConfig.getLong("firstrequesttime", 0L);
        private String language = Locale.getDefault().getLanguage();

        public RequestParams() {

        }
    }

    /**
     * Callback cases are skipped when no callback was given.
     */
    private class UiHandler extends Handler {

        public UiHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 data error, 1 already latest, 2 alert dialog, 3 checking started, 4
            // checking ended.
            switch (msg.what) {
                case 0: {
                    Toast.makeText(context, context.getResources().getString(R.string.update_data_err),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1: {
                    Toast.makeText(context, context.getResources().getString(R.string.update_latestVersion),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 2: {
                    String message = (String) msg.obj;

                    if (callback != null) {
                        callback.updateAlertDialog(message, UpdateChecker.this);
                    }
                    break;
                }
                case 3: {
                    if (callback != null) {
                        callback.updateAppStartChecking();
                    }
                    break;
                }
                case 4: {
                    if (callback != null) {
                        callback.updateAppEndChecking();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}

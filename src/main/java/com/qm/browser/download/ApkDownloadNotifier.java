/*
 * Turns a finished, visible .apk download into an install attempt or an install dialog.
 * onDownloadEvent filters events and calls showInstallPrompt. When FeatureSwitch is enabled, that
 * goes to startInstallFlow, which hands the file to ApkInstaller with this object as callback.
 * Otherwise it opens DownloadApkDialog. The installer's start, success and failure outcomes are
 * posted as messages to one Handler, which shows a toast for each, and failure also falls back to
 * the dialog.
 */
package com.qm.browser.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.utils.ApkInstaller;
import com.qm.browser.utils.FeatureSwitch;
import com.qm.browser.utils.InstallCallback;
import com.shiguang.browser.R;

public class ApkDownloadNotifier implements DownloadEventListener, InstallCallback {

    /**
     * The dialog intent carries one extra under KEY_DOWNLOAD, a Bundle holding the file name,
     * title and message under the other three keys, so whatever reads it needs these same strings.
     */
    private final String KEY_DOWNLOAD = "BUNDLE_DOWNLOAD";
    private final String KEY_TITLE = "BUNDLE_DOWNLOAD_TITLE";
    private final String KEY_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String KEY_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";

    /**
     * Each message carries the file name in obj, and the code only picks which resource suffix the
     * toast gets.
     */
    private final int MSG_FAIL = 0x00;
    private final int MSG_SUCCESS = 0x01;
    private final int MSG_START = 0x02;
    private Handler handler;
    private Context context;

    public ApkDownloadNotifier(Context ctx) {
        context = ctx;
        initHandler();
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // the notifier must be built on a thread that has one. Toasts then run there, whichever
        // thread the callbacks are posted from.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                String fileName;

                switch (msg.what) {
                    case MSG_FAIL:
                        fileName = (String) msg.obj;
                        // The toast reads as the file name with the resource text appended. A
                        // failed install also reopens the download dialog so the user can still
                        // act on the file.
                        fileName += context.getResources().getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Fail);
                        Toast.makeText(context, fileName, Toast.LENGTH_SHORT).show();
                        showDownloadDialog((String) msg.obj);
                        break;
                    case MSG_SUCCESS:
                        fileName = (String) msg.obj;
                        fileName += context.getResources().getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Success);
                        Toast.makeText(context, fileName, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_START:
                        fileName = (String) msg.obj;
                        fileName += context.getResources().getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Start);
                        Toast.makeText(context, fileName, Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }

            ;
        };
    }

    /**
     * If the switch is on but root is unavailable, startInstallFlow does nothing, and no dialog is
     * shown either.
     */
    public void showInstallPrompt(String fileName) {
        if (FeatureSwitch.isEnabled()) {
            startInstallFlow(fileName);
            return;
        }

        showDownloadDialog(fileName);
    }

    private void showDownloadDialog(String fileName) {
        try {
            if (context != null) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_FILENAME, fileName);
                bundle.putString(KEY_TITLE, context.getResources().getString(R.string.download_apk_toast_title));
                String message = fileName + context.getResources().getString(R.string.download_apk_toast_message);
                bundle.putString(KEY_MESSAGE, message);
                Intent intent = new Intent();
                // The activity is started from the application context rather than an Activity,
                // which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(KEY_DOWNLOAD, bundle);
                intent.setClass(context.getApplicationContext(), DownloadApkDialog.class);
                context.getApplicationContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDownloadEvent(String event, Object obj) {
        // Only the finished event matters. Tasks with invisibility 1 are skipped, and the suffix
        // test is case-sensitive, so "app.apk" prompts but "APP.APK" does not.
        if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
            DownloadTask task = (DownloadTask) obj;
            if (task.isInvisible() == 1) return;
            String fileName = task.getFileName();
            if (fileName.endsWith(".apk")) {
                showInstallPrompt(fileName);
            }
        }
    }

    @Override
    public void onInstallSuccess(String fileName) {
        // The callbacks only post messages, leaving the toast work to the handler's thread.
        Message msg = Message.obtain();
        msg.what = MSG_SUCCESS;
        msg.obj = fileName;
        handler.sendMessage(msg);
    }

    @Override
    public void onInstallFailure(String fileName) {
        Message msg = Message.obtain();
        msg.what = MSG_FAIL;
        msg.obj = fileName;
        handler.sendMessage(msg);
    }

    public void startInstallFlow(String fileName) {
        // The start toast is queued before the installer is created, so it reaches the handler
        // ahead of any success or failure message the installer posts later.
        if (AppConfig.getBrowserGetRoot(false)) {
            Message msg = Message.obtain();
            msg.what = MSG_START;
            msg.obj = fileName;
            handler.sendMessage(msg);
            // The installer receives this object as its InstallCallback, so the outcome comes back
            // through onInstallSuccess or onInstallFailure.
            new ApkInstaller(fileName, this);
        }
    }
}

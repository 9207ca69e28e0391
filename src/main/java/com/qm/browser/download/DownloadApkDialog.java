/*
 * Shows a confirmation dialog whose texts and target file come from a bundle nested in the
 * launching intent under BUNDLE_DOWNLOAD. On OK, it asks the system to open that APK for
 * installation. onCreate copies the title, message, file name and a path marker into fields, and
 * the OK listener passes the file name to install. install uses the path marker to pick the
 * folder, then fires an ACTION_VIEW intent with the package-archive MIME type. Both buttons close
 * the activity.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qm.browser.main.BrowserApp;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import java.io.File;

/**
 * Dialog that offers to install a downloaded APK file.
 */
public class DownloadApkDialog extends Activity {
    // UI component
    private Button mOkButton;
    private Button mCancelButton;
    private TextView mTitle;
    private TextView mMessage;

    // Data
    private Intent mIntent;
    private String mTitleString;
    private String mMessageString;
    private String fileName;
    private String mPath;

    // Bundle
    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";
    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";
    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";
    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    public void install(String file) {
        File location = null;
        if (mPath != null && mPath.equals("memory")) {
            location = StorageDirs.getUpdateDir();
        } else {
            if (new File(StorageDirs.getExternalDownloadsDir(), file).exists())
                location = StorageDirs.getExternalDownloadsDir();
            if (new File(StorageDirs.getDownloadsDir(), file).exists())
                location = StorageDirs.getDownloadsDir();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the installer in its own task, apart from this dialog, which finishes
        // right after the OK click.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(
                Uri.fromFile(new File(location, file)),
                "application/vnd.android.package-archive");
        if (this != null) {
            this.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The application singleton is obtained and its context and modules are initialised, in
        // this order, before the layout is inflated.
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        BrowserApp.getInstance().initModules();
        mIntent = this.getIntent();
        // Every value comes from the nested bundle. When it is absent, every field stays null, the
        // layout keeps its own texts and OK installs nothing.
        Bundle download = mIntent.getBundleExtra(BUNDLE_DOWNLOAD);
        if (download != null) {
            mTitleString = download.getString(BUNDLE_DOWNLOAD_TITLE);
            mMessageString = download.getString(BUNDLE_DOWNLOAD_MESSAGE);
            fileName = download.getString(BUNDLE_DOWNLOAD_FILENAME);
            mPath = download.getString(BUNDLE_DOWNLOAD_PATH);
        }
        // set content view
        setContentView(R.layout.common_alert_dialog);
        // find components
        mTitle = (TextView) findViewById(R.id.common_dialog_title);
        mMessage = (TextView) findViewById(R.id.common_dialog_message);
        // A null or empty title or message leaves the layout's default text in place.
        if (mTitleString != null && !mTitleString.equals(""))
            mTitle.setText(mTitleString);
        if (mMessageString != null && !mMessageString.equals(""))
            mMessage.setText(mMessageString);
        // set listener
        mOkButton = (Button) findViewById(R.id.common_dialog_ok);
        mOkButton.setFocusable(false);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // install is called only with a non-empty file name, while finish runs in every
                // case.
                if (fileName != null && !fileName.equals("")) {
                    install(fileName);
                }
                finish();
            }
        });
        mCancelButton = (Button) findViewById(R.id.common_dialog_cancel);
        mCancelButton.setFocusable(false);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}

/*
 * Shows a one-button warning whose text depends on an integer read from the intent extras under
 * DOWNLOAD_WARNING_TYPE. onCreate looks up the views through initUI. initData then wires OK to
 * close the activity and picks the message. Finally, DownloadManager scheduling is set unpaused as
 * soon as the warning appears, not when it is dismissed.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qm.browser.main.BrowserApp;
import com.shiguang.browser.R;

public class DownloadWarningDialog extends Activity {
    private Button mWarningOkButton;
    private TextView mWarningTextView;
    private final String warningTypeString = "DOWNLOAD_WARNING_TYPE";
    /**
     * Stays 1 only when the intent carries no extras. When extras exist without the key, getInt
     * yields 0, which matches no message branch.
     */
    private int warningType = 1;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        BrowserApp.getInstance().initModules();
        mContext = this;
        setContentView(R.layout.download_warning_dialog);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                warningType = bundle.getInt(warningTypeString);
            }
        }

        // initUI must run before initData, which uses both views it looks up.
        initUI();
        initData();
        DownloadManager.getInstance().setSchedulingPaused(false);
    }

    private void initUI() {
        mWarningTextView = (TextView) findViewById(R.id.download_warning_diglog_textcontent);
        mWarningOkButton = (Button) findViewById(R.id.download_warning_diglog_ok);
    }

    private void initData() {
        mWarningOkButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Types 1 to 5 select, in order: SD card not available, SD card not writeable, SD card out
        // of space, no program to handle the file, and phone storage out of space. Any other value
        // leaves the layout's default text.
        if(warningType == 1)
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_not_available));
        else if(warningType == 2)
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_not_writeable));
        else if(warningType == 3)
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_no_space));
        else if(warningType == 4)
            mWarningTextView.setText(mContext.getText(R.string.download_warning_no_program));
        else if(warningType == 5)
            mWarningTextView.setText(mContext.getText(R.string.download_warning_phone_no_space));

    }

}

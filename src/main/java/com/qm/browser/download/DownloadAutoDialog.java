/*
 * Asks whether pending downloads should go ahead. OK unpauses DownloadManager scheduling and sets
 * the auto-dialog-showing and waiting-for-download flags on NetworkManager's download manager,
 * then starts the next task. Cancel marks that download manager paused. Either button then closes
 * the activity, and nothing changes when NetworkManager or its download manager is absent.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qm.browser.main.BrowserApp;
import com.qm.browser.network.NetworkManager;
import com.shiguang.browser.R;

public class DownloadAutoDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getOrCreate(this);
        BrowserApp.getInstance().initContext();
        BrowserApp.getInstance().initModules();
        setContentView(R.layout.autodownload_dialog);
        Button nOkButton = (Button) findViewById(R.id.autodl_diglog_ok);
        nOkButton.setFocusable(false);
        nOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkManager.getInstance() != null &&
                        NetworkManager.getInstance().getDownloadManager() != null) {
                    // Scheduling is unpaused and both flags are set before startNextTask runs, so
                    // the next task starts with them already in place.
                    DownloadManager.getInstance().setSchedulingPaused(false);
                    NetworkManager.getInstance().getDownloadManager()
                            .setAutoDialogShowing(true);
                    NetworkManager.getInstance().getDownloadManager()
                            .setWaitingForDownload(true);
                    DownloadManager.getInstance().startNextTask();
                }
                finish();
            }
        });
        Button nCancelButton = (Button) findViewById(R.id.autodl_diglog_cancel);
        nCancelButton.setFocusable(false);
        nCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkManager.getInstance() != null &&
                        NetworkManager.getInstance().getDownloadManager() != null) {
                    // Only the paused flag is set here; scheduling stays as it was and no task is
                    // started.
                    NetworkManager.getInstance().getDownloadManager().setPaused(true);
                }
                finish();
            }
        });
    }
}

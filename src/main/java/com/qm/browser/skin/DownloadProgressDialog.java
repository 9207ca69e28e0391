/*
 * Shows a skin download's progress as a bar, a percentage and a kilobyte count, updated from the
 * download thread. setProgress turns a byte count into a percent of the length given by
 * setTotalLength and posts both in a Message. The handler, bound to the thread that built the
 * dialog, writes them into the views that onCreate looks up. The cancel button dismisses the
 * dialog and then asks the owning SkinDownloadItem to cancel its download.
 */
package com.qm.browser.skin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.shiguang.browser.R;

public class DownloadProgressDialog extends ProgressDialog {
	private int totalLength = 0;
	private ProgressBar progressBar;
	private TextView percentText;
	private TextView lengthText;
	private Button cancelButton;
	private SkinDownloadItem callback;
	private final int progressWhat = 1;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread constructing the
	 * dialog; setProgress can then be called from the download thread while view updates run on
	 * this thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progressWhat:
				Bundle bundle = msg.getData();
				int value = bundle.getInt("value", 0);
				int percent = bundle.getInt("progress", 0);
				progressBar.setProgress(percent);
				// Integer division truncates: 123456 bytes of 500000 shows as "123 k/ 500 k".
				lengthText.setText((value / 1000) + " k/ "
						+ (totalLength / 1000) + " k");
				percentText.setText(percent + " %");
				break;
			}
		}
	};

	public DownloadProgressDialog(Context context, SkinDownloadItem item) {
		super(context);
		this.callback = item;
	}

	public void setTotalLength(int length) {
		totalLength = length;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		progressBar = (ProgressBar) findViewById(R.id.progress_dialog_progress);
		percentText = (TextView) findViewById(R.id.progress_dialog_percent);
		lengthText = (TextView) findViewById(R.id.progress_dialog_length);
		cancelButton = (Button) findViewById(R.id.progress_dialog_cancle);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				callback.cancelDownload();
			}
		});
	}

	@Override
	public void setProgress(int value) {
		// With no known length (zero) the update is dropped, which also avoids dividing by zero.
		if (totalLength != 0) {
			// Multiplying before dividing keeps a whole-number percent, e.g. 25000 of 100000 gives
			// 2500000 / 100000 = 25.
			int percent = value * 100 / totalLength;
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("progress", percent);
			bundle.putInt("value", value);
			msg.setData(bundle);
			msg.what = progressWhat;
			handler.sendMessage(msg);
		}
	}
}

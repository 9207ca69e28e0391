package com.qm.browser.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.qm.browser.config.AppConfig;
import com.shiguang.browser.R;

/**
 * Exit confirmation. Its check box is the "clear history on exit" setting; OK stores it and tells
 * the listener.
 */
public class ExitAlertDialog implements DialogInterface.OnClickListener {

	public interface ExitAlertDialogListener {
		void onExitBrowserAlertDialogOKButtonClicked();
	}

	private AlertDialog dialog;
	private CheckBox clearHistoryBox;
	private ExitAlertDialogListener listener;

	public ExitAlertDialog(Context context) {
		clearHistoryBox = new CheckBox(context);
		clearHistoryBox.setText(R.string.PreferencesActivity_BrowserClearHisExitPreference);
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.exitDialogTitle)
				.setView(clearHistoryBox)
				.setPositiveButton(R.string.Commons_Ok, this)
				.setNegativeButton(R.string.Commons_Cancel, this)
				.create();
	}

	public void setListener(ExitAlertDialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		// The box is reset from the stored setting on each show, so a change left by Cancel does
		// not carry over.
		clearHistoryBox.setChecked(AppConfig.isExitClearHistory(false));
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel stores nothing.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Stored before the listener runs, so the exit code reads the new value.
			AppConfig.setExitClearHistory(clearHistoryBox.isChecked());
			// setListener must have been called before the dialog is confirmed.
			listener.onExitBrowserAlertDialogOKButtonClicked();
		}
	}

}

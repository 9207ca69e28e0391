/*
 * Asks the user whether to resend form data and answers the WebView through one of two Messages.
 * The positive button sends the confirm message; the negative button, or dismissing the dialog
 * without a button, sends the cancel message. The constructor builds the dialog once, and show()
 * must be called to display it. A null message is skipped, so that outcome is then reported to no
 * one.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.shiguang.browser.R;

public class FormResubmitDialog implements
DialogInterface.OnCancelListener,
DialogInterface.OnClickListener {

	private AlertDialog.Builder dialogBuilder;
	private Message cancelMessage;
	private Message confirmMessage;

	public FormResubmitDialog(Context context, Message cancelMessage, Message okMessage) {
		this.cancelMessage = cancelMessage;
		this.confirmMessage = okMessage;
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.browserFrameFormResubmitLabel);
		dialogBuilder.setMessage(R.string.browserFrameFormResubmitMessage);
		dialogBuilder.setPositiveButton(R.string.Commons_Ok, this);
		dialogBuilder.setNegativeButton(R.string.Commons_Cancel, this);
		dialogBuilder.setOnCancelListener(this);
	}

	public void show() {
		dialogBuilder.show();
	}

	/**
	 * Cancelling counts the same as the negative button, so the WebView still gets an answer when
	 * no button is pressed.
	 */
	public void onCancel(DialogInterface dialog) {
		if (cancelMessage != null) {
			cancelMessage.sendToTarget();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (confirmMessage != null) {
				confirmMessage.sendToTarget();
			}
		}
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			if (cancelMessage != null) {
				cancelMessage.sendToTarget();
			}
		}
	}

}

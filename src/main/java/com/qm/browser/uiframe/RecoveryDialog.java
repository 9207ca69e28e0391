/*
 * Shows a recovery prompt as an AlertDialog that ignores touches outside it, placed low on the
 * screen with no background dimming. The dialog has a custom layout with a recovery button and a
 * close image. Tapping either one cancels the dialog and then calls the matching RecoveryCallback
 * method, so setCallback must be called before the user can tap.
 */
package com.qm.browser.uiframe;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;

public class RecoveryDialog {
	private Context context;
	private AlertDialog dialog;
	private RecoveryCallback callback;

	public RecoveryDialog(Context context) {
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 显示对话框主界面
	 */
	public void show() {
		// The dialog is shown before its window is set up because the content view set after
		// show() is the one that stays in place.
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// A dim amount of 0 leaves the screen behind the dialog at full brightness.
		lp.dimAmount = 0.0f;

		/**
		 * Sets the top-bottom position of the window on screen
		 */
		lp.y = DisplayUtils.getScreenHeight(context) / 2 - DisplayUtils.dipToPx(context, 102.0f);
		// For a 1920-pixel-tall screen, y is 960 pixels minus 102 dp in pixels.
		window.setAttributes(lp);
		window.setContentView(R.layout.recovery_state_dialog);
		((Button) window.findViewById(R.id.dialog_recovery_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				callback.onRecoveryClicked();
			}
		});
		((ImageView) window.findViewById(R.id.dialog_cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				callback.onCancelClicked();
			}
		});
	}

	public void setCallback(RecoveryCallback callback) {
		this.callback = callback;
	}

	public interface RecoveryCallback {
		void onRecoveryClicked();

		void onCancelClicked();
	}
}

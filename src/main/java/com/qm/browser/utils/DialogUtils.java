package com.qm.browser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * 进程内共用的 Context 和常用对话框
 */
public class DialogUtils {
	/** 应用的 ApplicationContext, BrowserApp 启动时设置 */
	public static Context appContext = null;
	/** 当前在前台的 Activity, 作为对话框的父窗口 */
	public static Activity currentActivity = null;

	private static final int MAX_TITLE_LENGTH = 20;

	/**
	 * 确定/取消对话框, 按钮回调 View.OnClickListener (参数为被点的按钮)
	 */
	public static Dialog showCommonAlert(Context context, String title, String message,
			View.OnClickListener onOk, View.OnClickListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		return showWithButtons(builder, onOk, onCancel);
	}

	/**
	 * 删除确认对话框, 带一个“同时删除文件”的复选框, 复选框的文字是 message
	 */
	public static Dialog showDeleteConfirm(Context context, String title, String message,
			View.OnClickListener onOk, View.OnClickListener onCancel,
			CompoundButton.OnCheckedChangeListener onChecked, boolean checked) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(message);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(onChecked);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(checkBox);
		return showWithButtons(builder, onOk, onCancel);
	}

	private static Dialog showWithButtons(AlertDialog.Builder builder, final View.OnClickListener onOk,
			final View.OnClickListener onCancel) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				View.OnClickListener target = (which == DialogInterface.BUTTON_POSITIVE) ? onOk : onCancel;
				if (target != null) {
					target.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		};
		return builder.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).show();
	}

	public static Dialog showIconDialog(Context context, int iconId, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		return new AlertDialog.Builder(context).setIcon(iconId).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onCancel).show();
	}

	public static Dialog showConfirmDialog(Context context, String title, String message,
			String okText, String cancelText,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, onOk).setNegativeButton(cancelText, onCancel).show();
	}

	/**
	 * 用系统分享发送标题和网址
	 */
	public static void shareText(Context context, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		context.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * 过长的标题截短并加省略号
	 */
	public static String shortenTitle(String title) {
		if (title == null || title.length() <= MAX_TITLE_LENGTH) {
			return title;
		}
		return title.substring(0, MAX_TITLE_LENGTH) + "...";
	}
}

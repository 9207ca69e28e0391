package com.qm.browser.utils;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 未捕获的异常写入 files/error.log, 然后交给原来的处理者
 */
public class LogUtils {
	private static boolean installed = false;

	public static synchronized void writeErrorLog(Activity activity) {
		if (installed) {
			return;
		}
		installed = true;
		final File logFile = new File(activity.getApplicationContext().getFilesDir(), "error.log");
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					PrintWriter writer = new PrintWriter(new FileWriter(logFile, true));
					writer.println(new Date() + " " + thread.getName());
					ex.printStackTrace(writer);
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}

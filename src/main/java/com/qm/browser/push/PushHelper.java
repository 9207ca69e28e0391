/*
 * Static helpers shared by the push code: settings and timestamps kept in preferences, a capped
 * notification counter, alarm set and cancel, showing a notification, saving a record and a
 * network check. PushService writes the settings from server responses and reads them to gate and
 * schedule polling. PushHandler calls showNotification and then saveMessage for each new message.
 * notifyCount lives only in memory and is shared by showNotification and PushService's
 * delete-intent path.
 */
package com.qm.browser.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.qm.browser.config.AppConfig;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

import java.util.Calendar;
import java.util.Random;

public class PushHelper {
	
	/**
	 * Counts notifications shown in stacked mode, from 0 up to 3: incrementNotifyCount stops at 3,
	 * and showNotification clears all and resets once the count reads 3.
	 */
	private static volatile int notifyCount = 0;
	/**
	 * Put as the cancelIntentId extra, and PushService treats a start carrying any value other
	 * than -1 as a dismissed notification.
	 */
	public static int cancelId = 1;
	
	public static boolean isNotifyLimitReached() {
		if (notifyCount > 2) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void incrementNotifyCount() {
		if (notifyCount <= 2) {
			notifyCount++;
		}
	}
	
	public static void decrementNotifyCount() {
		if (notifyCount > 0) {
			notifyCount--;
		}
	}
	
	public static void resetNotifyCount() {
		notifyCount = 0;
	}
	
	public static int getNotificationType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("notification_type", 0);
	}
	
	public static void setNotificationType(Context context, int notificationType) {
		if (context != null && notificationType >= 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notification_type", notificationType).commit();
		}
	}
	
	/**
	 * The mapping is inverted: autoPush 1 stores auto_post false, and any other value stores true.
	 */
	public static void setAutoPost(Context context, int autoPost) {
		boolean autoPostBoolean = false;
		if (autoPost == 1) {
			autoPostBoolean = false;
		} else {
			autoPostBoolean = true;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_post", autoPostBoolean).commit();
	}
	
	/**
	 * Returns true at once when auto_post is true; otherwise it returns true only when at least
	 * push_enable_interval ms have passed since last_push_time. Example with the 24 h default: a
	 * last push 10 h ago gives false, and one 25 h ago gives true. An exception returns the value
	 * reached so far.
	 */
	public static boolean shouldPush(Context context) {
		boolean should = false;
		long pushEnableInterval = getPushEnableInterval(context);
		
		try {
			String deviceId = AppConfig.getDeviceId();
			if (deviceId == null) {
				AppConfig.reload();
			}
			boolean autoPost = AppConfig.isEnabled(32);
			should = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_post", autoPost);
			if (!should) {
				long now = System.currentTimeMillis(); 
				long lastPushTime = getLastPushTime(context);
				
				// When no time is stored yet, now is saved, but the check below still uses 0, so
				// the first call returns true.
				if (lastPushTime == 0) {
					setLastPushTime(context, now);
				}
				
				if (Math.abs(lastPushTime - now) >= pushEnableInterval) {
					should = true;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return should;
	}
	
	public static void setLastPushTime(Context context, long lastPostTime) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_push_time", lastPostTime).commit();
	}
	
	public static Long getLastPushTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_push_time", 0);
	}
	
	public static Long getFirstPushTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("first_push_time", 0);
	}
	
	public static void setFirstPushTime(Context context, long firstPostTime) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("first_push_time", firstPostTime).commit();
	}
	
	public static long getAlarmInterval(Context context) {
		// The default is 3600000 ms, one hour between polls.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("alarm_interval", 3600000L);
	}
	
	public static void setAlarmInterval(Context context, long interval) {
		if (context != null && interval > 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("alarm_interval", interval).commit();
		}
	}
	
	public static void setPushEnableInterval(Context context, long interval) {
		if (context != null && interval > 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("push_enable_interval", interval).commit();
		}
	}
	
	public static long getPushEnableInterval(Context context) {
		// The default is 86400000 ms, 24 hours.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("push_enable_interval", 86400000L);
	}
	
	
	/**
	 * Cancels any alarm for the same PendingIntent, then sets a single RTC_WAKEUP alarm offset ms
	 * from now, which wakes the device. offset is an int, so the longest delay is about 24.8 days.
	 */
	public static void setAlarm(Context c, PendingIntent p, int offset) {
		AlarmManager m = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		m.cancel(p);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MILLISECOND, offset);

		long targetMillis = cal.getTimeInMillis();
		m.set(AlarmManager.RTC_WAKEUP, targetMillis, p);
	}
	
	public static void cancelAlarm(Context c, PendingIntent p) {
		AlarmManager m = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		m.cancel(p);
	}
	
	public static void showNotification(Context context, PushMessage message) {	
		if (context == null || message == null) {
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}
		
		int notificationType = PushHelper.getNotificationType(context);
		// type 1 keeps earlier notifications until the limit is reached
		boolean stacked = (notificationType == 1);
		Notification notification = null;
		
		Random rand = new Random();
		// A random request code gives each notification its own PendingIntents instead of updating
		// those of an earlier notification with a matching intent.
		int requestCode = rand.nextInt();
		Intent i = new Intent(context, PushService.class);
		i.putExtra("cancelIntentId", cancelId);
		// Dismissing the notification starts PushService with the cancelIntentId extra, which is
		// how stacked mode lowers the count.
		PendingIntent deleteIntent = PendingIntent.getService(
				context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Concatenation turns a null title or content into the text "null" instead of failing.
		String title = "" + message.getTitle();
		String content = "" + message.getContent();
		Intent intent = new Intent("skymobi.intent.action.PUSH");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse(message.getUrl()));
		intent.putExtra("pushType", message.getType());
		intent.putExtra("cancelIntentId", cancelId);
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode,
				intent, 0);
		
		// Jelly Bean and later get an expanding big-text notification; older versions put sound,
		// auto-cancel and both intents on a plain Notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle(title);
			builder.setContentIntent(contentIntent);
			builder.setContentText(content);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_launcher));
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND);
			builder.setWhen(System.currentTimeMillis());


			builder.setDeleteIntent(deleteIntent);
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);		
			bigTextStyle.bigText(content);
			notification = bigTextStyle.build();
		} else {
			notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.contentIntent = contentIntent;
			notification.deleteIntent = deleteIntent;
		}
		
		// The notification id is the message id parsed as an int. An empty or non-numeric id such
		// as "abc" gives 0, so such messages replace one another.
		int id = 0;
		try {
			String idString = message.getId();
			if (idString != null && !idString.equals("")) {
				id = Integer.parseInt(idString);
			}	
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Non-stacked mode clears everything so only the newest shows. Stacked example: three
		// notifications raise the count to 3, and the fourth clears them all, resets, is shown,
		// and leaves the count at 1.
		if (!stacked) {
			notificationManager.cancelAll();
			PushHelper.resetNotifyCount();
		} else if (PushHelper.isNotifyLimitReached()) {
			resetNotifyCount();
			notificationManager.cancelAll();
		}
		
		notificationManager.notify(id, notification);
		
		PushHelper.incrementNotifyCount();
		
		Statistics.getInstance(context);
		Statistics.getInstance().recordEvent(14, 1, message.getUrl(), 1);
	}
		
	/**
	 * Each save also prunes records 172800000 ms (48 h) old or more, so duplicate checks cover
	 * only about the last two days.
	 */
	public static void saveMessage(Context context, PushMessage message) {
		PushRecordStore store = PushRecordStore.getInstance(context);
		store.saveRecord(message.getId(), message.getType(),
				message.getTitle(), message.getContent(),
				message.getUrl());
		store.deleteOlderThan(172800000L);
	}
	
	/**
	 * True only when there is an active network that reports itself available; any exception gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean availability = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) 
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			availability = (connMgr.getActiveNetworkInfo() != null) 
					&& (connMgr.getActiveNetworkInfo().isAvailable());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return availability;
				
	}

}

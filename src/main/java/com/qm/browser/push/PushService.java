/*
 * Polls a push server and shows the returned messages, on the single worker thread of an
 * IntentService, one start at a time. A start with a cancelIntentId extra comes from a dismissed
 * notification and only adjusts the stacked count. Any other start passes the last-notification
 * gate and waits 2 s. If online and PushHelper.shouldPush agrees, it runs PushTask: post a
 * request, store the server's settings in preferences, and hand each message to PushHandler 10 s
 * apart. While online the alarm is then set again for alarm_interval; offline it is cancelled, so
 * polling stops until something starts the service again.
 */
package com.qm.browser.push;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.JsonPoster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService {
	
	/**
	 * Runs on the service's worker thread from onHandleIntent, so the service stays until the
	 * request and its notifications are done.
	 */
	private class PushTask implements Runnable {
		
		private volatile boolean cancelled = false;

		@Override
		public void run() {
			String jsonString = null;			
			// The request carries the fixed tag that the response must echo, plus the device id,
			// first push time and session id.
			PushRequest request = new PushRequest("SDFQ34RKL", AppConfig.getDeviceId());
			String url = AppConfig.getMetaDataString("push_server");
			JsonPoster poster = JsonPoster.create(url);
			try {				
				// context is the service itself, set in onCreate before any intent is handled.
				if ((jsonString = poster.postJson(request, String.class, context)) != null) {	
					if (!cancelled && jsonString != null && !jsonString.equals("")) {
						JSONObject json = new JSONObject(jsonString);
						String tagString = json.getString("tag");
						// A response whose tag differs is ignored entirely.
						if ("SDFQ34RKL".equals(tagString)) {
							String codeString = json.getString("code");
							// "500" changes nothing and "491" invalidates the cached session; any
							// other code is read as a response carrying settings and data.
							if ("500".equals(codeString)) {
								// nothing is done for code 500
							} else if ("491".equals(codeString)) {
								SessionCache.getInstance().invalidate();
							}
							else {
								// Each getInt or getLong throws JSONException when its key is
								// missing, which ends the run there: settings read earlier stay
								// saved, and later ones and the messages are skipped. autoPush
								// goes to setAutoPost, where 1 means auto_post false.
								int autoPush = json.getInt("autoPush");
								PushHelper.setAutoPost(context, autoPush);
								long firstPushTime = json.getLong("loginTime");
								// Only positive values (non-negative for displayType) replace the
								// stored settings.
								if (firstPushTime > 0) {
									PushHelper.setFirstPushTime(context, firstPushTime);
								}
								long alarmInterval = json.getLong("pushInterval");
								if (alarmInterval > 0) {
									PushHelper.setAlarmInterval(context, alarmInterval);
								}
								long pushEnableInterval = json.getLong("disablePushInterval");
								if (pushEnableInterval > 0) {
									PushHelper.setPushEnableInterval(context, pushEnableInterval);
								}
								int notifyType = json.getInt("displayType");
								if (notifyType >= 0) {
									PushHelper.setNotificationType(context, notifyType);
								}
								// data is read as a string and then parsed as a JSON array of
								// messages.
								jsonString = json.getString("data");
								if (jsonString != null && !jsonString.equals("")) {
									ArrayList<PushMessage> pushList = parsePushList(jsonString);
									if (pushList != null) {
										showPushes(pushList);
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {				
				e.printStackTrace();
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	}
	
	private class PushRequest {
		private String tag;
		private String deviceId;
		/**
		 * firstPushTime is the loginTime saved from an earlier response, or 0 before any.
		 */
		private long firstPushTime;
		private String source = "browserPushNews";
		private String sessionId;
		
		public PushRequest(String tag, String deviceId) {
			this.tag = tag;
			this.deviceId = deviceId;
			firstPushTime = PushHelper.getFirstPushTime(context);
			SessionCache.getInstance(context);
			this.sessionId = SessionCache.getInstance().getSessionId();
		}
	}
		
	/**
	 * Set to the service in onCreate; PushTask and PushRequest use it as their context.
	 */
	private Context context;
	private PushTask pushTask;
	/**
	 * Created on the main thread in onCreate, and showPushes posts to it from the worker thread.
	 */
	private Handler handler;
	
	public PushService(){
		super("maopao_news_push");
	}
	
	/**
	 * Returns null for empty input or text that is not a JSON array, an empty list for an empty
	 * array, and otherwise one PushMessage per element. A missing key in the third element returns
	 * the first two. A pushtime that is not a number throws NumberFormatException, which escapes
	 * this method and, caught in PushTask, drops the whole batch.
	 */
	private ArrayList<PushMessage> parsePushList(String messageListString) {
		ArrayList<PushMessage> messageList = null;
		try {
			if (messageListString != null && !messageListString.equals("")) {
				JSONArray raw = new JSONArray(messageListString);	
				messageList = new ArrayList<PushMessage>();
				
				if (raw != null && raw.length() > 0) {
					for (int i = 0; i < raw.length(); ++i) {
						JSONObject rawjson = raw.getJSONObject(i);
						
						if (rawjson != null) {
							PushMessage m = new PushMessage();
							
							m.setContent(rawjson.getString("content"));
							m.setTitle(rawjson.getString("title"));
							m.setId(rawjson.getString("id"));
							m.setType(rawjson.getString("pushtype"));
							m.setUrl(rawjson.getString("url"));
							m.setTime(Long.parseLong(rawjson.getString("pushtime")));
							
							messageList.add(m);
						}
					}
				}
			}
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		
		return messageList;
	}
	
	private void rescheduleAlarm() {
		long alarmInterval = PushHelper.getAlarmInterval(context);
		if (PushHelper.isNetworkAvailable(context)) {
			// The long interval is narrowed to int for the offset, and the alarm is set only while
			// online.
			this.scheduleAlarm(getApplicationContext(), (int) alarmInterval);
		}
	}
	
	/**
	 * An offset of 0 cancels any pending alarm and starts the service now.
	 */
	public static void startAlarm(Context context) {
        scheduleAlarm(context, 0);
	}
	
	public static void scheduleAlarm(Context c, int offset) {
		Intent i = new Intent(c, PushService.class);
        // Request code 0 and the same explicit intent make this the PendingIntent that cancelAlarm
        // looks up; FLAG_ONE_SHOT lets it fire once.
        PendingIntent p = PendingIntent.getService(c, 0, i, PendingIntent.FLAG_ONE_SHOT);
        if (offset <= 0) {
        	PushHelper.cancelAlarm(c, p);
        	c.startService(i);
        } else {
        	PushHelper.setAlarm(c, p, offset);
        }
	}
	
	private void saveNotificationTime(Context context, Long timeInMillis) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_notification_time", timeInMillis).commit();
	}
	
	private void showPushes(ArrayList<PushMessage> messageList) {
		if (messageList != null) {
			for (int i = 0; i < messageList.size(); ++i) {
				// The time is saved per message, which feeds the 6 s gate in shouldPush.
				Message m = handler.obtainMessage(PushHandler.HANDLER_MESSAGE_WHAT_PUSH);
				m.obj = messageList.get(i);
				handler.sendMessage(m);
				saveNotificationTime(this, System.currentTimeMillis());
				
				try {
					// Spaces notifications 10 s apart on the service's worker thread.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void cancelAlarm(Context c) {
		PushHelper.cancelAlarm(c, PendingIntent.getService(c, 0, new Intent(c, PushService.class), PendingIntent.FLAG_NO_CREATE));
	}
	
	private long getLastNotificationTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_notification_time", 0);
	}
	
	private boolean shouldPush(Context context) {		
		// Example: a notification saved at time t blocks starts until t + 6 s, and with no saved
		// time (0) every start passes.
		return getLastNotificationTime(context) <= System.currentTimeMillis() - 6000;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		handler = new PushHandler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// -1 is the default when the extra is absent, so only starts from the delete intent take
		// this branch.
		if (intent.getIntExtra("cancelIntentId", -1) != -1) {
			// Only stacked mode counts notifications, so only it decrements.
			if (PushHelper.getNotificationType(context) == 1) {
				PushHelper.decrementNotifyCount();
			}
		} else {
			// The task object is kept for the life of the service instance and reused across
			// starts.
			if (pushTask == null) {
				pushTask = new PushTask();
			}
			if (shouldPush(this)) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (PushHelper.isNetworkAvailable(context)) {
					if (PushHelper.shouldPush(context)) {
						pushTask.run();
						// The last push time is recorded once the task has run, whatever the
						// request's outcome.
						PushHelper.setLastPushTime(context, System.currentTimeMillis());
					}
					// Rescheduled whenever online, even when shouldPush said no, so polling
					// continues at alarm_interval.
					rescheduleAlarm();
				} else {
					PushService.cancelAlarm(context);
				}
			}
		}
	}

	
}

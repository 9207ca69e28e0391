/*
 * Receives push messages posted from PushService's worker thread and handles them on the main
 * thread, where the service's onCreate built it. Each message with a non-empty id not yet in
 * PushRecordStore is shown and then saved, so a repeated id gives one notification.
 */
package com.qm.browser.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class PushHandler extends Handler {
	
	public static final int HANDLER_MESSAGE_WHAT_PUSH = 1;
	
	private Context appContext;
	
	public PushHandler(PushService service){
		if (service != null) {
			appContext = service.getApplicationContext();
		}
	}
	
	public boolean isRecorded(Context context, String sourceId) {
		// Null or empty ids report false without a database lookup.
		if (sourceId != null && !sourceId.equals("")) {
			return PushRecordStore.getInstance(appContext).hasRecord(sourceId);
		}
		return false;
	}
	
	@Override
	public void handleMessage(Message msg) {		
		super.handleMessage(msg);
		
		switch (msg.what) {
		case HANDLER_MESSAGE_WHAT_PUSH:
			PushMessage message = (PushMessage) msg.obj;			
			if (message != null && message.getId() != null && !message.getId().equals("")) {
				if (!isRecorded(appContext, message.getId())) {
					PushHelper.showNotification(appContext, message);
					PushHelper.saveMessage(appContext, message);
				}
			}
			break;
		}
	}
}

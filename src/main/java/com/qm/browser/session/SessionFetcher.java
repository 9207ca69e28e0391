/*
 * Asks the session server for a new session id and passes a valid one to a SessionStore. fetch
 * posts the SessionRequest built at construction and hands the raw reply to handleResponse, which
 * saves only when every check passes and otherwise changes nothing.
 */
package com.qm.browser.session;

import android.content.Context;

import com.qm.browser.config.AppConfig;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.JsonPoster;

import org.json.JSONObject;

/**
 * 请求会话fetcher
 */
public class SessionFetcher {   
	private Context context;
	private SessionRequest request;
	private SessionStore listener;
	
	public SessionFetcher(Context context, SessionStore listener) {
		this.context = context;
		// Must follow the context assignment above, because the inner SessionRequest constructor
		// reads the outer context field.
		this.request = new SessionRequest();
		this.listener = listener;
	}
	
	public void fetch() {	
		JsonPoster poster = JsonPoster.create( 
					AppConfig.getMetaDataString("sessionid_server"));
		try {
			handleResponse(poster.postJson(request, String.class, context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void handleResponse(String result) {
		try {
			if (result == null || result.equals("")) {
				return;
			}
			
			JSONObject json = new JSONObject(result);
			Object tag = json.get("tag");
			if ("SDFQ34RKL".equals(tag)) {
				Object code = json.get("code");
				// code must be the JSON string "200" and expire a JSON integer. Any other type, a
				// missing key, an empty id or a non-positive expire skips saving, and exceptions
				// are caught below.
				if ("200".equals(code)) {
					String sid = (String) json.get("sessionid");
					int expire = (Integer) json.get("expire");
					if (sid == null || sid.equals("")|| expire <= 0) {
						return;
					}
					
					this.listener.save(sid, expire);
				}
			}			
		} catch (Exception e) { 
			e.printStackTrace();
		}

	}

    /**
	 * 请求会话
	 */
    private class SessionRequest {
    	private String tag = "SDFQ34RKL";
    	private String action= "sessionget";
    	private String deviceInfo;
    	private int version;

		public SessionRequest() {
			// Fills in the shared app context only if it is still null, so later no-argument
			// SessionCache.getInstance calls have one.
			if (DialogUtils.appContext == null) {
				DialogUtils.appContext = context;
			}
			
            DeviceInfo.getInstance(context);
    		this.deviceInfo = DeviceInfo.peekInstance().toString();
    		this.version = 1;    		
    	}
    }  
}

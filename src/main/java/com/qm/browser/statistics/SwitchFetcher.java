/*
 * Fetches the event switches and report interval from a server, saves any values that changed into
 * AppConfig, and applies them to the Statistics singleton. fetch posts the request built in the
 * constructor and passes the raw reply to handleResponse.
 */
package com.qm.browser.statistics;

import android.content.Context;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.JsonPoster;

import org.json.JSONObject;

public class SwitchFetcher { 	
	private final String tag = "SDFQ34RKL";
	private Context context;
	private SwitchRequest request;
	
	
	public SwitchFetcher(Context context) {
		this.context = context;
		// Building the request reads the session id, which may block on a synchronous session
		// fetch, so constructing this class can do network work.
		this.request = new SwitchRequest();
	}

	
	/**
	 * 新值非空且与当前值不同时保存，返回是否已保存
	 */
	private boolean applySwitch(String newValue, String propKey, String currentValue) {
		try {
			if (newValue != null && !newValue.equals("")) {
				if (!newValue.equals(currentValue)) {
					AppConfig.putString(propKey, newValue);
					return true;
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void fetch() {     	
		JsonPoster poster = JsonPoster.create( 
				AppConfig.getMetaDataString("statistics_switch_server"));
		try {
			handleResponse(poster.postJson(request, String.class, context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void handleResponse(String result) {
		try {
			JSONObject rsObject = new JSONObject(result);
			// A null reply or a missing key ends in the catch below, and a different tag returns;
			// in both cases nothing changes.
			String code = rsObject.getString("code");
			if (!tag.equals(rsObject.getString("tag"))) {
				return;
			}
			
			// "500" stops here, and "491" also clears the cached session; any other code goes on
			// to read the settings.
			if ("500".equals(code)) {
				return;
			} else if ("491".equals(code)) {
				SessionCache.getInstance().invalidate();
				return;
			}
			
			String _swcValue = rsObject.getString(AppConstants.swcKey);
			String _spaceValue = rsObject.getString(AppConstants.spaceKey);
			// Each value is saved and applied only when it is non-empty and differs from what
			// AppConfig returns. For example, if getDefaultSwitches returns "0110", receiving
			// "0111" saves it and calls setSwitches, while receiving "0110" again changes nothing.
			if (applySwitch(_swcValue, 
					AppConstants.swcKey, 
					AppConfig.getDefaultSwitches())) {
				Statistics.getInstance().setSwitches(_swcValue);
			}
			
			if (applySwitch(_spaceValue,
					AppConstants.spaceKey, 
					AppConfig.getDefaultSpace())) {
				Statistics.getInstance().setReportInterval(_spaceValue);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * 请求开关
	 */
	private class SwitchRequest {
		private String tag = "SDFQ34RKL";
		private String action= "staswitch";
		private String channelId;
		private String deviceId;
		private String sessionId;
		
		public SwitchRequest() {	
			this.channelId = AppConfig.getChannel();
			this.deviceId = AppConfig.getDeviceId();
			this.sessionId = SessionCache.getInstance().getSessionId();
		}

		
	}  
}

/*
 * Fetches the server's wallpaper list on a background thread and syncs it into SkinDatabase. run()
 * posts a DownloadRequest through JsonPoster and checks the reply's tag and code. For each listed
 * skin it then re-stamps an existing row or inserts a new one, and prunes undownloaded rows that
 * this pass did not re-stamp. When rows were added or removed it has SkinManager reload its items,
 * then tells the listener to refresh the grid. cancel() may come from another thread and is
 * checked between these steps.
 */
package com.qm.browser.skin;

import android.content.Context;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.JsonPoster;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinListDownloader implements  Runnable{

	/**
	 * Volatile so that cancel() called on another thread is seen by the loop in run().
	 */
	private volatile boolean cancelled = false;
	private Context context;
	private String serverTag = "SkinListDownloadServer";
	private String language = Locale.getDefault().getLanguage();
	private boolean hasNewSkins = false,hadExpired = false;
	private SkinDatabase database;
	
	private SkinRefreshListener listener = null;
	
	public SkinListDownloader(Context context,SkinDatabase database,SkinRefreshListener listener){
		this.context = context;
		this.database = database;
		this.listener = listener;
	}

	/**
	 * Request body handed to JsonPoster. language comes from the outer instance's default locale
	 * and session from SessionCache, both read at construction.
	 */
	private class DownloadRequest{
		private String key;
		private String module;
		private String deviceId;
		private String channel;
		private String language;
		private String session;
		
		public DownloadRequest(String key, String deviceId,
				String channel) {
			this.module = "browserWallpaper";
			this.key = key;
			this.deviceId = deviceId;
			this.channel = channel;
			this.language = SkinListDownloader.this.language;
			this.session = SessionCache.getInstance().getSessionId();
		}
	}
	
	/**
	 * Copies a JSON object's top-level keys into a HashMap, keeping values as org.json types.
	 * Returns null if the text does not parse.
	 */
	public static Map<String, Object> parseJsonMap(String json) {
		Map<String, Object> map = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			@SuppressWarnings("rawtypes")
			Iterator iterKeys = jsonObject.keys();
			map = new HashMap<String, Object>();
			while (iterKeys.hasNext()) {
				String key = (String) iterKeys.next();
				Object value = jsonObject.get(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
				e.printStackTrace();
				map = null;
		}

		return map;
	}

	public void cancel()
	{
		cancelled = true;
	}


	@Override
	public void run() {
		
		// The same key is checked against the reply's tag field below; a reply with any other tag
		// is ignored.
		DownloadRequest request = new DownloadRequest("SDFQ34RKL", AppConfig.getDeviceId(), AppConfig.getChannel());
		String url = AppConfig.getMetaDataString(AppConstants.wallpaperUrlKey);
		JsonPoster poster = JsonPoster.create(url);
		try {
			String downloadInfo = poster.postJson(request, String.class,this.context);
			if(cancelled){
				return;
			}
			
			JSONObject downloadResponse = null;
			try {
				// The reply is read as a JSON array whose first element carries code, tag and
				// data. Any parse failure leaves downloadResponse null and ends the run.
				JSONArray resArray = new JSONArray(downloadInfo);
				downloadResponse = resArray.getJSONObject(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(null == downloadResponse){
				return;
			}
			String code = downloadResponse.getString("code");
			if(!"SDFQ34RKL".equals(downloadResponse.getString("tag"))||code.equals("500")){
				return;
			}
			if(code.equals("491")){
				SessionCache.getInstance().invalidate();
				return;
			}
			String data = null;
			try {
				data = downloadResponse.getString("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(null == data){
				return;
			}
			// One timestamp for the whole pass. Every listed skin gets it, so deleteExpired can
			// then remove rows left with older dates.
			long createDate = new Date().getTime();
			try{			
				JSONArray array = new JSONArray(data);
				JSONObject obj;
				Map<String,Object> json;
				
				for (int i =0;i<array.length();++i){
					if(cancelled){
						return;
					}
					obj = array.getJSONObject(i);
					json = parseJsonMap(obj.toString());
					// server ids are shifted past the three built-in skins (0-2)
					if(!database.updateCreateDate(Integer.parseInt(json.get("id").toString())+3, createDate)){
						hasNewSkins = true;
						// New skins start with null local paths, isdownload 0 and toolbar type 1;
						// SkinManager downloads their images later.
						database.insertSkin(Integer.parseInt(json.get("id").toString())+3,
								json.get("name").toString(), json.get("micoImage").toString(), json.get("image").toString(),
								null, null, 0, 1,createDate);
					}
				}
			}catch(Exception ex){
				// One malformed entry ends the run here, so pruning and the reload are skipped for
				// that pass.
				ex.printStackTrace();
				return;
			}
			if(cancelled){
				return;
			}
			// Runs only after every entry was processed, so skins the server still lists are never
			// pruned.
			hadExpired = database.deleteExpired(createDate);
			if(hasNewSkins||hadExpired){
				SkinManager.getInstance().reloadSkinItems();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The grid is refreshed even when nothing changed, unless the run was cancelled or
		// returned early.
		if(!cancelled && null != listener){
			listener.onRefreshGridView();
		}
	}

}

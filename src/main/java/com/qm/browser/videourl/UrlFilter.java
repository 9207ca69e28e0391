/*
 * Decides whether a URL belongs to a video site by checking it against a list of substring
 * patterns. Building the filter starts a background thread that first loads the patterns cached in
 * VideoUrlDb, then posts a request to a configured server and replaces both the in-memory list and
 * the database with the reply's links. isVideoUrl, loadUrls and the replacement step all
 * synchronize on the filter, so a lookup sees either the old list or the new one. One shared
 * instance is kept through getInstance until release clears it.
 */
package com.qm.browser.videourl;

import android.content.Context;
import android.database.Cursor;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.JsonPoster;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlFilter {
	private List<String> urls=null;
	private Context context=null;
	private static UrlFilter instance=null;
	private VideoUrlDb urlDb=null;
	private UpdateTask updateTask=null;
	private Thread thread=null;
	
	/**
	 * The update thread starts at once, so the constructor returns before any pattern is loaded.
	 */
	public UrlFilter(Context context)
	{
		this.context=context;
		this.urlDb=new VideoUrlDb(this.context);
		this.updateTask=new UpdateTask();
		this.thread=new Thread(updateTask);
		this.thread.start();
	}
	
	public static UrlFilter getInstance(Context context)
	{
		if(instance==null)
		{
			instance=new UrlFilter(context);
		}
		return instance;
	}
	
	public static UrlFilter getInstance()
	{
		if(instance==null)
		{
			instance=new UrlFilter(DialogUtils.appContext);
		}
		return instance;
	}
	
	public synchronized boolean isVideoUrl(String url)
	{
		// Until the background load has created the list, every URL is reported as not a video
		// URL.
		if(url!=null&&urls!=null)
		{
			for(String pattern:urls)
			{
				if(url.contains(pattern))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public void release()
	{
		// Clearing the singleton lets the next getInstance() build a new filter. A pending
		// fetchUpdates() checks urlDb, so a released filter does not rewrite the list.
		instance=null;
		this.urlDb.close();
		this.urlDb=null;
	}
	
	/**
	 * Rows are appended to whatever the list already holds; a failure is printed and leaves the
	 * list as far as it got, and the cursor is closed either way.
	 */
	public synchronized void loadUrls()
	{
		Cursor cursor=null;
		try
		{
			if(urls==null)
			{
				urls=new ArrayList<String>();
			}
			cursor=this.urlDb.queryUrls();
			if(cursor!=null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						String url=cursor.getString(cursor.getColumnIndex("videourl"));
						if(url!=null)
						{
							urls.add(url);
						}
					}while(cursor.moveToNext());
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor!=null)
			{
				cursor.close();
			}		
		}
	}
	
	private class UpdateRequest
	{
		private String appTag="YOUR_APP_TAG";
		private String type="videourl";
		private String deviceId=AppConfig.getDeviceId();
		private String deviceInfo=DeviceInfo.peekInstance().toString();		
		private String channelId=SessionCache.getInstance().getSessionId();
		public UpdateRequest()
		{
			
		}
	}
	
	public class UpdateTask implements Runnable
	{
		public UpdateTask()
		{
			
		}
		
		private void fetchUpdates() {
			UpdateRequest request = new UpdateRequest();
			JsonPoster poster = JsonPoster.create(
					AppConfig.getMetaDataString("videourl_update_server"));
			try {
				String json = poster.postJson(
						request, String.class, context);
				JSONObject response = new JSONObject(json);
				// A reply counts only when its tag matches the request tag and its code is 200; a
				// missing key throws and ends in the catch below.
				if (response != null 
						&& urlDb != null 
						&& response.getString("tag") != null 
						&& response.getString("tag").equals("YOUR_APP_TAG") 
						&& HttpURLConnection.HTTP_OK == response.getInt("code")) {
					
					JSONArray links = new JSONArray(response.getString("links"));
					// The old patterns are dropped from memory and the database before the new
					// links are written, so the reply replaces the list entirely; isVideoUrl
					// waits for the lock held meanwhile.
					synchronized (UrlFilter.this) {
						if (urls != null) {
							urls.clear();
						}
						urlDb.clearUrls();
						for (int i=0; i<links.length(); i++) {
							String url = links.getJSONObject(i).getString("url");
							urls.add(url);
							urlDb.addUrl(url);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			// Loading first creates the list that fetchUpdates adds to, and serves the cached
			// patterns while the request is pending.
			loadUrls();
			fetchUpdates();
		}
	}
}

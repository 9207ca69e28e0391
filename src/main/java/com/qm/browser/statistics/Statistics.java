/*
 * Records usage events and uploads them in batches. recordEvent drops the types the switch array
 * disables, counts type 1 in memory per source, and keeps one type 6 call in every reportInterval.
 * It hands the remaining events to a database thread, which stores each row and schedules an
 * upload. A minute later the upload thread sends the last hour of rows plus one aggregate row per
 * non-zero counter. On success it deletes the stored rows up to the query time and subtracts the
 * sent counts. Each worker thread quits once its queue is empty and is recreated on next use.
 */
package com.qm.browser.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.JsonPoster;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计：事件先写入数据库，再延迟一分钟汇总上传；
 * 来源计数上传成功后减去已上传的快照部分。
 */
public class Statistics { 
	private static Statistics instance = null;
	private HandlerThread networkThread = null;
	private UploadHandler networkHandler = null;
	private EventStore eventStore = null;
	private HandlerThread dbThread = null;
	private DbWriteHandler dbHandler= null;
	private Context context = null;
	/**
	 * Entry i enables event type i; setSwitches builds it.
	 */
	private boolean[] enabledSwitches = null;
	private int reportInterval = 1,
				sampleCounter = 1,
				eventCount = 0;
	private final long uploadDelayMillis = 60 * 1000; 
    /**
     * Four per-source counters for type 1 events, indexed by sourceType - 1; snapshot holds the
     * values taken for the current upload.
     */
    private int[] counts = new int[] {0, 0, 0, 0}, 
    			snapshot = new int[] {0, 0, 0, 0};
    					
    					
    private HashMap<String, StatisticsEvent> eventCacheA = null, 
                                       eventCacheB = null, 
                                       eventCacheC = null; 


    private Statistics(Context context) {
    	this.context = context;
		this.eventStore = new EventStore(context);
		setSwitches(AppConfig.getDefaultSwitches());
		setReportInterval(AppConfig.getDefaultSpace());
    }
    
    public static Statistics getInstance() {
    	if (instance == null) {
    		instance = new Statistics(DialogUtils.appContext);
    	}
		return instance;
    }
    
    public static Statistics getInstance(Context context) {
    	if (instance == null) {
    		instance = new Statistics(context);
    	}
		return instance;
    }
    
    private void sendEvent(StatisticsEvent event) {
    	ensureDbThread();
    	
    	// Queuing under the handler's monitor pairs with the quit check in DbWriteHandler, which
    	// holds the same monitor while it decides that its queue is empty.
    	synchronized (dbHandler) {
    		Message m = dbHandler.obtainMessage(0);
    		m.obj = event;
    		dbHandler.sendMessage(m);
		}
    }
    
    

	public static void release() {
		getInstance().stop();	
	}
	

	private void ensureDbThread() {
		boolean reallocate = false;
		
		if (dbHandler != null) {
			synchronized(dbHandler) {
				if (!dbHandler.running) {
					reallocate = true;
				}
			}
    	}
		
    	// A handler that quit its own looper has running set to false and can no longer take
    	// messages, so a new thread and handler replace it.
    	if (dbHandler  == null  ||  reallocate) {
    		dbThread = new HandlerThread("Statistics Database Thread");
    		dbThread.start();
    		dbHandler = new DbWriteHandler(dbThread.getLooper());
    	} 	   	
	}
	

	private synchronized void ensureNetworkThread() {
		boolean reallocate = false;
		
		if (networkHandler != null) {
			synchronized(networkHandler) {
				if (!networkHandler.running) {
					reallocate = true;
				}
			}
		}
		
		if (networkHandler  == null  ||  reallocate) {
			networkThread = new HandlerThread("Statistics Network Thread");
			networkThread.start();
			networkHandler = new UploadHandler(networkThread.getLooper());
    	}	
	} 
	
	
	
	private void scheduleUpload() {
		ensureNetworkThread();
		
		synchronized (networkHandler) {					
			// Only one upload is pending at a time, and later events do not push it back: events
			// at 0 s, 20 s and 50 s give one upload at 60 s.
			if (!networkHandler.hasMessages(0)) {
    			Message msg = networkHandler.obtainMessage(0);
        		networkHandler.sendMessageDelayed(msg, uploadDelayMillis);				    	
    		}			
		}	
	}
	

	private void uploadEvents() {
		long queryTime = System.currentTimeMillis();
		// queryTime is taken once so that the delete after a successful upload uses the same bound
		// as this query. That delete also removes rows older than the one-hour window.
		List<StatisticsEvent> events = eventStore.queryRecentEvents(queryTime);
		
		try { 
			if (enabledSwitches[1]) {
				int[] totals = snapshotCounts();
				for (int i = 0, len = totals.length; i < len; i++) {
					if (totals[i] != 0) {
						StatisticsEvent aggregateEvent = new StatisticsEvent(null);
						aggregateEvent.setEventType(1);
						aggregateEvent.setSourceType(i + 1);
						aggregateEvent.setSourceCount(totals[i]);
						// Each slot's row gets the time queryTime - i, so the times are distinct.
						// For example, counts {3, 0, 2, 0} add source 1 with count 3 at queryTime
						// and source 3 with count 2 at queryTime - 2.
						aggregateEvent.setEventTime(queryTime - i);
						events.add(aggregateEvent);					
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (events != null && events.size() != 0) {
			String url = AppConfig.getMetaDataString("statistics_server");
			String result = null;
			StatisticsRequest request = new StatisticsRequest();
			String sessionId = SessionCache.getInstance().getSessionId();
			// Without a usable session id, with "#" counting as none, nothing is sent, and the
			// stored rows and counters stay for a later upload.
			if (sessionId != null && !sessionId.equals("#")) {
				request.setSessionId(sessionId);
				request.setTag("SDFQ34R");
				request.setCount(events.size());
				request.setEvents(events);
			} else {
				return;
			}
						
			JsonPoster poster = JsonPoster.create(url);
			try {
				result = poster.postJson(request, String.class, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (result != null && !result.equals("")) {
				try {
					JSONObject json = new JSONObject(result);
					Object tag = json.get("tag");
					if ("SDFQ34R".equals(tag)) {
						Object code = json.get("code");
						if ("200".equals(code)) {
							// Counters are reduced only by the snapshot, so increments made during
							// the upload survive: a snapshot of 3 with the counter now at 5 leaves
							// 2.
							eventStore.deleteEventsBefore(queryTime);
							commitSnapshot();	
						} else if ("491".equals(code)) {
							// Clearing the session makes the next upload fetch a new id, and the
							// rows and counters are kept.
							SessionCache.getInstance().invalidate();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}	

    /**
     * 事件记录
     * @param eventType
     * @param sourceType
     * @param sourceData
     * @param sourceCount
     */
    public void recordEvent(int eventType, int sourceType, String sourceData, int sourceCount) {      
    	if (eventType < 0 || enabledSwitches == null || eventType >= enabledSwitches.length ) {
    		return;
    	}
    	
    	if (!enabledSwitches[eventType]) { return; }
        
        if (eventType == 1) {
        	int index = sourceType - 1; 
        	
        	// sourceType must be 1 to 4 here. No row is stored, because the upload reads this
        	// counter instead.
        	counts[index]++;        	
        	scheduleUpload();        	
        	return;
        }
        
        if (eventType == 6) {
        	// With reportInterval 3, the first two calls only advance sampleCounter to 2 and then
        	// 3. The third call resets it to 1 and stores a row with sourceCount 3, and with
        	// sourceType set to the number of countEvent calls since the last stored row.
        	if (sampleCounter < reportInterval) {
        		sampleCounter++;
        		scheduleUpload();
        		return;
        	} else {
        		sampleCounter = 1;
        		sourceCount = reportInterval;
        		sourceType = eventCount;
        		eventCount = 0;
        	}
        }
        
        sendEvent(new StatisticsEvent(eventType, sourceType, sourceData, sourceCount));
    }



	/**
	 * Any character other than '1' disables its type, and null or empty input leaves the current
	 * array. For example, "0101" enables types 1 and 3 only.
	 */
	public void setSwitches(String switches) {
		if (switches != null && !switches.equals("")) {
			int length = switches.length();
			this.enabledSwitches = new boolean[length];
			for (int i = 0; i < length; i++) {
				if (switches.charAt(i) == '1') {
					this.enabledSwitches[i] = true;
				} else {
					this.enabledSwitches[i] = false;
				}				
			}			
		}
	}


	public void setReportInterval(String space) {
		try {
			if (space != null && !space.equals("")) {
				int interval = Integer.parseInt(space);
				// Non-positive values become 1, and unparsable text keeps the previous interval.
				this.reportInterval = interval > 0? interval: 1;
			}	
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} 
	}


	public void stop() {
		if (dbHandler  != null) {
			synchronized(dbHandler) {
				if (dbHandler.running) {
		        	dbHandler.running = false;
		        	dbHandler.getLooper().quit();
				}
				dbHandler = null;
			}
    	}
		
		if (networkHandler  != null) {
			synchronized(networkHandler) {
				if (networkHandler.running) {
					networkHandler.running = false;
					networkHandler.getLooper().quit();
				}
				networkHandler = null;
			}
    	}
		
		// The instance is dropped after its store is closed, so the next getInstance builds a
		// fresh object with new threads, a new store and zeroed counters.
		eventStore.close();
		
		instance = null;
 	}

	
	
	
	

	public void countEvent() {
		eventCount++;
	}

	
	
	public int[] snapshotCounts() {
		for (int i = 0; i < counts.length; i++) {
			snapshot[i] = counts[i];
		}
		
		return snapshot;
	}


	public void commitSnapshot() {
		for (int i = 0; i < counts.length; i++) {
			counts[i] = counts[i] -snapshot[i] ;
		}
	}

	private class UploadHandler extends Handler {
		public boolean running = false;
		
		public UploadHandler(Looper looper) {
			super(looper);
			this.running = true;

		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 0:
					uploadEvents();
	        		// Checked under the same monitor that scheduleUpload uses, so the looper quits
	        		// only when no upload is queued, and ensureNetworkThread starts a new thread
	        		// on demand.
	        		synchronized(this) {
	        			if (!hasMessages(0)) {
	                		running = false;
	                		getLooper().quit();
	        			}
	        		}
	        		break;
			}
		}
	}
	

	private class DbWriteHandler extends Handler {
		public boolean running = false;


		public DbWriteHandler(Looper looper) {
			super(looper);
			this.running = true;
		}

		
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				eventStore.insertEvent((StatisticsEvent) message.obj);
				scheduleUpload();
			
				synchronized (this) {
					if (!hasMessages(0)) {
						running = false;
						getLooper().quit();
					}
				}
				
				break;
			}
		}
	}
}

/*
 * Hands out a session id while it is inside its validity window, and otherwise fetches a new one
 * synchronously under a lock. SessionFetcher reports back through save on this same object, and
 * invalidate forces the next call to fetch again.
 */
package com.qm.browser.session;

import android.content.Context;

import com.qm.browser.utils.DialogUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 会话缓存
 */
public class SessionCache implements SessionStore {
	private Context context = null;
	private static SessionCache instance = null;
	private String sessionId = null;
	private long startTime = -1, 
				endTime = -1;
	private final ReentrantLock lock = new ReentrantLock();

	
	public SessionCache(Context context) {
		this.context = context;
	}
		
	/**
	 * The first getInstance call of either form fixes the context, and later context arguments are
	 * ignored until release clears the instance.
	 */
	public static SessionCache getInstance() {
		if (instance == null) {
			instance = new SessionCache(DialogUtils.appContext);
		}
		return instance;
	}
	
	public static SessionCache getInstance(Context context) {
		if (instance == null) {
			instance = new SessionCache(context);
		}
		return instance;
	}
	
	public static void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}		
	}
	

	@Override
	public void save(String sessionId, int expire) {
		this.sessionId = sessionId;
		// Start is set one millisecond back so a read in the same millisecond still passes the
		// strict now > startTime check.
		startTime = System.currentTimeMillis() - 1;
		// expire is in seconds: expire 300 saved at 10,000 ms gives the window 9,999 to 309,999
		// ms.
		endTime = startTime + expire * 1000;
	}


	public void close() {
		
	}
	

	/**
	 * 如果有未过期的会话ID， 则返回缓存的会话ID， 否则通过远程请求获取会话ID, 如果异常， 则返回 null
	 */
	public String getSessionId() {
		// Holding the lock across the fetch makes concurrent callers wait for one fetch and then
		// reuse its id.
		lock.lock();
		
		try {
			String sid;
			long now = System.currentTimeMillis();
			if (sessionId != null && now > startTime && now < endTime) {
				sid = sessionId;
			} else {
				// Cleared first so that a failed fetch, which saves nothing, makes sid below read
				// null.
				sessionId = null;
				new SessionFetcher(context, this).fetch();
				sid = sessionId;
			}
			return sid;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		return null;
	}
	
	
	public void invalidate() {
		this.sessionId  = null;
	}
}

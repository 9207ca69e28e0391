/*
 * Receives a fetched session id and its lifetime, which SessionCache reads as seconds.
 */
package com.qm.browser.session;

/**
 * 会话回调
 */
public interface SessionStore {
	void save(String sessionId, int expire);
}

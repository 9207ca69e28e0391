/*
 * Carries the upload body: uploadEvents sets the session id, tag, event list and list size, and
 * action stays fixed; nothing shown here reads these fields back.
 */
package com.qm.browser.statistics;

import java.util.List;

public class StatisticsRequest {
	@SuppressWarnings("unused")
	private String tag;
	private String sessionId;
	@SuppressWarnings("unused")
	private String action = "satistics";
	@SuppressWarnings("unused")
	private int count;
	@SuppressWarnings("unused")
	private List<StatisticsEvent> events;


	public void setCount(int count) {
		this.count = count;
	}


	public void setTag(String tag) {
		this.tag = tag;
	}


	public void setEvents(List<StatisticsEvent> events) {
		this.events = events;
	}


	/**
	 * @param sessionId sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
}

/*
 * Plain holder for one parsed push: id, type, title, content, url and a time value, filled by
 * PushService.parsePushList.
 */
package com.qm.browser.push;

public class PushMessage {
	/**
	 * The id is the duplicate key in PushRecordStore and, when numeric, the notification id.
	 */
	private String id;
	private String type;
	private String title;
	private String content;	
	private String url;
	private long time;
	
	public String getId() {
		return id;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	
}

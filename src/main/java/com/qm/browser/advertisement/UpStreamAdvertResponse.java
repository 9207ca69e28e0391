/*
 * A serializable bean for an advert response: a list of AdvertItem entries, a code, an expire
 * value, a tag and a type, each with a plain getter and setter.
 */
package com.qm.browser.advertisement;

import java.io.Serializable;
import java.util.List;

/**
 * 广告响应实体
 */
public class UpStreamAdvertResponse implements Serializable{
	
	private List<AdvertItem> advs;
	private Integer code;
	/**
	 * A primitive long, so it reads 0 until it is set, whereas code and type stay null.
	 */
	private long expire;
	private String tag;
	private Integer type;
	
	public List<AdvertItem> getAdvs() {
		return advs;
	}
	public Integer getCode() {
		return code;
	}
	public long getExpire() {
		return expire;
	}
	public String getTag() {
		return tag;
	}
	public Integer getType() {
		return type;
	}
	public void setAdvs(List<AdvertItem> advs) {
		this.advs = advs;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public void setExpire(long expire) {
		this.expire = expire;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public void setType(Integer type) {
		this.type = type;
	}
}

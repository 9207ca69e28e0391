/*
 * Holds one advert entry filled from the Gson-parsed server response, with getters only. Its
 * imageUrl also serves as the icon address when the entry is saved as a text advert.
 */
package com.qm.browser.advertisement;

public class AdvertItem {
	private long adId;
    private String content; //广告内容 String
    private String imageUrl; //图片或图标地址 String
    private String color; //颜色 String
    private String adUrl; //广告链接 String
    
    public String getColor(){return color; }
    public String getContent(){return content;}
    public String getImageUrl(){return imageUrl;}
    public String getAdUrl()  {return adUrl;}
    public long getAdId() {return adId;}

 }

package com.qm.browser.utils;

/**
 * 全局常量: 偏好设置的键、服务器地址在 manifest meta-data 中的键和哨兵值
 */
public class AppConstants {
	/** 首页地址: 偏好设置的键, 也是 pageinfo 回复中的字段名和监听通知的键 */
	public static final String homeWebUrlKey = "homeurl";
	public static final String browserVersionKey = "browserversion";
	/** 搜索引擎: 偏好设置的键, 也是 pageinfo 回复中的字段名 */
	public static final String searchEngineKey = "searchengine";
	/** 统计开关和上报间隔: 偏好设置的键, 也是开关回复中的字段名 */
	public static final String swcKey = "swc";
	public static final String spaceKey = "space";
	public static final String limitStartTimeKey = "limitstarttime";
	public static final String limitEndTimeKey = "limitendtime";
	/** files/maopaobrw/logo/ 下的文件名 */
	public static final String logoFileName = "logo.png";
	public static final String limitLogoFileName = "limitlogo.png";
	/** 没有配置首页时的哨兵值, 不是网址 */
	public static final String noPageUrl = "nopageurl";
	/** 服务器地址在 manifest meta-data 中的键 */
	public static final String recommendUrlKey = "recommend_update_server";
	public static final String hotwordUrlKey = "hotword_update_server";
	public static final String wallpaperUrlKey = "wallpaper_update_server";
	/** 预设的电脑版 UA */
	public static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	public static final String emptyString = "";
}

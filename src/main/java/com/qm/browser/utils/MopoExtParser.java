package com.qm.browser.utils;

import android.net.Uri;

import com.qm.browser.navigation.NavigationTile;

/**
 * 解析列表页中的链接.
 * 扩展链接 mopoext://kind?text=..&slot=..&src=.. 中 kind 为 list、ad 或 hotword,
 * text 为要打开的网址或搜索词, slot 为广告位置 (top/bottom/mid), src 为热词来源;
 * 普通链接当作 list 链接, 打开它本身.
 * 返回的 NavigationTile: title = text, url = kind, iconLocalPath = slot, iconUrl = src
 */
public class MopoExtParser {
	private static final String SCHEME = "mopoext";

	public static NavigationTile parseMopoExtUrl(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		NavigationTile tile = new NavigationTile();
		Uri uri = Uri.parse(url);
		if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
			tile.setUrl(uri.getHost());
			tile.setTitle(uri.getQueryParameter("text"));
			tile.setIconLocalPath(uri.getQueryParameter("slot"));
			tile.setIconUrl(uri.getQueryParameter("src"));
		} else {
			tile.setUrl("list");
			tile.setTitle(url);
		}
		return tile;
	}
}

package com.qm.browser.skin;

import android.graphics.drawable.BitmapDrawable;

/**
 * 类名：SkinItem.java </br>
 * 功能：皮肤列表项，对应 skin 表的一行 </br>
 */

public class SkinItem {
	private int skinId;
	private String name;
	private String thumbnailUrl;
	private String wallpaperUrl;
	private String thumbnailPath;
	private String wallpaperPath;
	private boolean downloaded;
	private BitmapDrawable thumbnail;

	public SkinItem(int skinId, String name, String thumbnailUrl, String wallpaperUrl, String thumbnailPath,
			String wallpaperPath, boolean downloaded, int toolbarType, long createDate, BitmapDrawable thumbnail) {
		this.skinId = skinId;
		this.name = name;
		this.thumbnailUrl = thumbnailUrl;
		this.wallpaperUrl = wallpaperUrl;
		this.thumbnailPath = thumbnailPath;
		this.wallpaperPath = wallpaperPath;
		this.downloaded = downloaded;
		this.thumbnail = thumbnail;
	}

	public int getSkinId() {
		return skinId;
	}

	public String getName() {
		return name;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getWallpaperUrl() {
		return wallpaperUrl;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getWallpaperPath() {
		return wallpaperPath;
	}

	public void setWallpaperPath(String wallpaperPath) {
		this.wallpaperPath = wallpaperPath;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public BitmapDrawable getThumbnail() {
		return thumbnail;
	}

	public void setThumbnailDrawable(BitmapDrawable thumbnail) {
		this.thumbnail = thumbnail;
	}
}

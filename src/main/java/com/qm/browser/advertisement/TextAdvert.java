/*
 * Snapshot of one text-advert row, filled from the cursor's current row when
 * AdvertDatabase.queryTextAdverts builds it. Its icon_url holds the AdvertItem imageUrl that
 * requestAdverts stored as the icon address. Its show flag reflects the clear-then-mark updates
 * made by setTextAdvertShown.
 */
package com.qm.browser.advertisement;

import android.database.Cursor;

public class TextAdvert {

    private int blockId;
    private int rowId;
    private int adId;
    private int position;
    private String iconUrl;
    private String color;
    private String content;
    private String adUrl;
    private int show;
    private int count;

    /**
     * The cursor must include every column read here. Values are looked up by name, not by
     * position in the projection.
     */
    public TextAdvert(Cursor cursor){
        blockId = cursor.getInt(cursor.getColumnIndex("block_id"));
        rowId = cursor.getInt(cursor.getColumnIndex("row_id"));
        adId = cursor.getInt(cursor.getColumnIndex("ad_id"));
        position = cursor.getInt(cursor.getColumnIndex("position"));
        iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
        color = cursor.getString(cursor.getColumnIndex("color"));
        content = cursor.getString(cursor.getColumnIndex("content"));
        adUrl = cursor.getString(cursor.getColumnIndex("ad_url"));
        show = cursor.getInt(cursor.getColumnIndex("show"));
        count = cursor.getInt(cursor.getColumnIndex("count"));

    }
    public int getBlockId() { return blockId; }
    public int getAdId() { return adId; }
    public String getIconUrl() { return iconUrl; }
    public String getColor() { return color; }
    public String getContent() { return content; }
    public String getAdUrl() { return adUrl; }
    public int getShow() { return  show; }
}

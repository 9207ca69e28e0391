/*
 * Snapshot of one image-advert row, read from the cursor's current row at construction.
 * AdvertDatabase.queryImageAdverts builds one per row as it walks the cursor, and replyWithAdverts
 * sends the resulting list to the requesting handler.
 */
package com.qm.browser.advertisement;

import android.database.Cursor;

public class ImageAdvert {
    private int blockId;
    private int rowId;
    private int adId;
    private int position;
    private String imageUrl;
    private String content;
    private String adUrl;
    private int show;
    private int count;

    /**
     * Values are looked up by column name, so the projection's column order does not matter, but
     * it must include every column read here.
     */
    public ImageAdvert(Cursor cursor){
        blockId = cursor.getInt(cursor.getColumnIndex("block_id"));
        rowId = cursor.getInt(cursor.getColumnIndex("row_id"));
        adId = cursor.getInt(cursor.getColumnIndex("ad_id"));
        position = cursor.getInt(cursor.getColumnIndex("position"));
        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        content = cursor.getString(cursor.getColumnIndex("content"));
        adUrl = cursor.getString(cursor.getColumnIndex("ad_url"));
        show = cursor.getInt(cursor.getColumnIndex("show"));
        count = cursor.getInt(cursor.getColumnIndex("count"));

    }
    public int getBlockId() {return blockId;}
    public int getAdId() {return adId;}
    public String getImageUrl() {return imageUrl;}
    public String getContent() {return content;}
    public String getAdUrl() {return adUrl;}
    public int getShow() {return show;}
}

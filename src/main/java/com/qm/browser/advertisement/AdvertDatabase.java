/*
 * Stores image adverts, text adverts and per-position expiry times in SQLite, through one writable
 * database opened in the constructor. Inserts, queries, deletes and show-flag updates pick rows by
 * block id and position. Queries turn each row into an ImageAdvert or TextAdvert. Every method
 * runs on the calling thread, and after close the object must not be used again.
 */
package com.qm.browser.advertisement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AdvertDatabase {

    private AdvertisementDatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * These lists are the query projections, and the ImageAdvert and TextAdvert constructors read
     * columns by these names, so every name they read must stay listed.
     */
    String[] imageColumns = { "row_id", "block_id", "ad_id", "position", "content", "image_url", "ad_url", "show", "count" };
    String[] textColumns = { "row_id", "block_id", "ad_id", "position", "icon_url", "color", "content","ad_url", "show", "count" };
    /**
     * Holds one expiry row per position, kept that way by saveExpireTime.
     */
    String[] expireColumns = {"row_id", "position", "expire_time"};

    public AdvertDatabase(Context context) {
        helper = new AdvertisementDatabaseHelper(context);
        // Opened once and shared by every method until close.
        database = helper.getWritableDatabase();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long insertImageAdvert(int blockId, long adId, int position, String imageUrl, String content, String adUrl, int show, int count) {
        ContentValues cv = new ContentValues();
        cv.put("block_id", blockId);
        cv.put("ad_id", adId);
        cv.put("position", position);
        cv.put("image_url", imageUrl);
        cv.put("content", content);
        cv.put("ad_url", adUrl);
        cv.put("show", show);
        cv.put("count", count);
        return database.insert("IMAGE_TABLE_NAME", null, cv);

    }

    public long insertTextAdvert(int blockId, long adId, int position, String iconUrl, String color, String content, String adUrl, int show, int count) {
        ContentValues values = new ContentValues();
        values.put("block_id", blockId);
        values.put("ad_id", adId);
        values.put("position", position);
        values.put("icon_url", iconUrl);
        values.put("color", color);
        values.put("content", content);
        values.put("ad_url", adUrl);
        values.put("show", show);
        values.put("count", count);
        return database.insert("TEXT_TABLE_NAME", null, values);
    }

    /**
     * Rows come back newest first by row_id and are walked from the last one, so the list ends up
     * oldest first. For example, rows 5, 7 and 9 are returned as 9, 7, 5 and added as 5, 7, 9.
     * Query errors are printed and swallowed.
     */
    public List<TextAdvert> queryTextAdverts(int blockId, int position) {
        String selection = "block_id = " + blockId + " AND position = " + position;
        Cursor cursor = null;
        List<TextAdvert> textAdverts = new ArrayList<TextAdvert>();
        try {
            cursor = database.query("TEXT_TABLE_NAME", textColumns, selection, null, null, null, "row_id DESC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    for (boolean state = cursor.moveToLast(); state; state = cursor.moveToPrevious()) {
                        textAdverts.add(new TextAdvert(cursor));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // No match gives null rather than an empty list, and replyWithAdverts tests for null to
        // fall through from images to text.
        if (textAdverts.size() == 0)
            return null;
        return textAdverts;

    }

    /**
     * Same backwards walk and null-on-empty rule as queryTextAdverts, applied to the image table.
     */
    public List<ImageAdvert> queryImageAdverts(int blockId, int position) {
        String selection = "block_id = " + blockId + " AND position = " + position;
        Cursor cursor = null;
        List<ImageAdvert> imageAdverts = new ArrayList<ImageAdvert>();
        try {
            cursor = database.query("IMAGE_TABLE_NAME", imageColumns, selection, null, null, null, "row_id DESC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    for (boolean state = cursor.moveToLast(); state; state = cursor.moveToPrevious()) {
                        imageAdverts.add(new ImageAdvert(cursor));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (imageAdverts.size() == 0)
            return null;
        return imageAdverts;
    }

    /**
     * Closing the helper closes the shared database, and the nulled fields leave this object
     * unusable afterwards.
     */
    public void close() {
        helper.close();
        helper = null;
        database = null;
    }

    /**
     * Works as an upsert keyed on position: the existing row is updated, and a row is inserted
     * only when the update changed nothing.
     */
    public void saveExpireTime(long expireTime, int position) {


        ContentValues values = new ContentValues();
        values.put("expire_time", expireTime);
        values.put("position", position);
        int result = database.update("EXPIRE_TABLE_NAME", values, "position=" + position, null);
        if(result == 0) {
            database.insert("EXPIRE_TABLE_NAME", null, values);
        }
    }

    /**
     * The loop runs from the last row back to the first, so when there are several rows the first
     * row's value is the one returned. If rows exist but reading them fails, the result is -1.
     */
    public long getExpireTime(int position) {
        long expiretime = -1;
        int rowCount;
        String selection = "position = " + position;
        Cursor cursor = database.query("EXPIRE_TABLE_NAME", expireColumns, selection, null, null, null, null);
        rowCount = cursor.getCount();
        try {
            for (boolean state = cursor.moveToLast(); state; state = cursor.moveToPrevious()) {
                expiretime = cursor.getLong(cursor.getColumnIndex("expire_time"));
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // no stored expire time: fall back to one hour
        if(rowCount <=0 ){
            return 3600000L;
        }

        return expiretime;
    }

    /**
     * The order matters: show is cleared on every row of the block first, then set on the rows
     * matching both block and ad id, so only that ad stays marked.
     */
    public void setTextAdvertShown(int blockId, int adId) {
        ContentValues values = new ContentValues();
        values.put("show", 0);
        database.update("TEXT_TABLE_NAME", values, "block_id=" + blockId, null);
        values.put("show", 1);
        database.update("TEXT_TABLE_NAME", values, "block_id=? AND ad_id=?", new String[] {String.valueOf(blockId), String.valueOf(adId)});
    }

    /**
     * Returns the number of deleted rows. Every text row at the position is removed, whatever its
     * block.
     */
    public long deleteTextByPosition(int position) {
        String whereClause = "position = " + position;
        return database.delete("TEXT_TABLE_NAME", whereClause, null);

    }

    /**
     * Same clear-then-mark order as setTextAdvertShown, on the image table.
     */
    public void setImageAdvertShown(int blockId, int adId) {
        ContentValues values = new ContentValues();
        values.put("show", 0);
        database.update("IMAGE_TABLE_NAME", values, "block_id=" + blockId, null);
        values.put("show", 1);
        database.update("IMAGE_TABLE_NAME", values, "block_id=? AND ad_id=?", new String[] {String.valueOf(blockId), String.valueOf(adId)});
    }

    /**
     * Removes every image row at the position, whatever its block, and returns the count.
     */
    public long deleteImageByPosition(int position) {
        String whereClause = "position = " + position;
        return database.delete("IMAGE_TABLE_NAME", whereClause, null);
    }

}

/*
 * Stores skin records in an SQLite table named skin, reading and updating rows by the wapaid
 * column, which the rest of the package uses as the skin id. A private helper creates the table on
 * first open and seeds three built-in rows with wapaid 0, 1 and 2. open() must run before the data
 * methods, since they all go through the static database handle. When a first call throws, each of
 * them calls open() again and retries once. SkinManager opens it in its constructor, and
 * SkinListDownloader adds rows, re-stamps their createdate and prunes rows it did not re-stamp.
 */
package com.qm.browser.skin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.shiguang.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinDatabase {
	
    /**
     * Static, so every SkinDatabase instance shares the handle most recently opened by any of
     * them, and each open() replaces it.
     */
    private static SQLiteDatabase database;
    /**
     * Set only by open(); close() goes through it, so close() needs a prior open().
     */
    private SkinDatabaseHelper helper;
    private final Context context;
    /**
     * Column list passed to every query. Callers look columns up by name with getColumnIndex, so
     * the order here only has to match the table.
     */
    private static String[]columns = new String[]{"_id","wapaid","name","thnaurl","wapaurl","thnapath","wapapath","isdownload","toolbartype","createdate"};
    
    public SkinDatabase(Context ctx){
    		context = ctx;
    }
    
    /**
     * Creates the skin table and seeds the built-in skins the first time the database file is
     * created.
     */
    private static class SkinDatabaseHelper extends SQLiteOpenHelper{

		private static final String DATABASE_NAME = "skin.db";
        //自增主键   皮肤id   皮肤名称 小图链接地址 大图链接地址  小图本地地址   大图本地地址  是否下载  toolbar类型  创建时间戳
        private static final String CREATE_SKIN = "create table if not exists skin ( "
                + "_id integer primary key autoincrement, "
                + "wapaid integer not null, "
                + "name text, "
                + "thnaurl text not null, "
                + "wapaurl text not null, "
                + "thnapath text, "
                + "wapapath text, "
                + "isdownload integer not null, "
                + "toolbartype integer not null, "
                + "createdate long "
                + "); ";
        
        /**
         * onUpgrade is empty, so raising this number leaves the existing table and rows as they
         * are.
         */
        private static final int DATABASE_VERISON = 1;
        /**
         * Kept for onCreate, which reads the default skin's display name from string resources.
         */
        private Context appContext;
        
		public SkinDatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERISON);
			appContext = ctx;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate runs only when the file is first created, so the seed rows below are
			// inserted once per install.
			db.execSQL(CREATE_SKIN);
			String defaultSkinName = appContext.getResources().getString(R.string.skin_manager_default);
			// Row for wapaid 0, the plain default skin. Its path strings are the literal default,
			// which SkinManager.loadBitmap maps to a bundled drawable rather than a file.
			ContentValues initialValues = new ContentValues();
			initialValues.put("wapaid", 	0);
			initialValues.put("name",		defaultSkinName);
			initialValues.put("thnaurl", 	"default");
			initialValues.put("wapaurl", 	"default");
			initialValues.put("thnapath", 	"default");
			initialValues.put("wapapath",	"default");
			// isdownload 1 keeps the built-in rows out of deleteExpired, which removes only rows
			// with isdownload 0.
			initialValues.put("isdownload", 1);
			initialValues.put("toolbartype",0);
			initialValues.put("createdate",	0);
			
			// Each insert has its own try, so an exception from one seed row does not skip the
			// rows after it.
			try {
				db.insert("skin", null, initialValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Built-in skins 1 and 2 store resource names such as thumbnail_default1 instead of
			// file paths; SkinManager.loadBitmap resolves these names to drawables.
			initialValues = new ContentValues();
			initialValues.put("wapaid", 	1);
			initialValues.put("name",		"烟雨西湖");
			initialValues.put("thnaurl", 	"thumbnail_default1");
			initialValues.put("wapaurl", 	"wallpaper_default1");
			initialValues.put("thnapath", 	"thumbnail_default1");
			initialValues.put("wapapath",	"wallpaper_default1");
			initialValues.put("isdownload", 1);
			initialValues.put("toolbartype",1);
			initialValues.put("createdate",	0);
			
			try {
				db.insert("skin", null, initialValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			initialValues = new ContentValues();
			initialValues.put("wapaid", 	2);
			initialValues.put("name",		"春之气息");
			initialValues.put("thnaurl", 	"thumbnail_default2");
			initialValues.put("wapaurl", 	"wallpaper_default2");
			initialValues.put("thnapath", 	"thumbnail_default2");
			initialValues.put("wapapath",	"wallpaper_default2");
			initialValues.put("isdownload", 1);
			initialValues.put("toolbartype",1);
			initialValues.put("createdate",	0);
			
			try {
				db.insert("skin", null, initialValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    	
    }
    
    /**
     * Builds a new helper on every call and takes a writable handle; this creates and seeds the
     * file on first use. Returns this so it can be chained.
     */
    public SkinDatabase open(){
    		helper = new SkinDatabaseHelper(context);
    		database = helper.getWritableDatabase();
    		return this;
    }
    
    /**
     * 
     * @param skinId
     * @return wallpaper path if success,else null
     */
    public String getWallpaperPath(int skinId)
    {
    		// The skinId is concatenated into the where clause on wapaid. If the first query
    		// throws, the database is reopened and the query run once more.
    		Cursor cursor = null;
        String path = null;
        try{          
            try {
                cursor = database.query("skin",columns,"wapaid=" + skinId,null,null,null,null);
            } catch (Exception e) {
                open();
                cursor = database.query("skin",columns,"wapaid=" + skinId,null,null,null,null);
            }

            if(cursor==null){
                return path;
            }
            // When no row matches, moveToFirst fails and the getString call throws. The outer
            // catch prints this and null is returned, and finally closes the cursor on every path.
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex("wapapath"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor!=null){
                cursor.close();
            }
        }
        
        return path;
    }
    
    /**
     * Also sets isdownload to 1, which protects the skin from deleteExpired from now on. An id
     * with no row updates nothing.
     */
    public void setWallpaperPath(int skinId, String path)
    {
    		ContentValues values = new ContentValues();
        values.put("wapapath", path);
        values.put("isdownload", 1);
        try {
            database.update("skin", values, "wapaid=" + skinId, null);
        } catch (Exception e) {
            open();
            database.update("skin", values, "wapaid=" + skinId, null);
        }
    }
    
    /**
     * Unlike setWallpaperPath this leaves isdownload unchanged, so a skin that has only its
     * thumbnail can still be pruned by deleteExpired.
     */
    public void setThumbnailPath(int skinId, String path)
    {
    		ContentValues values = new ContentValues();
        values.put("thnapath", path);
        try {
            database.update("skin", values, "wapaid=" + skinId, null);
        } catch (Exception e) {
            open();
            database.update("skin", values, "wapaid=" + skinId, null);
        }
    }
    
    /**
     * 
     * @param id 皮肤id
     * @param thumbnailUrl 小图链接地址
     * @param wallpaperUrl 大图链接地址
     * @param thumbnailPath 小图
     * @param wallpaperPath 大图
     * @param isDownload 是否下载
     * @param toolbar 工具栏
     * @param createTime 创建时间戳
     * @return 成功返回ID|失败返回-1
     */
    public long insertSkin(int id,String name,String thumbnailUrl,String wallpaperUrl,String thumbnailPath,
            String wallpaperPath,int isDownload,int toolbar,long createTime)
    {
    		// The table does not make wapaid unique, so SkinListDownloader calls updateCreateDate
    		// first and inserts only when that finds no row.
    		ContentValues values = new ContentValues();
        values.put("wapaid", id);
        values.put("name", name);
        values.put("thnaurl", thumbnailUrl);
        values.put("wapaurl", wallpaperUrl);
        values.put("thnapath", thumbnailPath);
        values.put("wapapath", wallpaperPath);
        values.put("isdownload", isDownload);
        values.put("toolbartype", toolbar);
        values.put("createdate", createTime);
        // Returns the value from insert, which is the new row id, or -1 when SQLite reports a
        // failure without throwing.
        long generateId = 0;
        
        try {
            generateId = database.insert("skin", null, values);
        } catch (Exception e) {
            open();
            generateId = database.insert("skin", null, values);
        }
        
        return generateId;
    }
    /**
     * 
     * @param id 皮肤id
     * @param createTime 创建时间戳
     */
    public boolean updateCreateDate(int id,long createTime)
    {
    		// Acts as an existence check as well: it returns true only when a row with this wapaid
    		// exists, after stamping that row with createTime.
    		Cursor cursor = null;
    		boolean has = false;
    		try {
    			cursor = database.query("skin", columns, "wapaid=" + id,null,null,null,null);
    		} catch (Exception e) {
            open();
            cursor = database.query("skin", columns, "wapaid=" + id,null,null,null,null);
    		}
    		try{
    			// A cursor with no rows fails moveToFirst, so has stays false and nothing is
    			// updated.
    			if(null != cursor && cursor.moveToFirst()){
    	    		ContentValues values = new ContentValues();
    	        values.put("createdate", createTime);
    	        database.update("skin", values, "wapaid=" + id, null);
    				has = true;
    			}
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}finally{
    			if(null != cursor){
    				cursor.close();
    			}
    		}
    		
    		return has;
    }
    
    /**
     * Deletes skins never downloaded (isdownload 0) whose createdate is older than createDate, and
     * returns true when the query found at least one. The downloader passes the time it just
     * stamped on every listed skin, so the rows deleted are those the server no longer lists.
     */
    public boolean deleteExpired(long createDate)
    {
    		boolean has = false;
    		List<String> paths = new ArrayList<String>();
    		// Both values are bound as arguments; the same selection is reused by the delete
    		// below.
    		String selection = "isdownload = ?  and createdate < ? ";
    		String[] selectionArgs = new String[2];
    		selectionArgs[0] = "0";
    		selectionArgs[1] = "" + createDate;
    		Cursor cursor = null;
    		try {
    			cursor = database.query("skin", columns, selection, selectionArgs, null, null, null);
    		} catch (Exception e) {
    			open();
    			cursor = database.query("skin", columns, "createdate<" + createDate, null, null, null, null);
    		}
    		try{
        		if(null != cursor){
	        		// Reads the thumbnail path of the first matching row only.
	        		if(cursor.moveToFirst()){
	        			has = true;
		        		paths.add(cursor.getString(cursor.getColumnIndex("thnapath")));
	        		}
        		}
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}finally{
    			if(null != cursor){
    				cursor.close();
    			}
    		}
    		// The rows are deleted before their files, and this runs whether or not the query
    		// found anything.
    		try {
    			database.delete("skin",selection, selectionArgs);
    		} catch (Exception e) {
    			open();
    			database.delete("skin",selection, selectionArgs);
    		}
    		if(null != paths && paths.size() > 0){
    			// The thumbnail files are deleted on a new thread, so the caller does not wait on
    			// disk I/O.
    			new Thread(new Runnable() {
					
					@Override
					public void run() {
						for(String path : paths){
							// a skin whose thumbnail was never downloaded has no file
							if(path == null)continue;
							if(path.equals("default1")||path.equals("default2"))break;
							File file = new File(path);
							if(file.exists()){
								file.delete();
							}
						}
					}
				}).start();
    		}
    		return has;
    }
    
    /**
     * Returns an open cursor ordered by wapaid ascending, which puts the built-in skins 0 to 2
     * first. The caller owns the cursor and must close it.
     */
    public Cursor queryAll()
    {
    		Cursor cursor = null;
        try
        {
            cursor = database.query("skin",columns,null,null,null,null,"wapaid ASC ");
        }
        catch(Exception e)
        {
            open();
            cursor = database.query("skin",columns,null,null,null,null,"wapaid ASC ");
        }
        return cursor;
    }
    
    /**
     * Closes through the helper made by the latest open().
     */
    public void close()
    {
        helper.close();
    }
}

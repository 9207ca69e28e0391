/*
 * Opens or creates the SQLite database that holds one custom-navigation table, shared through one
 * lazily created helper.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 导航数据库句柄
 */
public class NavigationDbHelper extends SQLiteOpenHelper {
    /**
     * 自定义导航数据库名称
     */
    private static final String DATABASE_NAME = "custom_navigation.db";

    /**
     * 数据库版本
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * 单例
     */
    private static NavigationDbHelper instance;

    public NavigationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 单例获取句柄
     */
    public static NavigationDbHelper getInstance(Context context) {
        // The first caller's context is kept; later calls get the same helper and their context is
        // ignored.
        if (instance == null) {
            instance = new NavigationDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on an existing table. SQLite does not enforce the
        // 15-character length declared for create_time.
        db.execSQL("CREATE TABLE IF NOT EXISTS TBL_CUSTOM_NAVIGATION ( _id INTEGER PRIMARY KEY AUTOINCREMENT, source_id Long, source_title TEXT, source_url TEXT, source_icon_url TEXT, source_type INTEGER, source_description TEXT, icon_local_path TEXT, type INTEGER, create_time VARCHAR(15), is_local INTEGER ); ");
    }

    /**
     * Empty, so raising DATABASE_VERSION would leave existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

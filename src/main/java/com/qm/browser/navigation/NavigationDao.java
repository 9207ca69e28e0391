/*
 * Stores custom navigation entries in SQLite and turns them into NavigationItem lists for display.
 * loadItems reads every row oldest first and then appends a synthetic add-button item, so even an
 * empty or unreadable table yields one item. addItem rejects a URL that is already stored.
 * deleteItem needs id, URL and title to match together. getLocalSourceIds gathers the ids of rows
 * whose is_local is 0 into a comma-separated string.
 */
package com.qm.browser.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qm.browser.utils.PrefUtils;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads, adds and deletes rows of TBL_CUSTOM_NAVIGATION through one writable database that is opened
 * when the singleton is built.
 */
public class NavigationDao {

    /**
     * Kept for the string resource and the preference that loadItems reads.
     */
    private Context context;
    private static NavigationDao instance;
    private SQLiteDatabase database;
    private NavigationDbHelper dbHelper;

    /** 私有构造器 */
    private NavigationDao(Context context) {
        this.context = context;
        dbHelper = NavigationDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /** 单例 */
    public static NavigationDao getInstance(Context context) {
        // Not synchronized; the Context from the first call is kept, and later arguments are
        // ignored.
        if (instance == null) {
            instance = new NavigationDao(context);
        }
        return instance;
    }

    /** 加载表中所有数据 */
    public List<NavigationItem> getItems() {

        // Passing null makes loadItems allocate a fresh list.
        return loadItems(null);
    }

    /** 加载表中所有数据 */
    public List<NavigationItem> loadItems(List<NavigationItem> itemList) {

        /* 初始化数据结果集 */
        if (itemList == null) {
            itemList = new ArrayList<NavigationItem>();
        }
        // A caller-supplied list is emptied first, so its old contents are replaced rather than
        // added to.
        itemList.clear();
        Cursor cursor = null;
        try {
            String[] selectColumns = {
                "source_id", "source_url",
                "source_title",
                "source_icon_url",
                "source_type", "type",
                "create_time", "is_local",
                "icon_local_path",
                "source_description"
            };
            // Ascending create_time puts the oldest entry first, so the add button appended below
            // always sits last.
            String orderBy = "create_time ASC ";
            cursor = database.query("TBL_CUSTOM_NAVIGATION",
                    selectColumns, null, null, null, null, orderBy);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        NavigationItem itemRst = new NavigationItem();
                        itemRst.setCreateTime(cursor.getLong(cursor
                                .getColumnIndex("create_time")));
                        itemRst.setIconLocalPath(cursor.getString(cursor
                                .getColumnIndex("icon_local_path")));
                        itemRst.setIsLocal(cursor.getInt(cursor
                                .getColumnIndex("is_local")));
                        itemRst.setDescription(cursor.getString(cursor
                                .getColumnIndex("source_description")));
                        itemRst.setIconUrl(cursor.getString(cursor
                                .getColumnIndex("source_icon_url")));
                        itemRst.setSourceId(cursor.getLong(cursor
                                .getColumnIndex("source_id")));
                        itemRst.setSourceTitle(cursor.getString(cursor
                                .getColumnIndex("source_title")));
                        itemRst.setSourceType(cursor.getInt(cursor
                                .getColumnIndex("source_type")));
                        itemRst.setSourceUrl(cursor.getString(cursor
                                .getColumnIndex("source_url")));
                        itemRst.setType(cursor.getInt(cursor
                                .getColumnIndex("type")));

                        itemList.add(itemRst);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // A failure in the middle of the read keeps the rows already added and still falls
            // through to append the add button.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        /* 增加底部“添加”按钮 */
        NavigationItem addItemRst = new NavigationItem();
        addItemRst.setCreateTime(System.currentTimeMillis());
        addItemRst.setSourceTitle(context.getString(R.string.custom_nav_add_button_text));
        addItemRst.setType(2);
        // 读取保存的自定义图片序号
        int imgId = PrefUtils.getInt(context, "custom_img_index");
        // The add button borrows sourceType to carry the saved custom image index instead of a
        // source type.
        addItemRst.setSourceType(imgId);
        addItemRst.setIconUrl("file:///android_asset/images/favorite_grid_add_button.png");

        // This item is appended on every path, so the returned list always has at least one
        // element.
        itemList.add(addItemRst);

        return itemList;
    }

    /** 添加操作：0 已添加，1 已存在，-1 失败 */
    public int addItem(String title, String url) {
        // Duplicates are detected by URL alone; the same URL under a different title still returns
        // 1.
        Cursor cursor = database.query("TBL_CUSTOM_NAVIGATION", new String[] {"source_id"},
                "source_url = ?", new String[] {url}, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (exists) {
            return 1;
        }
        ContentValues values = new ContentValues();
        // source_id and create_time both come from the clock through two separate calls, so they
        // may differ by a millisecond.
        values.put("source_id", System.currentTimeMillis());
        values.put("source_title", title);
        values.put("source_url", url);
        values.put("type", 1);
        // Rows added here are marked is_local 1, so getLocalSourceIds never returns them.
        values.put("is_local", 1);
        values.put("create_time", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure, which maps to -1 here; any real row id
        // becomes 0.
        return database.insert("TBL_CUSTOM_NAVIGATION", null, values) == -1 ? -1 : 0;
    }

    /** 删除操作 */
    public void deleteItem(long id, String url, String title) {
        // All three columns must match; if the title changed after the item was read, the row is
        // not deleted, and a miss reports nothing.
        String where = "source_id = ?  and source_url =? and source_title =? ";
        // The id is bound as its decimal text, e.g. 1700 becomes "1700".
        String[] whereParams = {
            "" + id, url, title
        };

        database.delete("TBL_CUSTOM_NAVIGATION", where,
                whereParams);
    }

    /** 获取 is_local 为 0 的 SourceId，以逗号拼接 */
    public String getLocalSourceIds() {
        Cursor cursor = null;
        StringBuffer sourceStr = new StringBuffer();

        try {
            String[] selectColumns = {
                "source_id", "is_local"
            };
            // Selects rows with is_local 0, the opposite of the flag that addItem writes.
            String where = "is_local = ? ";
            String[] whereParams = {
                "0"
            };
            List<String> resultList = new ArrayList<String>();

            cursor = database.query("TBL_CUSTOM_NAVIGATION",
                    selectColumns, where, whereParams, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        resultList.add(cursor.getLong(cursor
                                .getColumnIndex("source_id"))
                                + "");
                    }
                    while (cursor.moveToNext());
                }
            }
            // 拼接字符串
            if (resultList != null) {
                // A comma goes only between items, e.g. ids 12 and 34 give "12,34"; no matching
                // rows give an empty string.
                for (int i = 0; i < resultList.size(); i++) {
                    sourceStr.append(resultList.get(i));
                    if (i != resultList.size() - 1) { // 判断是否为最后一项
                        sourceStr.append(",");
                    }
                }
            }
            return sourceStr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an exception, so null means failure, while an empty string means no
        // matching rows.
        return null;
    }
}

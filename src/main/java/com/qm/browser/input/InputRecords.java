/*
 * Static helpers for reading, adding and deleting rows in the input content provider at
 * CONTENT_URI. Each row holds a title, a URL, a formatted time string and an integer "data" type.
 * The query methods filter on one type, sort by time and return the raw cursor, which the caller
 * must close. The insert methods stamp the current time in the same fixed format that
 * deleteNewerThan compares against.
 */
package com.qm.browser.input;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputRecords {
    public static int DATA_TYPE_NONE = 0;

    /**
     * Matches the "data = 1" filter in queryInputEntries and the value that insertRecord writes.
     */
    public static int DATA_TYPE_ACTIVE = 1;

    /**
     * Projection used only by containsUrl. The other queries pass null, which asks for every
     * column.
     */
    private static String[] COLUMNS = {"_id", "tittle",
            "url", "time", "data"};

    // 定义provider的URI
    private final static Uri CONTENT_URI = Uri
            .parse("content://com.shiguang.browser.input.InputContentProvider/input");

    /**
     * 根据条件，选择数据库中的信息
     */
    public static Cursor queryInputEntries(ContentResolver resolver) {
        // Selects type-1 rows in ascending order of the time string. Because of the fixed-width
        // format, that is chronological order.
        String selection = "data = 1";
        return resolver.query(CONTENT_URI, null, selection, null,
                "time");
    }

    /**
     * 删除某一属性的
     */
    public static void deleteByType(ContentResolver resolver, int type) {
        // The int type is placed directly into the clause, so deleteByType(resolver, 2) deletes
        // with "data = 2".
        String clause = "data = " + type;
        resolver.delete(CONTENT_URI, clause, null);
    }

    /**
     * 删除 晚于某一时刻的 信息
     */
    public static void deleteNewerThan(ContentResolver resolver, long time) {
        // Compares the times as strings, which works because the fixed-width format sorts like the
        // time itself.
        String clause = "time > '"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(time)
                + "'";
        resolver.delete(CONTENT_URI, clause, null);
    }

    /**
     * 增加一条数据
     */
    public static void insertRecord(ContentResolver resolver, String tittle,
                                    String url) {
        // This format must match the one used in deleteNewerThan, or the string comparisons there
        // stop lining up.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        ContentValues v = new ContentValues();
        String time = format.format(new Date());
        v.put("time", time);
        v.put("tittle", tittle);
        v.put("url", url);
        v.put("data", 1);
        resolver.insert(CONTENT_URI, v);
    }

    /**
     * 增加一条指定类型的数据
     */
    public static void insertRecordWithType(ContentResolver resolver,
                                            String tittle, String url, int type) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        ContentValues v = new ContentValues();
        String time = format.format(new Date());
        v.put("time", time);
        v.put("tittle", tittle);
        v.put("url", url);
        v.put("data", type);
        resolver.insert(CONTENT_URI, v);
    }

    /**
     * 查询数据库中是否包含我吗想要查找的url
     */
    public static boolean containsUrl(ContentResolver resolver, String url) {
        // 将引号替换为空格
        if (url != null && !url.equals("")) {
            // Quotes become spaces so the value cannot end the SQL literal early. For example, a'b
            // is searched as "a b", while insertRecord stores URLs unchanged.
            url = url.replaceAll("'", " ");
            url = url.replaceAll("\"", " ");
        }

        // A null URL skips the replacement and produces the clause url = 'null'.
        String where = "url = '" + url + "'";

        Cursor c = resolver.query(CONTENT_URI, COLUMNS, where, null, null);
        try {
            // True as soon as one matching row exists. A null cursor or a query error gives false.
            if (c != null && c.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * 查询类型为3的数据
     */
    public static Cursor queryTypeThree(ContentResolver contentResolver) {
        String selection = "data = 3";
        return contentResolver.query(CONTENT_URI, null, selection, null,
                "time");
    }

    /**
     * 删除任何条件满足的数据
     */
    public static void deleteByWhere(ContentResolver contentResolver,
                                     String where) {
        // The where clause is passed to the provider as given, with no quoting or checks.
        contentResolver.delete(CONTENT_URI, where, null);
    }

    /**
     * 查询类型为2的数据
     */
    public static Cursor queryTypeTwo(ContentResolver contentResolver) {
        String selection = "data = 2";
        return contentResolver.query(CONTENT_URI, null, selection, null,
                "time");
    }

}

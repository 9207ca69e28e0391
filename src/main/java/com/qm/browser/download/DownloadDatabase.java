/*
 * Stores download records in the SQLite table "download" of maopao.db and serializes background
 * access through DbHandlerThread. Callers enqueue numbered DbMessage requests (insert, status,
 * delete, length, load, close, quit). The thread takes them one at a time and dispatches each to
 * the matching SQL method. open() must run before any request reaches the thread, because every
 * operation uses the database handle it sets. Loading marks every unfinished row with status 2 and
 * rebuilds DownloadTask objects, returning them through a callback on the database thread.
 * DbOpenHelper creates the schema and migrates versions 3, 4 and 5 to 6, dropping the table
 * otherwise.
 */
package com.qm.browser.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qm.browser.utils.StorageDirs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadDatabase {

    /**
     * Both stay null until open() runs.
     */
    private DbOpenHelper dbHelper;
    private SQLiteDatabase database;
    private final Context context;
    private DownloadManager manager = null;
    private DbHandlerThread dbThread;

    public DownloadDatabase(Context ctx, DownloadManager mgr) {
        context = ctx;
        manager = mgr;
        // The worker thread starts at once, but it only blocks on the empty queue until something
        // is enqueued.
        dbThread = new DbHandlerThread();
        dbThread.start();
    }

    private String currentDate() {
        // "HH" is a 24-hour clock, so sorting by date text keeps a 1 pm record after an 11 am one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return sdf.format(new Date());
    }

    /**
     * The row takes the caller's downloadId as _id, and starts with 0 downloaded bytes and an
     * empty lastmodify. SQLiteDatabase.insert returns the new row id, or -1 on failure, such as a
     * duplicate _id.
     */
    public long insertRecord(int downloadId, String url, String fileName, String etag,
                             int totalLen, int status, String userAgent, int isInvisible,
                             int isAutostart, String folder, String referer) {
        ContentValues values = new ContentValues();
        values.put("_id", downloadId);
        values.put("date", currentDate());
        values.put("url", url);
        values.put("filename", fileName);
        values.put("lastmodify", "");
        values.put("etag", etag);
        values.put("dledlen", 0);
        values.put("totallen", totalLen);
        values.put("status", status);
        values.put("userAgent", userAgent);
        values.put("invisibility", isInvisible);
        values.put("autostart", isAutostart);
        values.put("folderPath", folder);
        values.put("referer", referer);

        return database.insert("download", null, values);
    }

    public DbHandlerThread getDbThread() {
        return dbThread;
    }

    public boolean hasRecord(String url) {
        return false;
    }

    public String getFolderPath(int downloadId) {
        Cursor cursor = database.query("download", ALL_COLUMNS, "_id=" + downloadId, null, null,
                null, null);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("folderPath"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public void updateStatus(int downloadId, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        // If the update throws, for instance after the helper was closed, the database is reopened
        // and the update retried once. A second failure propagates, and on the worker thread the
        // run loop swallows it.
        try {
            database.update("download", v, "_id=" + downloadId, null);
        } catch (Exception e) {
            open();
            database.update("download", v, "_id=" + downloadId, null);
        }
    }

    /**
     * Unlike the queued requests, these single-column updates run on the caller's thread.
     * DownloadTask's setters call them directly.
     */
    public void updateEtag(int downloadId, String etag) {
        ContentValues v = new ContentValues();
        v.put("etag", etag);
        database.update("download", v, "_id=" + downloadId, null);
    }

    public void updateLastModified(int downloadId, String lastmodified) {
        ContentValues v = new ContentValues();
        v.put("lastmodify", lastmodified);
        database.update("download", v, "_id=" + downloadId, null);
    }

    public void updateTotalLength(int downloadId, int totallen) {
        ContentValues v = new ContentValues();
        v.put("totallen", totallen);
        database.update("download", v, "_id=" + downloadId, null);
    }

    public void updateDownloaded(int downloadId, int downloaded) {
        ContentValues v = new ContentValues();
        v.put("dledlen", downloaded);
        database.update("download", v, "_id=" + downloadId, null);
    }

    public void deleteByFilename(String filename) {
        // The file name is passed as a bound argument, so quotes in names need no escaping. The
        // id-based statements concatenate an int instead.
        database.delete("download", "filename=?", new String[]{filename});
    }

    public void deleteById(int downloadId) {
        database.delete("download", "_id=" + downloadId, null);
    }

    /**
     * BASIC_COLUMNS names only columns that already exist at schema version 3, which is why the
     * upgrade path reads with it.
     */
    private static String[] BASIC_COLUMNS = {"url", "filename", "lastmodify", "etag",
            "dledlen", "totallen", "date", "status", "_id", "userAgent"};
    private static String[] LIST_COLUMNS = {"url", "filename", "lastmodify", "etag",
            "dledlen", "totallen", "date", "status", "_id", "userAgent", "invisibility", "autostart"};
    private static String[] ALL_COLUMNS = {"url", "filename", "lastmodify", "etag",
            "dledlen", "totallen", "date", "status", "_id", "userAgent", "invisibility", "autostart", "folderPath", "referer"};

    /**
     * Ordering by the date text is chronological because of the format currentDate writes.
     */
    public Cursor queryAllByDate() {
        return database.query("download", ALL_COLUMNS, null, null, null, null,
                "date DESC");
    }

    public Cursor queryAll() {
        return database.query("download", ALL_COLUMNS, null, null, null, null, null);
    }

    /**
     * Each call builds a new helper and handle, replacing the previous ones without closing them.
     */
    public DownloadDatabase open() {
        dbHelper = new DbOpenHelper(this.context, this);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Every row not at status 4 is rewritten to status 2 before reading, so a download left
     * running at shutdown comes back in that state.
     */
    public List<DownloadTask> loadAllDownloads() {
        ContentValues data = new ContentValues();
        data.put("status", 2);
        database.update("download", data, "status != 4", null);

        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        Cursor cursor = queryAllByDate();
        try {
            // The query is newest first and the loop walks it backwards, so the list comes out
            // oldest first. With rows dated 10:00, 11:00 and 12:00, the list holds 10:00, 11:00,
            // 12:00.
            if (cursor.moveToLast()) {
                do {
                    int downloadId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String userAgent = cursor.getString(cursor.getColumnIndex("userAgent"));
                    String etag = cursor.getString(cursor.getColumnIndex("etag"));
                    String lastModified = cursor.getString(cursor.getColumnIndex("lastmodify"));
                    int totalLength = cursor.getInt(cursor.getColumnIndex("totallen"));
                    int invisible = cursor.getInt(cursor.getColumnIndex("invisibility"));
                    int autostart = cursor.getInt(cursor.getColumnIndex("autostart"));
                    String folderPath = cursor.getString(cursor.getColumnIndex("folderPath"));
                    String referer = cursor.getString(cursor.getColumnIndex("referer"));
                    File folder;
                    // Rows written before the folderPath column existed read null here and fall
                    // back to the external downloads directory.
                    if (folderPath == null) {
                        folder = StorageDirs.getExternalDownloadsDir();
                    } else {
                        folder = new File(folderPath);
                    }
                    DownloadTask task = new DownloadTask(manager, url, downloadId, fileName, userAgent,
                            etag, lastModified, totalLength, invisible, autostart, folder, referer);
                    task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    tasks.add(task);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Single consumer for database work. Requests run strictly in enqueue order, one at a time, on
     * a minimum-priority thread.
     */
    class DbHandlerThread extends Thread {

        private boolean stopped = false;
        /**
         * The unbounded LinkedBlockingQueue never rejects add, so callers never block when
         * enqueueing.
         */
        private BlockingQueue<DbMessage> queue = new LinkedBlockingQueue<DbMessage>();

        public DbHandlerThread() {
            super("DataControllerHandler");
        }

        void enqueue(int what, Object payload) {
            queue.add(new DbMessage(what, payload));
        }

        /**
         * The stopped flag is checked only between messages, so the current one finishes and
         * anything queued after the quit request is never run.
         */
        public void quit() {
            stopped = true;
        }

        public void requestQuit() {
            dbThread.enqueue(207, null);
        }

        public void requestInsert(DownloadTask task) {
            dbThread.enqueue(200, task);
        }

        public void requestLoad(DownloadManager.TaskLoadCallback callback) {
            dbThread.enqueue(199, callback);
        }

        public void requestUpdateStatus(DownloadTask task) {
            dbThread.enqueue(201, task);
        }

        public void requestDelete(DownloadTask task) {
            dbThread.enqueue(202, task);
        }

        public void requestDeleteByFilename(DownloadTask task) {
            dbThread.enqueue(203, task);
        }

        public void requestUpdateTotalLength(DownloadTask task) {
            dbThread.enqueue(204, task);
        }

        public void requestClose() {
            dbThread.enqueue(206, null);
        }

        @Override
        public void run() {
            setPriority(Thread.MIN_PRIORITY);
            // take() blocks while the queue is empty, so an idle thread uses no CPU. An interrupt
            // ends the loop.
            while (!stopped) {
                try {
                    DbMessage msg = queue.take();
                    dispatch(msg);
                } catch (InterruptedException e) {
                    break;
                } catch (RuntimeException e) {
                    // a failed operation is dropped; the later queued ones still run
                }
            }
        }

        private void dispatch(DbMessage msg) {
            DownloadTask task = null;
            // Codes 199 and 206 carry a callback or nothing, and every other code must carry a
            // DownloadTask. Code 207's null payload casts without error.
            if (msg.what != 199 && msg.what != 206) task = (DownloadTask) msg.payload;

            switch (msg.what) {
                case 200:
                    insertRecord(task.getDownloadId(), task.getUrl(), task.getFileName(), task.getEtag(),
                            task.getTotalLength(), task.getStatus(), task.getUserAgent(),
                            task.isInvisible(), task.isAutostart(), task.getFolder().getAbsolutePath(),
                            task.getReferer());
                    break;

                case 201:
                    updateStatus(task.getDownloadId(), task.getStatus());
                    break;

                case 202:
                    deleteById(task.getDownloadId());
                    break;

                case 203:
                    deleteByFilename(task.getFileName());
                    break;

                case 204:
                    updateTotalLength(task.getDownloadId(), task.getTotalLength());
                    break;

                // Code 205 writes the task's in-memory downloaded length, which DownloadTask
                // otherwise never persists.
                case 205:
                    updateDownloaded(task.getDownloadId(), task.getDownloadedLength());
                    break;

                // The callback runs on this database thread, not the caller's.
                case 199:
                    notifyLoaded(msg.payload);
                    break;

                case 206:
                    close();
                    break;

                case 207:
                    quit();
                    break;
            }
        }

        private void notifyLoaded(Object callback) {
            DownloadManager.TaskLoadCallback cb = (DownloadManager.TaskLoadCallback) callback;
            // Loading also rewrites statuses first, as loadAllDownloads does, so each load request
            // changes the stored rows.
            cb.onTasksLoaded(loadAllDownloads());
        }
    }

    /**
     * Plain holder pairing a request code with its payload, with no validation of the combination.
     */
    private static class DbMessage {
        Object payload;
        int what;

        DbMessage(int what, Object payload) {
            super();
            this.what = what;
            this.payload = payload;
        }
    }

    /**
     * SQLiteOpenHelper runs onCreate or onUpgrade on the first getWritableDatabase call, comparing
     * the stored version with 6.
     */
    private static class DbOpenHelper extends SQLiteOpenHelper {

        private DownloadDatabase owner;

        public DbOpenHelper(Context context, DownloadDatabase db) {
            super(context, "maopao.db", null, 6);
            owner = db;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // userAgent and date have no declared type, so SQLite gives them no type affinity.
            // Only the not null constraint applies to them.
            db.execSQL("create table if not exists download ("
                    + "_id integer primary key autoincrement, "
                    + "url text not null,"
                    + "filename text not null,"
                    + "etag text,"
                    + "lastmodify text,"
                    + "totallen integer,"
                    + "dledlen integer,"
                    + "status integer,"
                    + "userAgent not null,"
                    + "date not null,"
                    + "invisibility integer,"
                    + "autostart integer, "
                    + "folderPath text,  "
                    + "referer text "
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 3 rows with negative _id get a random non-negative id from 0 to
            // Integer.MAX_VALUE - 1 before the new columns are added.
            if ((oldVersion == 3) && (newVersion == 6)) {
                Cursor cursor = db.query("download", BASIC_COLUMNS,
                        null, null, null, null, null);
                if (cursor.moveToFirst()){
                    Random random = new Random();
                    do {
                        int downloadId = cursor.getInt(cursor.getColumnIndex("_id"));
                        if (downloadId < 0) {
                            ContentValues values = new ContentValues();
                            int newId = random.nextInt(Integer.MAX_VALUE);
                            values.put("_id", newId);
                            db.update("download", values, "_id=" + downloadId, null);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                db.execSQL("ALTER TABLE download ADD invisibility integer default 0");
                db.execSQL("ALTER TABLE download ADD autostart integer default 0");
                db.execSQL("ALTER TABLE download ADD folderPath text default null");
                db.execSQL("ALTER TABLE download ADD referer text default null");
            } else if ((oldVersion == 4) && (newVersion == 6)) {
                db.execSQL("ALTER TABLE download ADD folderPath text default null");
                db.execSQL("ALTER TABLE download ADD referer text default null");
            } else if ((oldVersion == 5) && (newVersion == 6)) {
                db.execSQL("ALTER TABLE download ADD referer text default null");
            } else {
                db.execSQL("DROP TABLE IF EXISTS download");
                db.execSQL("create table if not exists download ("
                        + "_id integer primary key autoincrement, "
                        + "url text not null,"
                        + "filename text not null,"
                        + "etag text,"
                        + "lastmodify text,"
                        + "totallen integer,"
                        + "dledlen integer,"
                        + "status integer,"
                        + "userAgent not null,"
                        + "date not null,"
                        + "invisibility integer,"
                        + "autostart integer, "
                        + "folderPath text,  "
                        + "referer text "
                        + ");");
            }
        }
    }
}

package com.qm.browser.history;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.config.AppConfig;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecords;
import com.qm.browser.utils.DialogUtils;

/**
 * Lazily created process-wide singleton; the first caller's Context is kept for the life of the
 * process. Writes run on a private HandlerThread that quits itself once its queue is empty and is
 * recreated on the next request.
 */
public class HistoryManager {
    private static HistoryManager instance = null;
    private Context context;
    private HandlerThread workerThread = null;
    private WorkerHandler workerHandler = null;
    private MainThreadHandler mainHandler;
    private ClearHistoryListener clearListener;

    public interface ClearHistoryListener {
        void onClearHistoryFinished();
    }

    /**
     * 私有构造函数
     */
    private HistoryManager(Context context) {
        this.context = context;
        mainHandler = new MainThreadHandler(this.context.getMainLooper());
    }

    /**
     * 获取单例对象
     */
    public static HistoryManager getInstance(Context context) {
        // Unsynchronized check-then-create, so it assumes callers share one thread; a later call
        // with another Context still returns the first instance.
        if (instance == null) {
            instance = new HistoryManager(context);
        }
        return instance;
    }

    /**
     * 同步清除历史记录
     */
    public static void clearHistory() {
        // Runs on the caller's thread and clears using the stored main-activity creation time (0
        // when unset).
        getInstanceWithAppContext().clearHistoryRecords();
    }

    /**
     * 异步清除历史记录
     */
    public static void clearHistory(ClearHistoryListener listener) {
        getInstanceWithAppContext().startClearHistory(listener);
    }

    /**
     * 添加一条记录
     */
    public static void addHistoryRecord(String title, String url, String originalUrl) {
        // 非Null才入库
        if (title != null && url != null) {
            getInstanceWithAppContext().addHistoryRecordAsync(title, url, originalUrl);
        }
    }

    /**
     * 使用AppContext获取实例
     */
    private static HistoryManager getInstanceWithAppContext() {
        // Falls back to the application context so static callers need no Context of their own.
        if (instance == null) {
            instance = new HistoryManager(DialogUtils.appContext);
        }
        return instance;
    }

    /**
     * 创建线程
     */
    private void startWorkerThread() {
        // A handler whose looper already quit cannot take messages, so its active flag decides
        // whether a new thread is started. Callers hold this manager's lock from this check to
        // their send, the same lock quitIfIdle holds while quitting.
        boolean needCreate = false;
        if (workerHandler != null) {
            synchronized (workerHandler) {
                if (!workerHandler.active) {
                    needCreate = true;
                }
            }
        }
        if (workerHandler == null || needCreate) {
            workerThread = new HandlerThread("History Manager Thread");
            workerThread.start();
            workerHandler = new WorkerHandler(workerThread.getLooper());
        }
    }

    /**
     * 同步清除历史记录
     */
    public void clearHistoryRecords() {
        long createTime = AppConfig.getLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0L);
        BookmarkStore.clearHistory(createTime);
    }

    /**
     * 异步清除历史记录
     */
    public synchronized void startClearHistory(ClearHistoryListener listener) {
        startWorkerThread();
        // Only one listener is kept; a second asynchronous clear before the first finishes
        // replaces it, and both completions reach the newer one.
        clearListener = listener;
        // Checking and sending under this manager's lock keeps quitIfIdle from quitting between
        // the active check and the new message being queued.
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(0);
            workerHandler.sendMessage(msg);
        }
    }

    /**
     * 异步入库
     */
    public synchronized void addHistoryRecordAsync(String title, String url, String originalUrl) {
        startWorkerThread();
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("url", url);
            bundle.putString("originalUrl", originalUrl);
            msg.obj = bundle;
            workerHandler.sendMessage(msg);
        }
    }

    /**
     * 内部类主线程Handler
     */
    private class MainThreadHandler extends Handler {
        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Runs on the main looper; the listener must be non-null, because the
                    // asynchronous clear always posts this message.
                    clearListener.onClearHistoryFinished();
                    break;
            }
        }
    }

    /**
     * 内部类工作线程Handler
     */
    private class WorkerHandler extends Handler {
        /**
         * Set true on construction and false just before the looper quits; guarded by the
         * manager's monitor.
         */
        public boolean active = false;

        public WorkerHandler(Looper looper) {
            super(looper);
            active = true;
        }

        /**
         * Synchronized on the manager so the empty-queue check and quit are atomic with senders
         * that lock the same object. Any message still pending keeps the thread alive.
         */
        private void quitIfIdle() {
            synchronized (HistoryManager.this) {
                // Quit the worker thread if there are no pending requests
                if (!hasMessages(0) && !hasMessages(1)) {
                    active = false;
                    getLooper().quit();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    BookmarkStore.clearRecords(true, false);
                    mainHandler.obtainMessage(0).sendToTarget();
                    quitIfIdle();
                    break;
                }
                case 1: {
                    Bundle bundle = (Bundle) msg.obj;
                    String title = bundle.getString("title");
                    String url = bundle.getString("url");
                    String originalUrl = bundle.getString("originalUrl");
                    // When history is disabled the record is dropped, but the thread still checks
                    // whether it can quit.
                    if (!AppConfig.isPrivateMode(false)) {
                        // 录入历史记录
                        BookmarkStore.addHistory(title, url, originalUrl);
                        // Trims after each insert, with the limit read from config and "90" as its
                        // default.
                        BookmarkStore.trimHistory(AppConfig.getBrowserHistorySize("90"));
                        // The flag is set when the input screen submits a URL and cleared here
                        // only when a new input record is written, so one submission produces at
                        // most one record. A URL already present leaves the flag set.
                        if (InputActivity.fromInputActivity && !InputRecords.containsUrl(context.getContentResolver(), url)) {
                            InputActivity.fromInputActivity = false;
                            if (title != null) {
                                InputRecords.insertRecord(context.getContentResolver(), title, url);
                            } else {
                                InputRecords.insertRecord(context.getContentResolver(), url, url);
                            }
                        }
                    }
                    quitIfIdle();
                    break;
                }
            }
        }
    }

}

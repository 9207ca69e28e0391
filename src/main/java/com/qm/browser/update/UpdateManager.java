/*
 * Process-wide entry point for update checks and for background loading jobs. Each update check
 * runs on a new plain thread that reuses a single UpdateChecker, reset with the latest mode and
 * callback. The other jobs are queued as what=100 messages on a HandlerThread, with arg1 choosing
 * the job; the worker quits itself once its queue holds no such message, and ensureWorker starts a
 * fresh thread on the next post. The handler's monitor is shared by the posting methods,
 * quitIfIdle and shutdown, so enqueuing, the idle check-and-quit and shutdown run one at a time.
 */
package com.qm.browser.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.session.SessionCache;
import com.qm.browser.statistics.SwitchFetcher;
import com.qm.browser.utils.DialogUtils;

public class UpdateManager {

    /**
     * Created lazily by either getInstance; whichever call runs first fixes the context for all
     * later users.
     */
    private static UpdateManager instance = null;
    private Context context;
    private UpdateChecker checker = null;
    private HandlerThread workerThread;
    private WorkerHandler workerHandler;

    private UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Uses DialogUtils.appContext, which must already be set if this is the first call, since the
     * checker later calls methods on that context.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager(DialogUtils.appContext);
        }
        return instance;
    }

    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    public static void checkUpdate(int mode, UpdateCallback callback) {
        UpdateManager.getInstance().startRequest(mode, callback);
    }

    /**
     * Stops any download and the worker but keeps the singleton, so later calls reuse it.
     */
    public static void release() {
        if (instance != null) {
            instance.shutdown();
        }
    }

    public static void fetchSessionId() {
        getInstance().postFetchSessionId();
    }

    public static void loadHotWords() {
        getInstance().postLoadHotWords();
    }

    public static void loadHotLinks() {
        getInstance().postLoadHotLinks();
    }

    public static void loadPageInfo() {
        getInstance().postLoadPageInfo();
    }

    public static void fetchSwitches() {
        getInstance().postFetchSwitches();
    }

    /**
     * Starts a new worker when none exists or the previous one quit itself after going idle.
     */
    private void ensureWorker() {
        boolean create = false;
        if (workerHandler != null) {
            synchronized (workerHandler) {
                create = !workerHandler.running;
            }
        }
        if (workerHandler == null || create) {
            workerThread = new HandlerThread("Update Thread");
            workerThread.start();
            workerHandler = new WorkerHandler(workerThread.getLooper());
        }
    }

    /**
     * Each call gets its own thread because checkUpdate blocks on the network; concurrent calls
     * share and reset the same checker.
     */
    public void startRequest(final int mode, final UpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checker == null) {
                    checker = new UpdateChecker(context, mode, callback);
                } else {
                    checker.reset(context, mode, callback);
                }
                checker.checkUpdate();
            }
        }).start();
    }

    /**
     * Cancels a running APK download through UpdateDownloader.stop and quits the worker looper if
     * it is still running, which discards any jobs still queued.
     */
    public void shutdown() {
        if (checker != null) {
            checker.cancelDownload();
        }
        checker = null;
        if (workerHandler != null) {
            synchronized (workerHandler) {
                if (workerHandler.running) {
                    workerHandler.running = false;
                    workerHandler.getLooper().quit();
                }
                workerHandler = null;
            }
        }
    }

    public void postFetchSessionId() {
        ensureWorker();
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(100);
            // arg1 selects the job in handleMessage; what stays 100 so quitIfIdle counts the
            // message as pending work.
            msg.arg1 = 105;
            workerHandler.sendMessage(msg);
        }
    }

    public void postLoadHotWords() {
        ensureWorker();
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(100);
            msg.arg1 = 101;
            workerHandler.sendMessage(msg);
        }
    }

    public void postLoadHotLinks() {
        ensureWorker();
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(100);
            msg.arg1 = 102;
            workerHandler.sendMessage(msg);
        }
    }

    public void postLoadPageInfo() {
        ensureWorker();
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(100);
            msg.arg1 = 103;
            workerHandler.sendMessage(msg);
        }
    }

    public void postFetchSwitches() {
        ensureWorker();
        synchronized (workerHandler) {
            Message msg = workerHandler.obtainMessage(100);
            msg.arg1 = 106;
            workerHandler.sendMessage(msg);
        }
    }

    private class WorkerHandler extends Handler {

        /**
         * True from construction until the looper is told to quit; read and written under this
         * handler's monitor.
         */
        public boolean running = false;

        public WorkerHandler(Looper looper) {
            super(looper);
            this.running = true;
        }

        /**
         * Synchronized on the handler, the same lock the posting methods hold while enqueuing.
         */
        private synchronized void quitIfIdle() {
            if (!hasMessages(100)) {
                running = false;
                getLooper().quit();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 100) {
                return;
            }

            // 104 runs an update check on this thread with the mode in arg2 and the callback in
            // obj; other codes do nothing but still lead to the idle check.
            switch (msg.arg1) {
                case 101:
                    new HotWordsLoader(context).loadHotWords();
                    break;
                case 102:
                    new HotLinksLoader(context).loadHotLinks();
                    break;
                case 103:
                    new PageInfoLoader(context).loadPageInfo();
                    break;
                case 104:
                    int mode = msg.arg2;
                    UpdateCallback callback = (UpdateCallback) msg.obj;
                    new UpdateChecker(context, mode, callback).checkUpdate();
                    break;
                case 105:
                    SessionCache.getInstance().getSessionId();
                    break;
                case 106:
                    new SwitchFetcher(context).fetch();
                    break;
            }

            // Runs after every job, so the thread lives only while work is queued.
            quitIfIdle();
        }
    }
}

/*
 * Fetches adverts and keeps them in local storage through a process-wide singleton that owns two
 * HandlerThreads. Public methods wrap work in Messages. Codes -1 to 6 go to the database handler,
 * which runs AdvertDatabase calls one at a time. Code 0 goes to the network handler, which posts a
 * request, parses the reply with Gson and queues the matching database writes. Each handler quits
 * its own looper once no known message is pending, and the ensure methods start a fresh thread on
 * the next call. release ends everything by queueing a final stop.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.JsonPoster;

import java.util.List;

public class AdvertManager {

    /**
     * Cleared by release, and the network path checks it before acting on a reply.
     */
    private static AdvertManager instance = null;

    private HandlerThread networkThread = null;
    private NetworkHandler networkHandler = null;

    private AdvertDatabase db = null;
    private HandlerThread dbThread = null;
    private DatabaseHandler dbHandler = null;

    private Context context = null;

    private int appId = 0;

    private SessionCache deviceInfo = null;

    private String userId = null;

    /**
     * Wall-clock millis of the last request posted for position 6. A value of 0 means none yet,
     * which turns off the throttle in requestAdverts.
     */
    private Long lastRequestTime = 0L;

    private AdvertManager(Context context, int appId, String userId, SessionCache deviceInfo) {
        this.context = context;
        this.appId = appId;
        this.deviceInfo = deviceInfo;
        this.userId = userId;
        this.db = new AdvertDatabase(context);
    }

    /**
     * Only the first call's arguments take effect. Later calls return the existing instance and
     * ignore theirs until release clears it.
     */
    public static AdvertManager getInstance(Context context, int appId, String userId, SessionCache deviceInfo) {
        if (instance == null) {
            instance = new AdvertManager(context, appId, userId, deviceInfo);
        }
        return instance;
    }

    /**
     * Returns null before the first argument-taking call and after release.
     */
    public static AdvertManager getInstance() {
        return instance;
    }

    /**
     * A new database thread is started when there is no handler yet, or when the current one is no
     * longer busy because its looper has quit or is quitting. busy is read while holding the
     * handler's lock.
     */
    private void ensureDbThread() {
        boolean requiresNewThread = dbHandler == null;
        if (dbHandler != null) {
            synchronized (dbHandler) {
                if (!dbHandler.busy) {
                    requiresNewThread = true;
                }
            }
        }
        if (dbHandler == null || requiresNewThread) {
            dbThread = new HandlerThread("Advertisement Database Thread");
            dbThread.start();
            dbHandler = new DatabaseHandler(dbThread.getLooper());
        }
    }

    /**
     * Same rule for the network thread. If the new thread yields no looper, networkHandler keeps
     * its previous value.
     */
    private void ensureNetworkThread() {
        boolean requiresNewThread = networkHandler == null;
        if (networkHandler != null) {
            synchronized (networkHandler) {
                if (!networkHandler.busy) {
                    requiresNewThread = true;
                }
            }
        }
        if (networkHandler == null || requiresNewThread) {
            networkThread = new HandlerThread("Advertisement Network Thread");
            networkThread.start();
            if (networkThread.getLooper() != null)
                networkHandler = new NetworkHandler(networkThread.getLooper());

        }
    }

    /**
     * Code 1, with the position boxed as an Integer that handleMessage unboxes.
     */
    public synchronized void deleteTextAdverts(int position) {
        ensureDbThread();
        // The manager's lock, which stopIfIdle also takes, is held from the busy check in
        // ensureDbThread to this send, so the message is not left on a quitting looper.
        synchronized (dbHandler) {
            Message msgStart = dbHandler.obtainMessage(1);
            msgStart.obj = position;

            dbHandler.sendMessage(msgStart);
        }
    }

    /**
     * Code 2. The ids travel in a Bundle under the keys handleMessage reads back.
     */
    public synchronized void setTextAdvertShown(int blockId, int adId) {
        ensureDbThread();
        synchronized (dbHandler) {
            Bundle bundle = new Bundle();
            bundle.putInt("adid", adId);
            bundle.putInt("blockid", blockId);
            Message msgStart = dbHandler.obtainMessage(2);
            msgStart.obj = bundle;
            dbHandler.sendMessage(msgStart);
        }
    }

    /**
     * Code 3. No count key is put, so the handler's getInt("count") returns Bundle's default of 0.
     */
    public synchronized void saveImageAdvert(int blockId, long adId, int position, String imageUrl, String content, String adUrl, int show) {
        ensureDbThread();
        synchronized (dbHandler) {
            Bundle bundle = new Bundle();
            bundle.putInt("blockid", blockId);
            bundle.putLong("adid", adId);
            bundle.putInt("position", position);
            bundle.putString("imageurl", imageUrl);
            bundle.putString("content", content);
            bundle.putString("adurl", adUrl);
            bundle.putInt("show", show);
            Message msgStart = dbHandler.obtainMessage(3);
            msgStart.obj = bundle;
            dbHandler.sendMessage(msgStart);
        }
    }

    /**
     * Code 0, with the same layout plus iconurl and color. count likewise arrives as 0.
     */
    public synchronized void saveTextAdvert(int blockId, long adId, int position, String iconUrl, String color, String content, String adUrl, int show) {
        ensureDbThread();
        synchronized (dbHandler) {
            Bundle bundle = new Bundle();
            bundle.putInt("blockid", blockId);
            bundle.putLong("adid", adId);
            bundle.putInt("position", position);
            bundle.putString("iconurl", iconUrl);
            bundle.putString("color", color);
            bundle.putString("content", content);
            bundle.putString("adurl", adUrl);
            bundle.putInt("show", show);

            Message msg = dbHandler.obtainMessage(0);
            msg.obj = bundle;
            dbHandler.sendMessage(msg);
        }
    }

    /**
     * Unlike the other writes, this runs directly on the calling thread, which inside
     * requestAdverts is the network thread.
     */
    public void saveExpireTime(long expireTime, int position){
        db.saveExpireTime(expireTime, position);
    }

    /**
     * Code -1. The database thread answers on source with what 1, preferring image adverts over
     * text.
     */
    public synchronized void queryAdverts(AdvertisementBlock callback, Handler source, int blockId, int position) {
        ensureDbThread();
        synchronized (dbHandler) {
            Message msg = dbHandler.obtainMessage(-1);
            msg.obj = new AdvertTask(callback, source, blockId, position);
            dbHandler.sendMessage(msg);
        }
    }
    /**
     * Only the position 6 throttle in requestAdverts reads this value.
     */
    public void setLastRequestTime(Long lastRequestTime){
        this.lastRequestTime = lastRequestTime;
    }
    /**
     * DO NOT CALL THIS FUNCTION OUTSIDE OF DATABASE THREAD!!
     */
    public synchronized void stop() {
        // Runs as code 6 on the database thread, so quitting its own looper lets the current
        // message finish. Dropping the handler makes ensureDbThread build a new one.
        synchronized (dbHandler) {
            if (dbHandler.busy) {
                dbHandler.busy = false;
                dbHandler.getLooper().quit();
            }
            dbHandler = null;
        }
        // The network looper is quit only while it is still busy, and quitting discards any
        // request still queued on it.
        if (networkHandler != null) {
            synchronized (networkHandler) {
                if (networkHandler.busy) {
                    networkHandler.busy = false;
                    networkHandler.getLooper().quit();
                }
                networkHandler = null;
            }
        }
        // Once db is null, handleMessage returns at once for any message still delivered.
        db.close();
        db = null;
    }

    public synchronized void deleteImageAdverts(int position) {
        ensureDbThread();
        synchronized (dbHandler) {
            Message msgStart = dbHandler.obtainMessage(4);
            msgStart.obj = position;

            dbHandler.sendMessage(msgStart);
        }
    }

    public synchronized void setImageAdvertShown(int blockId, int adId) {
        ensureDbThread();
        synchronized (dbHandler) {
            Bundle bundle = new Bundle();
            bundle.putInt("adid", adId);
            bundle.putInt("blockid", blockId);
            Message msgStart = dbHandler.obtainMessage(5);
            msgStart.obj = bundle;
            dbHandler.sendMessage(msgStart);
        }
    }

    /**
     * Runs every storage operation on one looper in send order. That is why the deletes queued by
     * requestAdverts finish before the inserts queued after them.
     */
    private class DatabaseHandler extends Handler {
        /**
         * Declared volatile because the ensure methods read it from other threads. It is true from
         * construction until the looper is told to quit.
         */
        public volatile boolean busy = false;

        public DatabaseHandler(Looper looper) {
            super(looper);
            busy = true;
        }

        /**
         * Checks all eight codes while holding the manager lock, and a pending message of any of
         * them keeps the thread alive. busy is cleared before quitting so that ensureDbThread
         * treats the thread as gone.
         */
        public void stopIfIdle() {
            synchronized (AdvertManager.this) {
                if (!hasMessages(-1)
                        && !hasMessages(0)
                        && !hasMessages(1)
                        && !hasMessages(2)
                        && !hasMessages(3)
                        && !hasMessages(4)
                        && !hasMessages(5)
                        && !hasMessages(6)) {
                    busy = false;
                    getLooper().quit();
                }
            }
        }

        // arg1 of the reply: 3 = image adverts, 2 = text adverts, 4 = none
        public void replyWithAdverts(Handler source, int blockId, int position) {
            // Text is queried only when there are no image rows for this block and position. For
            // example, two image rows and one text row at the same block and position produce a
            // reply holding just the two images.
            List<ImageAdvert> imageAdverts = db.queryImageAdverts(blockId, position);
            if (imageAdverts != null) {
                Message msg = source.obtainMessage(1);
                msg.obj = imageAdverts;
                msg.arg1 = 3;
                source.sendMessage(msg);
            } else {
                List<TextAdvert> textAdverts = db.queryTextAdverts(blockId, position);
                if (textAdverts != null) {

                    Message msg = source.obtainMessage(1);
                    msg.obj = textAdverts;
                    msg.arg1 = 2;
                    source.sendMessage(msg);
                } else {
                    Message msg = source.obtainMessage(1);
                    msg.obj = null;
                    msg.arg1 = 4;
                    source.sendMessage(msg);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // db is null after stop, so late messages are ignored.
            if (db == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Codes 0 to 5 each make one AdvertDatabase write and then check whether the
                    // thread can go idle.
                    Bundle bundle = (Bundle) msg.obj;
                    db.insertTextAdvert(bundle.getInt("blockid"), bundle.getLong("adid"), bundle.getInt("position"), bundle.getString("iconurl"), bundle.getString("color"), bundle.getString("content"), bundle.getString("adurl"), bundle.getInt("show"), bundle.getInt("count"));
                    stopIfIdle();
                    break;
                case 1:
                    int position = (Integer) msg.obj;
                    db.deleteTextByPosition(position);
                    stopIfIdle();
                    break;
                case 2:
                    Bundle bundle2 = (Bundle) msg.obj;
                    db.setTextAdvertShown(bundle2.getInt("blockid"), bundle2.getInt("adid"));
                    stopIfIdle();
                    break;
                case 3:
                    Bundle bundle3 = (Bundle) msg.obj;
                    db.insertImageAdvert(bundle3.getInt("blockid"), bundle3.getLong("adid"), bundle3.getInt("position"), bundle3.getString("imageurl"), bundle3.getString("content"), bundle3.getString("adurl"), bundle3.getInt("show"), bundle3.getInt("count"));
                    stopIfIdle();
                    break;
                case 4:
                    int position2 = (Integer) msg.obj;
                    db.deleteImageByPosition(position2);
                    stopIfIdle();
                    break;
                case 5:
                    Bundle bundle4 = (Bundle) msg.obj;
                    db.setImageAdvertShown(bundle4.getInt("blockid"), bundle4.getInt("adid"));
                    stopIfIdle();
                    break;
                // Code 6 tears down both threads and the database instead of going idle.
                case 6:
                    stop();
                    break;
                case -1:
                    AdvertTask task = (AdvertTask) msg.obj;
                    // A null task sends no reply, but the idle check still runs.
                    if (task != null) {
                        replyWithAdverts(task.getHandler(), task.getBlockId(), task.getPosition());
                    }
                    stopIfIdle();
                    break;
            }
        }
    }

    /**
     * Handles one request per message and quits once no further request is queued.
     */
    private class NetworkHandler extends Handler {

        public boolean busy = false;

        public NetworkHandler(Looper looper) {
            super(looper);
            busy = true;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    AdvertTask task = (AdvertTask) msg.obj;
                    if (task != null) {
                        requestAdverts(task.getCallback(), appId, task.getBlockId(), task.getPosition());
                    }
                    // Checked while holding the manager lock, so a send from requestNetworkAdverts
                    // cannot slip in between this check and the quit.
                    synchronized (AdvertManager.this) {
                        if (!hasMessages(0)) {
                            busy = false;
                            getLooper().quit();
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Code 0 with an AdvertTask. The network thread calls requestAdverts with the task's callback.
     */
    public synchronized void requestNetworkAdverts(AdvertisementBlock callback, Handler source, int blockId, int position) {
        ensureNetworkThread();
        synchronized (networkHandler) {
            Message msg = networkHandler.obtainMessage(0);
            msg.obj = new AdvertTask(callback, source, blockId, position);
            networkHandler.sendMessage(msg);
        }
    }

    /**
     * Reads from the database on the calling thread rather than through the database handler.
     */
    public long getExpireTime(int position) {
        return db.getExpireTime(position);
    }

    /**
     * Posts the request, requires the reply's tag to match the one sent, then acts on the reply's
     * code and type.
     */
    private void requestAdverts(AdvertisementBlock callback, int appId, int blockId, int position) {
        String deviceId = this.deviceInfo.getSessionId();
        ServerRequest request = new ServerRequest("SDFQ34R", deviceId, userId, this.appId, blockId);
        JsonPoster posterUpStream = JsonPoster.create(AppConfig.getMetaDataString("advert_update_server"));
        // For position 6, a request is skipped while the time since the last one plus 30 s is
        // still below the stored expiry. For example, with an expiry of 3600000 ms and a last
        // request 600000 ms ago, 600000 + 30000 = 630000 < 3600000, so it returns. Once the
        // elapsed time reaches 3570000 ms it posts, recording the new time before any reply
        // arrives.
        if(position == 6) {
            if( lastRequestTime != 0 && (System.currentTimeMillis() - lastRequestTime) +30000 < getExpireTime(position)) {
                return;
            } else {
                lastRequestTime = System.currentTimeMillis();
            }
        }
        try {
            String response = posterUpStream.postJson(request, String.class, context);
            // Skips the reply if release ran while the post was in flight.
            if (instance != null) {
                Gson gson = new Gson();
                UpStreamAdvertResponse adbRes = gson.fromJson(response, new TypeToken<UpStreamAdvertResponse>() {
                }.getType());
                if (adbRes != null) {
                    final String tag = adbRes.getTag();
                    if (tag != null && tag.equals("SDFQ34R")) {
                        if(500 == adbRes.getCode()) {
                            return;
                        }else if (491 == adbRes.getCode()) {
                            // the server refused the session: send the request again once a new one is had
                            deviceInfo.invalidate();
                            // Retries only when invalidation yields a different, non-null session
                            // id, so repeated 491 replies for the same id do not recurse.
                            if (deviceInfo.getSessionId() != null && !deviceInfo.getSessionId().equals(deviceId))
                                requestAdverts(callback, appId, blockId, position);
                        }else if (instance != null) {
                            int type = adbRes.getType();
                            // type 3: text adverts
                            if (3 == type) {
                                // These calls are queued in order on the single database thread,
                                // so both kinds of stored advert are cleared for the position
                                // before the new rows are inserted. The expiry, by contrast, is
                                // written at once on this thread.
                                deleteImageAdverts(position);
                                deleteTextAdverts(position);
                                saveExpireTime(adbRes.getExpire(), position);
                                List<AdvertItem> advs = adbRes.getAdvs();
                                if (advs != null && advs.size() >= 0) {
                                    for (AdvertItem advert : advs) {
                                        saveTextAdvert(blockId, advert.getAdId(), position, advert.getImageUrl(), advert.getColor(), advert.getContent(), advert.getAdUrl(), 0);
                                    }
                                }
                                // register runs as soon as the writes are queued, not when they
                                // finish.
                                callback.register();
                            }
                            // type 1: image adverts
                            if (1 == type) {
                                // Same sequence as type 3, but storing image rows. show starts at
                                // 0 for every saved advert.
                                deleteImageAdverts(position);
                                deleteTextAdverts(position);
                                saveExpireTime(adbRes.getExpire(), position);
                                List<AdvertItem> advs = adbRes.getAdvs();
                                if (advs != null && advs.size() >= 0) {
                                    for (AdvertItem advert : advs) {
                                        saveImageAdvert(blockId, advert.getAdId(), position, advert.getImageUrl(), advert.getContent(), advert.getAdUrl(), 0);
                                    }
                                }
                                callback.register();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the stop and clears the singleton at once, while the teardown itself runs later on
     * the database thread.
     */
    public void release() {
        if(instance != null){
            requestStop();
            instance = null;
        }
    }
    /**
     * Code 6 goes behind any work already queued, so earlier writes complete before stop runs.
     */
    public synchronized void requestStop(){
        ensureDbThread();
        synchronized (dbHandler) {
            Message msgStart = dbHandler.obtainMessage(6);

            dbHandler.sendMessage(msgStart);
        }
    }

    /**
     * Request body handed to postJson. category is fixed at advert, and the tag is matched against
     * the reply.
     */
    private class ServerRequest {
        private String tag;
        private String deviceId;
        private String userId;
        private int appId;
        private int blockId;

        private String category = "advert";

        public ServerRequest(String tag, String deviceId, String userId, int appId, int blockId) {
            this.tag = tag;
            this.deviceId = deviceId;
            this.userId = userId;
            this.appId = appId;
            this.blockId = blockId;
        }

    }

}

/*
 * Supplies the navigation start page and its images, and refreshes the page from a remote server
 * in the background. getPage parses the bundled page1.xml and prefers a downloaded copy found by
 * resolvePath when that copy's page id differs or its page type is higher. It then calls
 * checkPageUpdate, which starts a PageUpdateTask thread once the stored last-check time is older
 * than updateInterval. The task posts the current page id and type, validates the JSON reply,
 * saves the returned XML to a cache file registered under the page1.xml key, and hands the parsed
 * page to the listener from the latest getPage call.
 */
package com.qm.browser.navigation;

import android.content.Context;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.JsonPoster;
import com.qm.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * updateInterval and gridUpdateServer are read from app metadata when the class loads;
 * updateInterval is compared directly against elapsed milliseconds.
 */
public class NavigationPageRepository {

    /** 后台更新时间 */
    private static final int updateInterval = AppConfig.getMetaDataInt("update_interval");

    /** 服务器URL */
    private static final String gridUpdateServer = AppConfig
            .getMetaDataString("grid_update_server");

    /** 單例引用 */
    private static NavigationPageRepository instance;

    /** 緩存管理器 */
    private static NavigationImageIndex cacheManager;

    /** 上下文 */
    private Context context;

    /** 引導頁物件 */
    private NavPage page;

    /** 引導頁後台更新Task */
    private PageUpdateTask pageTask;

    /** 引導頁更新監聽器 */
    private PageUpdateListener listener;

    /** 圖片緩存 */
    private Map<String, NavImageLoader> imageCache;

    /** 私有构造器 */
    private NavigationPageRepository(Context context) {
        this.context = context;

        this.page = null;
        this.pageTask = null;
        this.listener = null;

        // Sets the static cacheManager that release uses for pruning; other methods fetch the
        // index singleton themselves, which is the same object.
        cacheManager = NavigationImageIndex.getInstance(this.context);
        this.imageCache = new HashMap<String, NavImageLoader>();
    }

    /** 获取单例 */
    public static NavigationPageRepository getInstance(Context context) {
        // Unsynchronized lazy singleton; the first Context is kept.
        if (instance == null) {
            instance = new NavigationPageRepository(context);
        }
        return instance;
    }

    /** 刷新引導頁 */
    private void notifyPageChanged(NavPage newPage) {
        // A null page, which the task passes for a non-zero reply code, changes nothing.
        if (newPage != null) {
            // The listener receives the old and new pages before the field switches, so it can
            // compare them.
            if (listener != null) {
                listener.onPageUpdated(page, newPage);
            }

            page = null;
            page = newPage;
        }
    }

    /** 檢測引導頁是否更新 */
    private void checkPageUpdate(NavPage page, String url,
            final PageUpdateListener l) {
        if (page != null && url != null) {
            // Only the listener from the most recent call is kept and receives later updates.
            listener = l;

            Date date = new Date();
            // The last successful check time is stored under the page URL itself; -1 means no
            // check has happened yet.
            Long time = AppConfig.getLong("file:///android_asset/page/page1.xml", -1L);
            // 第一次或者更新时间到
            if (time == -1 || (date.getTime() - time >= updateInterval)) {
                // Each qualifying call starts a new thread and replaces pageTask, so release
                // cancels only the latest task.
                pageTask = new PageUpdateTask(page, url);
                new Thread(pageTask).start();
            }
        }
    }

    /** 更新流程结束时的回调（空实现） */
    private void onUpdateSkipped() {
    }

    /** 獲取引導頁圖片 */
    public NavImageLoader getImage(String url) {
        // 判斷是否有url
        if (url == null || "".equals(url)) {
            // A null or empty URL falls back to the bundled navgrid.png.
            url = "file:///android_asset/images/navgrid.png";
        }
        // 得到引导页图片
        NavImageLoader loader = null;
        // One loader per URL is created and then reused under the lock, so repeated requests share
        // it and release can cancel every loader handed out.
        synchronized (imageCache) {
            loader = imageCache.get(url);
            if (loader == null) {
                loader = NavImageLoader.create(context, url);
                imageCache.put(url, loader);
            }
        }
        // 结果返回
        return loader;
    }

    /** 獲取引導頁 */
    public NavPage getPage(PageUpdateListener l) {
        // Parsing happens only while no page is held; later calls return the held page but still
        // run the update check.
        if (page == null) {
            try {
                page = NavParser.parseFile(context,
                        "file:///android_asset/page/page1.xml");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // 资源地址
            String cachePath = NavigationImageIndex.getInstance(context)
                    .resolvePath("file:///android_asset/page/page1.xml");
            // A cached copy exists only after a PageUpdateTask has registered one through putPath.
            if (cachePath != null) {
                NavPage cachePage = null;
                try {
                    cachePage = NavParser.parseFile(context, cachePath);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // If the bundled file failed to parse, the cached page is used even when it is
                // null too.
                if (page == null) {
                    page = cachePage;
                }
                else {
                    // Example: a bundled page with id A and type 1 against a cached page with id A
                    // and type 2 picks the cached one; a cached id B is picked whatever its type.
                    if (cachePage != null
                            && (!cachePage.getPageId().equals(page.getPageId()) || cachePage
                                    .getPageType() > page.getPageType())) {
                        page = cachePage;
                    }
                }
            }
        }
        checkPageUpdate(page, "file:///android_asset/page/page1.xml", l);
        return page;
    }

    /** 引導頁更新監聽器 */
    public static interface PageUpdateListener {

        void onPageUpdated(NavPage oldPage, NavPage newPage);
    }

    /** 引導頁更新服務連接 */
    private class PageUpdateTask implements Runnable {

        private NavPage page;

        private String pageKey;

        /**
         * release sets this on one thread and the worker reads it, hence volatile; it suppresses
         * only the final notification, not the download or the cache write.
         */
        private volatile boolean cancelled = false;

        public PageUpdateTask(NavPage page, String pageKey) {
            this.page = page;
            this.pageKey = pageKey;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            FileOutputStream output = null;
            InputStream input = null;
            UpdateRequest content = new UpdateRequest(page.getPageId(),
                    page.getPageType(), "SDFQ34R");

            JsonPoster poster = JsonPoster
                    .create(NavigationPageRepository.gridUpdateServer);

            String response = null;

            try {
                response = poster.postJson(content, String.class, context);
                // The timestamp is stored as soon as the server answers and before validation, so
                // a rejected reply still waits a full interval.
                AppConfig.putLong(pageKey, System.currentTimeMillis());

                try {
                    // The do-while(false) lets each failed check break straight to the end.
                    do {
                        JSONObject jsonValue = new JSONObject(response);

                        // 核對TAG
                        if (!"SDFQ34R".equals(jsonValue.getString("tag"))) {
                            onUpdateSkipped();
                            break;
                        }

                        // 核對CODE
                        if (Integer.parseInt(jsonValue.getString("code")) != 0) {
                            notifyPageChanged(null);
                            break;
                        }

                        // 核对PageId和PageType
                        String pageXMLStr = jsonValue.getString("data");
                        if (page == null) {
                            break;
                        }

                        // Data without a "<page" marker is ignored and the current page stays.
                        if (pageXMLStr.contains("<page")) {

                            byte[] bytes = pageXMLStr.getBytes("UTF-8");
                            input = new ByteArrayInputStream(bytes);

                            if (input != null) {
                                // The XML is parsed before anything is written, so data the parser
                                // rejects with null never reaches the cache.
                                NavPage conf = NavParser.parseStream(context, input);
                                if (conf != null) {
                                    String filePath = NavigationImageIndex
                                            .getInstance(context)
                                            .createCacheFile(pageKey, ".xml");
                                    if (filePath != null) {
                                        output = new FileOutputStream(new File(
                                                filePath));

                                        // Writes in 8192-byte chunks, e.g. 20000 bytes go out as
                                        // 8192, 8192 and 3616.
                                        int size = 1024 * 8;
                                        int offset = 0;
                                        while (offset < bytes.length) {
                                            int length;
                                            if (bytes.length - offset > size) {
                                                length = size;
                                            }
                                            else {
                                                length = bytes.length - offset;
                                            }

                                            output.write(bytes, offset, length);
                                            offset += length;
                                        }
                                        output.flush();

                                        // Registers the file under the page1.xml key, so the next
                                        // getPage resolves the cached copy and compares it with
                                        // the bundled page.
                                        NavigationImageIndex.getInstance(context)
                                                .putPath(pageKey, filePath);

                                        if (!cancelled) {
                                            notifyPageChanged(conf);
                                        }
                                    }
                                    else {
                                        // Goes to the catch below, which logs it and ends the
                                        // attempt.
                                        throw new Exception(
                                                "Failed to create cache file");
                                    }
                                }
                            }
                        }
                        onUpdateSkipped();
                    }
                    while (false);
                }
                catch (Exception e) { // 捕獲数据解析异常
                    e.printStackTrace();
                    onUpdateSkipped();
                }
                finally {
                    // Closes whichever streams were opened, on every exit from the parsing block.
                    try {
                        if (input != null) {
                            input.close();
                        }

                        if (output != null) {
                            output.close();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (RemoteServiceException e) { // 捕獲服務請求异常
                // A failed request leaves the stored time untouched, so the next getPage call
                // tries again.
                onUpdateSkipped();
            }
        }
    }

    /** 引導頁更新请求 */
    private class UpdateRequest {

        private String clientId;

        private String module = "custbrwupdate";

        private String pageId;

        private int pageVersion;

        private String tag;

        /**
         * The whole object, including the current session id as clientId and the fixed module
         * name, is passed to postJson.
         */
        public UpdateRequest(String pageId, int pageVersion, String tag) {
            this.pageId = pageId;
            this.pageVersion = pageVersion;
            this.tag = tag;

            // init clientId
            clientId = SessionCache.getInstance().getSessionId();
        }
    }

    /** 中央資源管理 */
    public void release() {
        if (pageTask != null) {
            // Cancelling only blocks the page notification; a running task still finishes its
            // request and cache write.
            pageTask.cancel();
        }
        // Cancels every loader that getImage has handed out.
        for (NavImageLoader loader : imageCache.values()) {
            if (loader != null) {
                loader.cancel();
            }
        }
        // 删除多余的缓存文件
        cacheManager.pruneCache();
    }
}

/*
 * Maps page and image URLs to local files from two sources: an asset table read from
 * conf/imagemapping.properties, and a download cache recorded in index.dat in the storage home
 * directory. resolvePath checks the cache first, then the asset table, and otherwise accepts raw
 * android_asset URLs. Downloaders call createCacheFile to reserve a uniquely named file, write to
 * it, then call putPath to record it, which rewrites index.dat. pruneCache later deletes .xml and
 * .png files in the home directory that the index does not list.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;

import com.qm.browser.utils.StorageDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Singleton over two static maps. cacheMap maps a remote URL to an absolute cache file path and is
 * also the lock for loadIndex and putPath. assetMap maps keys from imagemapping.properties to
 * asset URLs.
 */
public class NavigationImageIndex {

    private static NavigationImageIndex instance;

    /* 上下文 */
    private Context context;

    /** 圖片索引對照表 */
    private static Map<String, String> cacheMap = new HashMap<String, String>();

    /** 素材庫索引 */
    private static Map<String, String> assetMap = new HashMap<String, String>();

    /** 私有構造方法 */
    private NavigationImageIndex(Context context) {
        this.context = context;
        // Runs only when getInstance builds the single instance; later changes that pruneCache
        // makes to index.dat are not read back into cacheMap.
        loadIndex();
    }

    /** 得到單例 */
    public static NavigationImageIndex getInstance(Context context) {
        if (instance == null) {
            instance = new NavigationImageIndex(context);
        }
        return instance;
    }

    /** 載入索引 */
    private void loadIndex() {
        try {
            synchronized (cacheMap) {
                // clear asset map
                assetMap.clear();

                // load asset map
                AssetManager am = context.getResources().getAssets();
                // Names of the files directly under assets/images, used to drop mapping entries
                // whose image is not bundled.
                String[] files = am.list("images");

                List<String> fileList = Arrays.asList(files);

                InputStream is = am.open("conf/imagemapping.properties");

                Properties properties = new Properties();
                properties.load(is);

                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    String value = (String) entry.getValue();
                    // Only the file name after the last slash is compared, e.g. a value ending in
                    // "/images/a.png" is kept when assets/images holds a.png.
                    String fileName = value.substring(value.lastIndexOf("/") + 1);

                    if (fileList.contains(fileName)) {
                        assetMap.put((String) entry.getKey(),
                                (String) entry.getValue());
                    }
                }

                // close stream
                is.close();

                // clear cache map
                cacheMap.clear();

                // load cache map
                InputStream fis = new FileInputStream(getIndexFile());

                Properties cacheProperties = new Properties();
                cacheProperties.load(fis);

                for (Map.Entry<Object, Object> entry : cacheProperties.entrySet()) {
                    // check file exists
                    File cacheFile = new File((String) entry.getValue());
                    // Entries whose file was deleted are dropped here, and the next saveIndex also
                    // removes them from index.dat.
                    if (cacheFile.exists()) {
                        cacheMap.put((String) entry.getKey(),
                                (String) entry.getValue());
                    }
                }

                // close stream
                fis.close();
            }
        }
        catch (Exception e) {
            // Any failure, including a missing home dir, leaves the cache map empty; the asset
            // map keeps what had loaded.
            cacheMap.clear();
        }
    }

    /** 得到 index 檔案引用 */
    private static File getIndexFile() {
        File file = null;

        // Returns null when there is no home directory or index.dat cannot be created; callers
        // then fail inside their own try blocks.
        File homeDir = StorageDirs.getHomeDir();
        if (homeDir != null) {
            file = new File(homeDir, "index.dat");
            // A missing index is created empty, so the first load reads zero entries instead of
            // failing.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                }
                catch (Exception e) {
                    return null;
                }
            }
        }

        return file;
    }

    /** 保存索引 */
    private void saveIndex() {
        try {
            Properties properties = new Properties();
            // Rewrites index.dat from the whole in-memory map, so after every putPath the file
            // mirrors cacheMap.
            FileOutputStream out = new FileOutputStream(getIndexFile());

            for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
            properties.store(out, "index file");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 解析圖片路徑 */
    public String resolvePath(String url) {
        String path = null;

        // A null or empty URL resolves to null.
        if (url != null && !url.equals("")) {
            String cacheMapResult = cacheMap.get(url);
            if (cacheMapResult == null) {

                String assetMapResult = assetMap.get(url);
                if (assetMapResult == null) {
                    // URLs that already point into the APK assets pass through unchanged; any
                    // other unmapped URL yields null.
                    if (url.startsWith("file:///android_asset")) {
                        path = url;
                    }
                }
                else {
                    path = assetMapResult;
                }
            }
            else {
                path = cacheMapResult;
            }
        }

        return path;
    }

    /** 得到一個可用的緩存檔案 */
    public String createCacheFile(String remoteUrl, String ext) {
        String path = null;
        // Without a home directory the result is null and no file is created.
        File homeDir = StorageDirs.getHomeDir();
        if (homeDir != null) {
            Random random = new Random();
            File file = null;

            // Tries random non-negative int names with the given extension, such as 12345.xml,
            // until one does not exist; creating the file empty keeps that name reserved.
            do {
                file = new File(homeDir,
                        random.nextInt(Integer.MAX_VALUE) + ext);
            }
            while (file.exists());

            try {
                file.createNewFile();
                path = file.getAbsolutePath();
            }
            catch (IOException e) {
                return null;
            }
        }
        return path;
    }

    /** 修剪緩存檔案 */
    public void pruneCache() {
        try {
            // Works on index.dat directly; cacheMap in memory is left as it is.
            FileInputStream fis = new FileInputStream(getIndexFile());

            Properties properties = new Properties();
            properties.load(fis);

            try {
                fis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            File homeDir = StorageDirs.getHomeDir();
            if (homeDir.isDirectory()) {
                for (File file : homeDir.listFiles()) {
                    // Any .xml or .png file in the home directory that the index does not list is
                    // deleted; index.dat and files with other extensions survive the name test.
                    if (!properties.containsValue(file.getAbsolutePath())) {
                        if (file.exists() && file.isFile()
                                && (file.getName().endsWith(".xml") || file
                                        .getName().endsWith(".png"))) {
                            file.delete();
                        }
                    }
                }

                // Next, index entries whose file is gone, is not a regular file, or is not .xml or
                // .png are removed, so the rewritten index lists only files that survived the
                // sweep.
                Iterator<Object> it = properties.values().iterator();
                while (it.hasNext()) {
                    String path = (String) it.next();
                    // check file exists
                    File file = new File(path);
                    if (!file.exists() || !file.isFile()
                            || !(path.endsWith(".xml") || path.endsWith(".png"))) {
                        it.remove();
                    }
                }

                FileOutputStream out = new FileOutputStream(getIndexFile());
                properties.store(out, "index file");

                try {
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 儲存圖片路徑到緩存檔案 */
    public void putPath(String url, String path) {
        synchronized (cacheMap) {
            // A null path is ignored, which leaves any earlier mapping for the URL in place.
            if (path != null) {
                cacheMap.put(url, path);
                // Saving while holding the cacheMap lock means no other putPath changes the map
                // during the write.
                saveIndex();
            }
        }
    }
}

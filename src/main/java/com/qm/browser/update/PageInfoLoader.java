/*
 * Fetches page settings by posting a request object to the URL stored under pageinfo_server, then
 * checks the echoed tag and a status code before saving values into AppConfig. A home URL, search
 * engine, logo URL or limited welcome URL is saved only when it is non-empty and differs from the
 * current one. A changed image URL also triggers a download into the app's files directory,
 * followed by rescaling to the screen size and rewriting as PNG. Errors are printed and swallowed.
 */
package com.qm.browser.update;

import android.content.Context;
import android.graphics.Bitmap;

import com.qm.browser.config.AppConfig;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DeviceInfo;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.ImageUtils;
import com.qm.browser.utils.JsonPoster;
import com.qm.browser.utils.NetworkTypeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

public class PageInfoLoader  {
    private Context context;
    private PageInfoParams params;

    public PageInfoLoader(Context pContext) {
        this.context = pContext;
        this.params = new PageInfoParams();
    }

    /**
     * The fields are filled once, when the loader is constructed; tag is also compared against the
     * response in parsePageInfo.
     */
    private class PageInfoParams {
        private String tag = "SDFQ34RKL";
        private String cacheKey = "pageinfo";
        private String channel = AppConfig.getChannel();
        private String deviceId = AppConfig.getDeviceId();
        private String clientId =  SessionCache.getInstance().getSessionId();

        public PageInfoParams() {
        }
    }

    /**
     * Overwrites the downloaded image in place: it decodes the image, scales it to the screen
     * width and height from DeviceInfo, and writes it back as PNG, which ignores the quality
     * argument.
     */
    private void processLogoFile(File file) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file.getPath());
        } catch (Exception lException) {
            lException.printStackTrace();
        }

        Bitmap bitmap = ImageUtils.decodeBitmapSafely(inputStream);
        bitmap = ImageUtils.scaleBitmap(bitmap, DeviceInfo.peekInstance().getScreenWidth(), DeviceInfo.peekInstance().getScreenHeight());

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);

            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the image at url as fileName under files/maopaobrw/logo through a .dt temp file, which
     * is renamed over any older copy once the whole body is read.
     */
    private void downloadLogo(String url, final String fileName) {

        String filepath = context.getFilesDir().getPath() + "/maopaobrw/logo/";
        File dir = new File(filepath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File destinationTempFile = new File(filepath + fileName + ".dt");
        if (!destinationTempFile.exists()) {
            try {
                destinationTempFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            //start download the logo file
            URL myURL = new URL(url);

            HttpURLConnection connection = null;
            // When NetworkTypeUtils reports type 1, the request goes through the default proxy
            // host and port from android.net.Proxy.
            if (NetworkTypeUtils.getNetworkType(DialogUtils.appContext) == 1) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    android.net.Proxy.getDefaultHost(), android.net
                    .Proxy.getDefaultPort()));
                connection = (HttpURLConnection) myURL.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) myURL.openConnection();
            }

            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            String contentType = connection.getContentType(); // 只保存 png 和 jpeg 图片
            // Any other or missing content type skips the copy, leaving the temp file empty and
            // the existing image untouched.
            if (contentType != null && (contentType.equalsIgnoreCase("image/png") || contentType.equalsIgnoreCase
                ("image/jpeg"))) {

                BufferedInputStream inputStream = null;
                BufferedOutputStream outputStream = null;
                byte[] buffer = new byte[4096];

                int length;
                inputStream = new BufferedInputStream(connection.getInputStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(destinationTempFile));

                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

                inputStream.close();
                outputStream.close();
                connection.disconnect();

                File destinationFile = new File(filepath + fileName);
                // The old file is removed first because renameTo can fail when the target already
                // exists.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
                destinationTempFile.renameTo(destinationFile);
                //scale and re-encode the logo file
                processLogoFile(destinationFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Whatever key is read, a changed value is saved through setHomeUrl. A missing key makes
     * getString throw, which is caught and reported as false.
     */
    private boolean saveValueIfChanged(JSONObject jsonObject, String key, String oldValue) {
        try {
            String myHomeUrl = jsonObject.getString(key);
            if (myHomeUrl != null && !myHomeUrl.equals("") && !myHomeUrl.equals(oldValue)) {
                AppConfig.setHomeUrl(myHomeUrl);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the value under the same key it was read from. Returns true only when the value was
     * non-empty and different from oldValue; callers use this to decide whether to fetch an image.
     */
    private boolean saveNamedValueIfChanged(JSONObject jsonObject, String key, String oldValue) {
        try {
            String value = jsonObject.getString(key);
            if (value != null && !value.equals("") && !value.equals(oldValue)) {
                AppConfig.putString(key, value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void loadPageInfo() {
        String url = AppConfig.getMetaDataString("pageinfo_server");
        JsonPoster poster = JsonPoster.create(url);
        try {
            parsePageInfo(poster.postJson(params, String.class, context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parsePageInfo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String code = jsonObject.getString("code");
            String tagInResponse = jsonObject.getString("tag");
            String tagInRequest = params.tag;
            // A response whose tag differs from the request's is dropped before the code is
            // checked, so nothing is saved.
            if (!tagInRequest.equals(tagInResponse)) {
                return;
            }
            //如果出现服务器端错误
            if (code.equals("500")) {
                return;
            }
            //如果出现session过期,则让session失效
            if (code.equals("491")) {
                SessionCache.getInstance().invalidate();
                return;
            }

            // The home URL and search engine results are ignored; only the two image URLs lead to
            // a download. For example, if the stored logo URL equals the new one, no image request
            // is made; with no stored welcome URL (null), any non-empty value counts as changed.
            saveValueIfChanged(jsonObject, AppConstants.homeWebUrlKey, AppConfig.getHomeUrl());
            saveNamedValueIfChanged(jsonObject, AppConstants.searchEngineKey, AppConfig.getSearchEngine());
            if (saveNamedValueIfChanged(jsonObject,AppConfig.logoUrlKey, AppConfig.getLogoUrl())) {
                downloadLogo(jsonObject.getString(AppConfig.logoUrlKey), AppConstants.logoFileName);
            }
            if (saveNamedValueIfChanged(jsonObject,AppConfig.limitWelcomeUrlKey, AppConfig.getString(AppConfig.limitWelcomeUrlKey, null))) {
                downloadLogo(jsonObject.getString(AppConfig.limitWelcomeUrlKey), AppConstants.limitLogoFileName);
            }
            // getLong throws when either time is missing, which skips the rest, including the
            // pageinfoupdata timestamp, while values saved above stay saved.
            AppConfig.putLong(AppConstants.limitStartTimeKey, jsonObject.getLong(AppConstants.limitStartTimeKey));
            AppConfig.putLong(AppConstants.limitEndTimeKey, jsonObject.getLong(AppConstants.limitEndTimeKey));

            AppConfig.putLong("pageinfoupdata", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Posts a request object to a recommendation URL read from app metadata. It then replaces every
 * stored input record of type 2 with the name and URL pairs from the JSON array that comes back.
 * Any failure is printed and swallowed, so callers get no signal of success or failure.
 */
package com.qm.browser.update;

import android.content.Context;

import com.qm.browser.config.AppConfig;
import com.qm.browser.input.InputRecords;
import com.qm.browser.session.SessionCache;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.JsonPoster;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得 推荐链接
 */

public class HotLinksLoader {
    private HotLinksParams params;
    private Context context;


    public HotLinksLoader (Context pContext) {
        this.context = pContext;
        params = new HotLinksParams();

    }

    /**
     * The values are captured when the loader is built, so a session ID that changes later is not
     * sent by this instance.
     */
    private class HotLinksParams {
        private String tag = "SDFQ34RKL";
        private String cacheKey = "hotLinks";
        private String channel = AppConfig.getChannel();
        private String deviceId = AppConfig.getDeviceId();
        private String clientId = SessionCache.getInstance().getSessionId();

        public HotLinksParams() {
        }
    }

    public void loadHotLinks() {
        String url = AppConfig.getMetaDataString(AppConstants.recommendUrlKey);
        JsonPoster poster = JsonPoster.create(url);
        try {
            parseHotLinks(poster.postJson(params, String.class, context));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void parseHotLinks(String data) {
        try {
            JSONArray array = new JSONArray(data);
            // The delete runs before any entry is read, so an entry missing linkName or linkUrl
            // leaves only the entries ahead of it stored.
            InputRecords.deleteByType(context.getContentResolver(), 2);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String linkName = object.getString("linkName");
                String url = object.getString("linkUrl");
                InputRecords.insertRecordWithType(context.getContentResolver(), linkName, url,
                    2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

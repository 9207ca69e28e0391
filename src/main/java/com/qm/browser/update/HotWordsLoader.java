/*
 * Posts a request object to a hot-word URL read from app metadata. It then replaces every stored
 * input record of type 3 with the word and URL pairs from the JSON array that comes back. Any
 * failure is printed and swallowed, so callers get no signal of success or failure.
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
 * 获得 热词
 */

public class HotWordsLoader {
    private HotWordsParams params;
    private Context context;

    public HotWordsLoader (Context pContext) {
        this.context = pContext;
        params = new HotWordsParams();

    }


    public void loadHotWords() {
        String url = AppConfig.getMetaDataString(AppConstants.hotwordUrlKey);
        JsonPoster poster = JsonPoster.create(url);
        try {
            parseHotWords(poster.postJson(params, String.class, context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseHotWords(String data) {
        try {
            JSONArray array = new JSONArray(data);
            // The delete runs before any entry is read, so an entry missing hotWord or url leaves
            // only the entries ahead of it stored.
            InputRecords.deleteByType(context.getContentResolver(), 3);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String hotWord = object.getString("hotWord");
                String url = object.getString("url");
                InputRecords.insertRecordWithType(context.getContentResolver(), hotWord, url,
                    3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The values are captured when the loader is built, so a session ID that changes later is not
     * sent by this instance.
     */
    private class HotWordsParams {
        private String tag = "SDFQ34RKL";
        private String cacheKey = "hotWords";
        private String channel = AppConfig.getChannel();
        private String deviceId = AppConfig.getDeviceId();
        private String clientId =  SessionCache.getInstance().getSessionId();

        public HotWordsParams() {
        }
    }
}

/*
 * Holds the fields of one update-server reply; code arrives as a string and is parsed to int.
 * Parsing stops at the first missing or malformed key and the exception is only printed, so later
 * fields keep defaults: without "updatemsg", updateMessage, downloadUrl and serverTime stay null,
 * null and 0.
 */
package com.qm.browser.update;

import org.json.JSONObject;

public class UpdateInfo {

    public String tag;
    public int code;
    public int browserVersion;
    public String fileName;
    public int updateType;
    public String updateMessage;
    public String downloadUrl;
    public long serverTime;

    public UpdateInfo(JSONObject data) {
        try {
            tag = data.getString("tag");
            code = Integer.parseInt(data.getString("code"));
            browserVersion = data.getInt("browserver");
            fileName = data.getString("browsername") + ".apk";
            updateType = data.getInt("updatetype");
            updateMessage = data.getString("updatemsg");
            downloadUrl = data.getString("updateurl");
            serverTime = data.getLong("servertime");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Keeps process-wide browser settings in one lazily created AppConfig backed by the default
 * SharedPreferences, and its static getters and setters each read or commit one key. Product
 * values such as browser id, version, feature bits, home page and search engine are parsed once
 * from the asset xml/appinfo.xml, where saved preferences override several of them. A channel
 * string is built from the asset skymobi_a plus optional Build fields. Several setters call
 * notifyListeners so registered ConfigListener objects learn the changed key. Without an earlier
 * getInstance(Context), static accessors build the instance from DialogUtils.appContext, which
 * must already be set.
 */
package com.qm.browser.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.qm.browser.systemsetting.BrightnessManager;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DialogUtils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * 同一进程内共享配置类
 */
public  class AppConfig {
	/**
	 * Created on the first getInstance call and dropped by release(). The first context passed in
	 * is the one kept, and later context arguments are ignored while this instance exists.
	 */
	private static AppConfig instance = null;//装载了homePage版本号，browserId,searchEngine入口网址，searchEngine名称等信息
	/**
	 * Held only as an in-memory static and never written to preferences. It survives release() but
	 * is lost when the process ends.
	 */
	private static Boolean adClosed = false;

	/**
	 * These names are matched against the name attribute of info tags in xml/appinfo.xml.
	 * logoUrlKey and limitWelcomeUrlKey also serve as the preference keys that override those two
	 * asset values. They are public and non-final, so reassigning one changes what loadAppInfo
	 * matches.
	 */
	public static String browserIdKey = "browserid";
	public static String versionKey = "version";
	public static String aboutKey = "about";
	public static String searchEngineKey = "searchengine";
	public static String homeWebUrlKey = "homeweburl";
	public static String logoUrlKey = "logourl";
	public static String limitWelcomeUrlKey = "limitwelcomeurl";
	public static String featureKey = "feature";
	public static String staSwitchKey = "staswitch";
	public static String staSpaceKey = "staspace";
	
	/**
	 * Used for preferences, assets and the package manager; the instance keeps the context it was
	 * built with for its whole lifetime.
	 */
	private Context context = null;
	private SharedPreferences preferences = null;
	/**
	 * Filled by loadAppInfo and left null when the matching info tag is absent or the load fails.
	 */
	private String homePage = null;
	private String version = null;
	private String browserId = null;
	private String about = null;
	private String searchEngine = null;
	private String logoUrl = null;
	private String limitWelcomeUrl = null;
	/**
	 * Kept as the raw attribute text, and getFeatureValue parses it again on every call.
	 */
	private String featureValue = null;
	private String skymobiValue = null;
	private String staSwitch = null;
	private String staSpace = null;
	/**
	 * Set by loadPackageInfo and reused by loadApplicationInfo to look up meta-data.
	 */
	private String packageName = null;
	private PackageInfo packageInfo = null;
	private ApplicationInfo applicationInfo = null;
	/**
	 * Becomes true only after the whole of appinfo.xml is parsed without an exception. Until then,
	 * each getter that checks it retries the load.
	 */
	private boolean appInfoLoaded = false;
	/**
	 * Set only on paths that finish building skymobiValue. An empty asset or an empty SKYMOBI_A
	 * leaves it false, so getChannel reads the asset again on its next call.
	 */
	private boolean skymobiLoaded = false;
	/**
	 * Set to null by clearListeners, after which register, unregister and notify do nothing on
	 * this instance.
	 */
	private HashSet<ConfigListener> listeners;
	

	/**
	 * 构造函数
	 * @param context 非空
	 */
	private AppConfig(Context context) {
		this.context = context;
		// Uses the app's default preferences file, so every key written here shares a namespace
		// with any other code that uses the default preferences.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		listeners = new HashSet<ConfigListener>();
	}
	
	public static void setListPagePath(String value){
		AppConfig.putString("listpage_url", value);
	}
	public static String getListPagePath(String defaultValue){
		return AppConfig.getString("listpage_url", defaultValue);
	}
	public static void setSavedCurrentTabIndex(int i){
		AppConfig.putInt("currentTabCount", i);
	}
	public static int getSavedCurrentTabIndex(int defaultValue){
		return AppConfig.getInt("currentTabCount", defaultValue);
	}
	public static void setSavedTabCount(int i){
		AppConfig.putInt("tabCount", i);
	}
	public static int getSavedTabCount(int defaultValue){
		return AppConfig.getInt("tabCount", defaultValue);
	}
	public static void setSavedTabUrl(int i, String url){
		// Each tab URL gets its own key built from the index, so index 2 becomes "tabId2". Writing
		// a smaller tab count does not delete the keys of higher indexes.
		AppConfig.putString("tabId" + i, url);
	}
	public static String getSavedTabUrl(int i, String defaultValue){
		return AppConfig.getString("tabId" + i, defaultValue);
	}
	public static void setHomeWebUrl(String homeWebUrl) {
		AppConfig.putString(AppConstants.homeWebUrlKey, homeWebUrl);
	}

	public static void setBrowserVersion(String version) {
		AppConfig.putString(AppConstants.browserVersionKey, version);
	}
	
	public static void setFirstLogin(boolean b) {
		AppConfig.putBoolean("firstLogin", b);
	}
	
	public static boolean getFirstLogin(boolean defaultValue) {
		return AppConfig.getBoolean("firstLogin", defaultValue);
	}
	
	public static void setNormalExit(boolean b) {
		AppConfig.putBoolean("lastExitSuccess", b);
	}
	
	public static boolean isNormalExit(boolean defaultValue) {
		return AppConfig.getBoolean("lastExitSuccess", defaultValue);
	}

	public static void setFirstLaunch(boolean b) {
		AppConfig.putBoolean("firstLaunch", b);
	}

	public static boolean isFirstLaunch(boolean defaultValue) {
		return AppConfig.getBoolean("firstLaunch", defaultValue);
	}

	/**
	 * 记录会话开始时间
	 */
	public static void startSession() {
		// Stored as milliseconds since the epoch from System.currentTimeMillis.
		AppConfig.putLong("sessionStartTime", System.currentTimeMillis());
	}

	public static void setTrackingEnabled(boolean b) {
		AppConfig.putBoolean("trackingEnabled", b);
	}
	
	
	/*
	 *全屏模式
	 */
	public static void setFullScreen(boolean b){
		AppConfig.putBoolean("fullScreenMode", b);
	}
	public static boolean isFullScreen(boolean defaultValue){
	return AppConfig.getBoolean("fullScreenMode", defaultValue);
	}

	/**
	 * 取得设置类实例
	 * @return 设置类实例
	 */
	public static AppConfig getInstance(Context context) {
		// Once an instance exists, the context argument has no effect, so a later call with an
		// Activity context still returns the instance built with the first context.
		if (AppConfig.instance == null) {
			AppConfig.instance = new AppConfig(context);
		}
		return AppConfig.instance;
	}
	
	/**
	 * 释放
	 */
	public static void release() {
		// Listeners are cleared before the instance is dropped. The next static call then builds a
		// fresh instance with an empty listener set and parses appinfo.xml again.
		if (AppConfig.instance != null){
			AppConfig.instance.clearListeners();
			AppConfig.instance = null;
		}
	}
	
	/**
	 * 添加监听器
	 * @param listener
	 */
	public static void addListener(ConfigListener listener) {
		// Goes through the private getInstance(), so it may create the instance from
		// DialogUtils.appContext.
		getInstance().registerListener(listener);
	}
	
	/**
	 * 移除监听器
	 * @param listener
	 */
	public static void removeListener(ConfigListener listener) {
		getInstance().unregisterListener(listener);
	}
	
	/**
	 * 设置内部标志
	 * @param flag 标志
	 */
	public static void setAdClosed(Boolean flag) {
		AppConfig.adClosed = flag;
	}
	public static Boolean isAdClosed() {
		return AppConfig.adClosed ;
	}

	/**
	 * 设置整型属性
	 * @param key
	 * @param value
	 */
	public static void putInt(String key, int value) {
		// Each put opens its own editor and commits synchronously on the calling thread before
		// returning. Several puts in a row therefore mean several separate disk writes.
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * 设置长整型属性
	 * @param key
	 * @param value
	 */
	public static void putLong(String key, long value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * 设置字符串型属性
	 * @param key
	 * @param value
	 */
	public static void putString(String key, String value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putString(key, value);
		// A null value acts like removing the key. A later loadAppInfo then falls back to the
		// asset value for the keys it overrides from preferences.
		editor.commit();
		
	}
	
	/**
	 * 设置布尔型属性
	 * @param key
	 * @param value
	 */
	public static void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getInstance().preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
		
	}
	
	/**
	 * 设置是否第一次使用
	 * @param appFirst
	 */
	public static void setAppFirst(boolean appFirst) {
		putBoolean("appfirst", appFirst);
	}
	
	/**
	 * 是否第一次进入
	 * @param defaultValue
	 * @return
	 */
	public static boolean getAppFirst(boolean defaultValue) {
		return getBoolean("appfirst", defaultValue);
	}
	
	/**
	 * 取得整型属性
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getInt(String key, int defaultValue) {
		// If the key holds a value of another type, SharedPreferences throws ClassCastException
		// rather than returning the default.
		return getInstance().preferences.getInt(key, defaultValue);
	}
	public static void setSystemImageNewFunction(int i) {
		AppConfig.putInt("PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION", i);
	}
	
	public static int getSystemImageNewFunction(int defaultValue) {
		return AppConfig.getInt("PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION", defaultValue);
	}
	
	
	public static void saveSkinId(int skinCurrentId) {
		AppConfig.putInt("SkinCurrentId", skinCurrentId);
	}
	
	public static int getSkinId(int defaultValue) {
		return AppConfig.getInt("SkinCurrentId", defaultValue);
	}
	
	public static int getMoreNewState(int defaultValue) {
		return AppConfig.getInt("PREFERENCES_DIALOG_TITLE_NEW_FUNCTION", defaultValue);
	}
	
	public static void setMoreNewState(int i) {
		AppConfig.putInt("PREFERENCES_DIALOG_TITLE_NEW_FUNCTION", i);
	}
	/**
	 * 取得长整型属性
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getLong(String key, long defaultValue) {
		return getInstance().preferences.getLong(key, defaultValue);
	}
	
	/**
	 * 取得字符串型属性
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getString(String key, String defaultValue) {
		return getInstance().preferences.getString(key, defaultValue);
	}
	
	/**
	 * 取得布尔型属性
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return getInstance().preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * 检测对应Mask的功能是否Enabled
	 * @param mask 指定的功能Mask
	 * @return 布尔型（是否）
	 */
	public static boolean isEnabled(int mask) {
		boolean ret;
		
		// Mask 0x00000010 is read in the positive sense: it is true only when all its bits are set
		// in the feature value. Every other mask is inverted: it is true unless all its bits are
		// set. With feature value 16, isEnabled(0x10) is true because 16 & 16 == 16, and
		// isEnabled(0x4) is true because 16 & 4 == 0. With feature value 20, isEnabled(0x4) is
		// false. Mask 0 always yields false, since x & 0 == 0.
		if (mask == 0x00000010 && (getFeatureValue() & mask) == mask) {
			ret = true;
		} else if (mask == 0x00000010) {
			ret = false;
		} else if ((getFeatureValue() & mask) == mask) {
			ret = false;
		} else {
			ret = true;
		}		
		return ret;
	}
	
	/**
	 * 设置hompage
	 * @param homePage 非空
	 */
	public static void setHomeUrl(String homePage) {
		// The cached field, the preference and the listeners are updated in that order. Listeners
		// that call getHomeUrl() therefore already see the new value.
		getInstance().homePage = homePage;
		putString(AppConstants.homeWebUrlKey, homePage);
		getInstance().notifyListeners(AppConstants.homeWebUrlKey);
	}
	
	
	/**
	 * 该应用的版本号
	 * @return 版本号
	 */
	public static String getCurrentVersion() {
		// Returns null if appinfo.xml could not be read or has no version entry.
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		return getInstance().version;
	}

	/**
	 * 该应用的browserId!
	 * @return browserId
	 */
	public static String getDeviceId() {
		// Comes only from the asset file; no preference overrides it.
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		return getInstance().browserId;
	}

	/**
	 * Feature
	 * @return featureValue 
	 */
	public static int getFeatureValue() {
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		// A missing feature entry counts as 0, which makes every mask other than 0x10 report
		// enabled in isEnabled.
		if (getInstance().featureValue == null) {
			return 0;
		}
		// Parses decimal text only, so "16" gives 16. Non-numeric text such as "0x10" makes
		// parseInt throw NumberFormatException to the caller.
		return Integer.parseInt(getInstance().featureValue);
	}
	
	public static String getDefaultSwitches(){
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		// Comes from the preference under AppConstants.swcKey when one is saved, otherwise from
		// the asset.
		return getInstance().staSwitch;
	}
	
	public static String getDefaultSpace(){
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		return getInstance().staSpace;
	}
	
	public void notifyListeners(String key){
		if (listeners != null){
			// Walks the HashSet in no fixed order on the caller's thread. A listener that adds or
			// removes listeners inside onConfigChanged makes the iterator throw
			// ConcurrentModificationException.
			Iterator<ConfigListener> iterator = listeners.iterator();
			while(iterator.hasNext()){
				iterator.next().onConfigChanged(key);
			}
		}
	}
	
	public void registerListener(ConfigListener listener){
		// Equality follows the listener's equals and hashCode, so a listener already registered is
		// not added a second time.
		if (listeners != null && !listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void unregisterListener(ConfigListener listener){
		if(listeners != null && listeners.contains(listener)){
			listeners.remove(listener);
		}
	}
	
	private void clearListeners(){
		if (listeners != null){
			listeners.clear();
			// Nulling the set turns every later listener call on this detached instance into a
			// no-op.
			listeners = null;
		}
	}
	
	//////////////////////////////////// 以下部分是browser需要使用的接口 //////////////////////////////////////////
	private static AppConfig getInstance(){
		if (instance == null) {
			// DialogUtils.appContext must be non-null here, because the constructor passes it
			// straight to PreferenceManager.
			instance = new AppConfig(DialogUtils.appContext);
		}
		return instance;
	}
	
	/**
	 * 重新读取AppInfo信息
	 */
	public static void reload() {
		// loadAppInfo returns at once when appInfoLoaded is already true. After a successful load,
		// this call therefore re-reads nothing, and it only retries after an earlier failed
		// attempt.
		getInstance().loadAppInfo();		
	}

	public static boolean getFristEntryBrowser(boolean defaultValue) {
		// The key literal keeps this spelling; changing it would orphan values already saved under
		// it.
		return AppConfig.getBoolean("frist_entry_browser", defaultValue);		
	}
	
	public static void setFristEntryBrowser(boolean isFirstEntryBrowser){
		AppConfig.putBoolean("frist_entry_browser", isFirstEntryBrowser);
	}
	
	/**
	 * 
	 * 是否为首次创建快捷方式
	 */
	public static void setCreateShortcutFirstCreate(boolean isFirst){
		putBoolean("CREATE_SHORTCUT_FIRST_CREATE", isFirst);
	}
	public static boolean getCreateShortcutFirstCreate(boolean defaultValue){
		return getBoolean("CREATE_SHORTCUT_FIRST_CREATE", defaultValue);
	}
	/**
	 * 
	 * 是否已经创建快捷方式
	 */
	public static void setCreateShortcutAlready(boolean isCreated){
		putBoolean("CREATE_SHORTCUT_ALREADY", isCreated);
	}
	public static boolean getCreateShortcutAlready(boolean defaultValue ){
		return getBoolean("CREATE_SHORTCUT_ALREADY", defaultValue);
	}
	
	
	public static String getHomeWebUrl(String defaultValue) {
		// Reads only the preference and returns defaultValue when it is unset, with no fallback to
		// the asset. setHomeWebUrl writes this key without touching the cached homePage or
		// notifying listeners.
		return AppConfig.getString(AppConstants.homeWebUrlKey, defaultValue);
	}

	public static String getHomeUrl() {
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		// Returns the cached value, which setHomeUrl updates directly and loadAppInfo fills from
		// the preference or the asset.
		return getInstance().homePage;
	}
	
	public static String getLogoUrl() {
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		return getInstance().logoUrl;
	}

	public static String getSearchEngine() {
		if (!getInstance().appInfoLoaded) {
			getInstance().loadAppInfo();
		}
		return getInstance().searchEngine;
	}
	
	public static String getChannel() {
		if (!getInstance().skymobiLoaded) {
			getInstance().loadSkymobi();
		}
		// Returns null when the skymobi_a asset is missing or empty.
		return getInstance().skymobiValue;
	}

	/**
	 * 
	 * setMopoAppStoreExist:(设置应用商店调用返回标志). <br/>
	 */
	public static void setMopoAppStoreExist(boolean b) {
		putBoolean("mopoAppStoreExist", b);
	}
	
	/**
	 * 
	 * getMetaDataInt:(从应用的Manifest.xml中获取metaData).
	 *
	 * @param key meta-data的名称
	 * @return 设定的默认值
	 */
	public static int getMetaDataInt(String key) {
		if (getInstance().applicationInfo == null) {
			getInstance().loadApplicationInfo();
		}
		// Returns 0 when the application info cannot be loaded. Bundle.getInt also returns 0 for
		// an absent key, so 0 does not distinguish the two cases. A null applicationInfo is looked
		// up again on every call.
		return (getInstance().applicationInfo != null) ? getInstance().applicationInfo.metaData.getInt(key) : 0;
	}
	
	/**
	 * 
	 * getMetaDataString:(从应用的Manifest.xml中获取metaData).
	 *
	 * @param key meta-data的名称
	 * @return 设定的默认值
	 */
	public static String getMetaDataString(String key) {
		if (getInstance().applicationInfo == null) {
			getInstance().loadApplicationInfo();
		}
		// Returns null both when the lookup fails and when the key is absent.
		return (getInstance().applicationInfo != null) ? getInstance().applicationInfo.metaData.getString(key) : null;
	}
	
	/**
	 * 
	 * getVersionCode:(从应用的Manifest.xml中获取VersionCode).
	 *
	 * @return VersionCode
	 */
	public static int getVersionCode() {
		if (getInstance().packageInfo == null) {
			getInstance().loadPackageInfo();
		}
		// Returns 0 when the package lookup fails, and the lookup is retried on each later call
		// while packageInfo stays null.
		return (getInstance().packageInfo != null) ? getInstance().packageInfo.versionCode : 0;
	}
	
	/**
	 * 
	 * getAppVersion:(从应用的Manifest.xml中获取VersionName).
	 *
	 * @return VersionName
	 */
	public static String getAppVersion() {
		if (getInstance().packageInfo == null) {
			getInstance().loadPackageInfo();
		}
		return (getInstance().packageInfo != null) ? getInstance().packageInfo.versionName : null;
	}
	
	/**
	 * 读取AppInfo信息
	 */
	private void loadAppInfo() {
		if (!appInfoLoaded){
			AssetManager am = context.getResources().getAssets();
			InputStream is = null;
			XmlPullParser parser = null;
			int eventType;
			try {
				is = am.open("xml/appinfo.xml");
				parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				// Starting at -1 makes the first loop pass skip tag handling and call
				// parser.next() to reach the first real event.
				eventType = -1;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				return;
			}
			String name = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only start tags named info are read, and their name attribute selects the field.
				// If a name repeats, the later tag overwrites the earlier value.
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("info")) {
						name = parser.getAttributeValue(null, "name");
						if (browserIdKey.equals(name)) {
							browserId = parser.getAttributeValue(null, "value");
						}
						else if (versionKey.equals(name)) {
							version = parser.getAttributeValue(null, "value");
						}
						else if (aboutKey.equals(name)) {
							about = parser.getAttributeValue(null, "value");
						}
						else if (searchEngineKey.equals(name)) {
							// A saved preference wins over the asset value whenever it is
							// non-null.
							String localSearchEngine = getString(AppConstants.searchEngineKey, null);
							if (localSearchEngine != null) {
								searchEngine = localSearchEngine;
							}
							else {
								searchEngine = parser.getAttributeValue(null, "value");
							}
						}
						else if (homeWebUrlKey.equals(name)) {
							// The home page preference key comes from AppConstants, not from
							// homeWebUrlKey. setHomeUrl writes that same key, so a saved home
							// page survives reload().
							String localHomeUrl = getString(AppConstants.homeWebUrlKey, null);
							if (localHomeUrl != null) {
								homePage = localHomeUrl;
							}
							else {
								homePage = parser.getAttributeValue(null, "value");
							}
							
						}
						else if (logoUrlKey.equals(name)) {
							String localLogoUrl = getString(logoUrlKey, null);
							if (localLogoUrl != null) {
								logoUrl = localLogoUrl;
							}
							else {
								logoUrl = parser.getAttributeValue(null, "value");
							}
						}
						else if (limitWelcomeUrlKey.equals(name)) {
							String localLimitWelcomeUrl = getString(limitWelcomeUrlKey, null);
							if (localLimitWelcomeUrl != null) {
								limitWelcomeUrl = localLimitWelcomeUrl;
							}
							else {
								limitWelcomeUrl = parser.getAttributeValue(null, "value");
							}
						}
						else if (featureKey.equals(name)) {
							// Taken only from the asset; no preference overrides the feature
							// value.
							featureValue = parser.getAttributeValue(null, "value");
						}
						else if (staSwitchKey.equals(name)){
							staSwitch = getString(AppConstants.swcKey,null);
							if (staSwitch == null){
								staSwitch = parser.getAttributeValue(null,"value");
							}
						}
						else if(staSpaceKey.equals(name)){
							// Comes from the preference under AppConstants.spaceKey first, and the
							// asset value is used only when none is saved.
							staSpace = getString(AppConstants.spaceKey,null);
							if (staSpace == null){
								staSpace = parser.getAttributeValue(null,"value");
							}
						}
					}
				}
				try {
					// On a parse error the stream is closed and the method returns. Fields set so
					// far keep their values, but appInfoLoaded stays false, so the next getter
					// parses the file again.
					eventType = parser.next();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						is.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					return;
				}
			}
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set only after a complete parse, which is what stops the getters from reloading.
			appInfoLoaded = true;
		}
	}
	
	/**
	 * 读取Skymobi信息
	 */
	private void loadSkymobi() {
		if (!skymobiLoaded){
			byte[] fileByte;
			try {
				InputStream inputStream = context.getAssets().open("skymobi_a");
				if (inputStream.available() == 0) {
					return;
				}
				// For an asset stream, available() is used as the whole length, and the buffer is
				// sized from it.
				fileByte = new byte[inputStream.available()];
				inputStream.read(fileByte);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Decodes with the platform default charset.
			String skymobiStr = new String(fileByte);
			// The content must contain an underscore. With none, indexOf gives -1 and subSequence
			// throws outside any try block. Content "1_abc" gives the flag "1".
			int split = skymobiStr.indexOf("_");
			String skymobiFlag = skymobiStr.subSequence(0, split).toString();
			if (skymobiFlag.equals("1")) {
				String skymobiA = null;
				try {
					// Reads these Build fields through reflection, because they exist only on some
					// builds. A missing field is caught, and the value then stays null.
					skymobiA = (String)Build.class.getField("SKYMOBI_A").get(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String skymobiProject = null ;
				if (skymobiA == null || skymobiA.equals("")) {
					// This path returns before skymobiLoaded is set, so each getChannel call
					// rebuilds the value from the asset.
					skymobiValue = skymobiStr;
					return ;
				}else{
					try {
						skymobiProject = (String)Build.class.getField("SKYMOBI_PROJECT").get(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (skymobiProject == null || skymobiProject.equals("")) {
						// With SKYMOBI_A "A1" and no project, the value is "1_A1_". With project
						// "P2", the branch below gives "1_A1_!P2_".
						skymobiValue = "1_" + skymobiA + "_";
					}else {
						skymobiValue = "1_" + skymobiA + "_!" + skymobiProject + "_";
					}
				}
			}else {
				skymobiValue = skymobiStr ;
			}
			skymobiLoaded = true;
		}
	}

	/**
	 * 获取 PackageInfo
	 */
	private void loadPackageInfo() {
		try {
			packageName = context.getPackageName();
			// Flags 0 request no extra data. On failure packageInfo stays null, and getVersionCode
			// and getAppVersion fall back to 0 and null.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取 ApplicationInfo
	 */
	private void loadApplicationInfo() {
		try {
			if (packageName == null) {
				// Fills packageName first, because the meta-data lookup needs it.
				loadPackageInfo();
			}
			// GET_META_DATA is required for applicationInfo.metaData to be populated.
			applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setJavaScriptEnabled(boolean enabled) {
		AppConfig.putBoolean("BrowserEnableJavascript", enabled);
		// Notified after the commit, so a listener that reads this key sees the new value. Not
		// every setter notifies: image quality, brightness, night mode and the exit options change
		// silently.
		getInstance().notifyListeners("BrowserEnableJavascript");
	}
	public static boolean isJavaScriptEnabled(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnableJavascript", defaultValue);
	}
	
	
	public static void setImageQuality(String defaultImageSetting) {
		AppConfig.putString("DefaultImageSetting", defaultImageSetting);
	}
	public static String getImageQuality(String defaultValue) {
		return AppConfig.getString("DefaultImageSetting", defaultValue);
	}
	
	public static void setZoomDensity(String defaultZoomLevel) {
		AppConfig.putString("DefaultZoomLevel", defaultZoomLevel);
		getInstance().notifyListeners("DefaultZoomLevel");
	}
	public static String getDefaultZoom(String defaultValue) {
		return AppConfig.getString("DefaultZoomLevel", defaultValue);
	}
	
	public static void setBrightnessCheckbox(boolean brightnessCheckbox) {
		AppConfig.putBoolean("BrightnessCheckbox", brightnessCheckbox);
	}
	public static boolean getBrightnessCheckbox(boolean defaultValue) {
		return AppConfig.getBoolean("BrightnessCheckbox", defaultValue);
	}
	
	public static void setImageEnabled(boolean enabled) {
		AppConfig.putBoolean("BrowserEnableImages", enabled);
		getInstance().notifyListeners("BrowserEnableImages");
	}
	public static boolean isLoadImages(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnableImages", defaultValue);
	}

	public static void setPasswordSave(boolean enabled) {
		AppConfig.putBoolean("BrowserEnablePasswords", enabled);
		getInstance().notifyListeners("BrowserEnablePasswords");
	}
	public static boolean isPasswordSave(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnablePasswords", defaultValue);
	}

	public static boolean isAcceptCookies(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnableCookies", defaultValue);
	}

	public static boolean isSaveFormData(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnableFormData", defaultValue);
	}

	public static void setPluginState(String state) {
		AppConfig.putString("BrowserEnablePlugins", state);
		getInstance().notifyListeners("BrowserEnablePlugins");
	}
	public static String getPluginState(String defaultValue) {
		return AppConfig.getString("BrowserEnablePlugins", defaultValue);
	}

	public static void setPluginsEnabled(boolean enabled) {
		AppConfig.putBoolean("BrowserEnablePluginsEclair", enabled);
		getInstance().notifyListeners("BrowserEnablePluginsEclair");
	}
	public static boolean isPluginsEnabled(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnablePluginsEclair", defaultValue);
	}

	public static boolean isUseWideViewPort(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserUseWideViewPort", defaultValue);
	}
	
	public static void setOverviewEnabled(boolean enabled) {
		AppConfig.putBoolean("BrowserLoadWithOverview", enabled);
		getInstance().notifyListeners("BrowserLoadWithOverview");
	}
	public static boolean isLoadWithOverview(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserLoadWithOverview", defaultValue);
	}

	public static void setBrowserSetAsDefault(boolean enabled) {
		AppConfig.putBoolean("BrowserSetAsDefault", enabled);
	}
	public static boolean getBrowserSetAsDefault(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserSetAsDefault", defaultValue);
	}

	public static String getBrowserHistorySize(String defaultValue){
		return AppConfig.getString("BrowserHistorySize", defaultValue);
	}

	public static void setExitBrowserHint(boolean enabled) {
		AppConfig.putBoolean("BrowserEnableExit", enabled);
	}
	public static boolean isExitBrowserHint(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnableExit", defaultValue);
	}

	public static void setExitClearHistory(boolean enabled) {
		AppConfig.putBoolean("BrowserExitClear", enabled);
	}
	public static boolean isExitClearHistory(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserExitClear", defaultValue);
	}

	public static void setCompleteExit(boolean enabled) {
		AppConfig.putBoolean("CompleteExit", enabled);
	}

	public static void setHomepage(String homepage) {
		AppConfig.putString("GeneralHomePage", homepage);
	}
	public static String getHomePageUrl(String defaultValue) {
		return AppConfig.getString("GeneralHomePage", defaultValue);
	}
	public static void setGeneralSearchUrl(String url) {
		AppConfig.putString("GeneralSearchUrl", url);
	}

	public static void setNightMode(boolean enabled) {
		AppConfig.putBoolean("BrowserModeNight", enabled);
	}
	public static boolean isNightMode(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserModeNight", defaultValue);
	}

	public static boolean getBrowserGetRoot(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserGetRoot", defaultValue);
	}

	public static void setBrowserScreenBrightNight(int i) {
		AppConfig.putInt("BrowserScreenBrightNight", i);
	}
	public static int getBrowserScreenBrightNight(int defaultValue) {
		return AppConfig.getInt("BrowserScreenBrightNight", defaultValue);
	}

	public static void setPrivateMode(boolean enabled) {
		AppConfig.putBoolean("BrowserEnableNoTrace", enabled);
	}
	public static boolean isPrivateMode(boolean defaultValue) {
		return AppConfig.getBoolean("BrowserEnableNoTrace", defaultValue);
	}

	/////// DialogNewFunction //////////////
	public static int getDialogNewFunction(int defaultValue) {
		return AppConfig.getInt("PREFERENCES_DIALOG_NEW_FUNCTION", defaultValue);
	}
	public static void setDialogNewFunction(int dialogNewFunction) {
		AppConfig.putInt("PREFERENCES_DIALOG_NEW_FUNCTION", dialogNewFunction);
	}
	
	public static int getToolbarNewFunction(int defaultValue) {
		return AppConfig.getInt("PREFERENCES_TOOLBAR_NEW_FUNCTION", defaultValue);
	}
	public static void setToolbarNewFunction(int toolbarNewFunction) {
		AppConfig.putInt("PREFERENCES_TOOLBAR_NEW_FUNCTION", toolbarNewFunction);
	}
	
	public static int getScreenBrightness() {
		// 35 is the fallback in both night-mode branches. In night mode without the checkbox, the
		// result is the stored night brightness, which defaults to 35.
		int value = 35;
		boolean browserModeNight = AppConfig.getBoolean("BrowserModeNight", false);
		boolean brightnessCheckbox = AppConfig.getBoolean("BrightnessCheckbox", false);
		int browserScreenBrightNight = AppConfig.getBrowserScreenBrightNight(35);
		if (browserModeNight) {
			// 夜间模式下勾选了亮度选项时保持默认值 35
			if (!brightnessCheckbox) {
				value = browserScreenBrightNight;
			}
		} else {
			// In day mode with the checkbox set, the result is -1. Without the checkbox, it is the
			// value from BrightnessManager.
			if (brightnessCheckbox) {
				value = -1;
			} else {
				value = BrightnessManager.getInstance().getBrightness();
			}
		}
		return value;
	}
}

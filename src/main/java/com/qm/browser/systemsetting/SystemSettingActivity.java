/*
 * Runs the browser's settings screen: a grouped list of options where tapping a row flips a stored
 * flag, opens a small popup of choices beside the row, starts another screen, or opens the
 * clear-records dialog. Each change is written through AppConfig and then fillData rebuilds the
 * list adapter, restoring the saved scroll position. The clear-records dialog edits the shared
 * mChoiceResult flags, and ClearRecordsTask then reads them on a worker thread. The UpdateCallback
 * methods post numbered messages to MainHandler, which shows, advances and dismisses the download
 * progress dialog on the main looper.
 */
package com.qm.browser.systemsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.bookmark.BookmarkStore;
import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.input.InputRecords;
import com.qm.browser.main.AboutUs;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.main.MainController;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.update.UpdateCallback;
import com.qm.browser.update.UpdateManager;
import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;

import java.net.URLDecoder;
import java.util.List;

/**
 * Also receives brightness changes from the brightness dialog it opens, and applies each one to
 * its own window right away.
 */
public class SystemSettingActivity extends Activity implements UpdateCallback, BrightnessListener{
	
	/**当前设置界面实例*/
	public static volatile SystemSettingActivity INSTANCE = null;

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; its
	 * handler body is empty.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
	/** 设置项列表*/
	private ListView mList;
	
	/**
	 * The list inside the clear-records dialog; it is non-null only while that dialog is open,
	 * which is what lets onConfigurationChanged resize it.
	 */
	private ListView mListView = null;
	
	private Context mContext;
	
	private String[] mChoices;
	private boolean[] mChoiceResult;
	private int[] mGroup;
	
	/**
	 * Height of the clear-records list measured on its first layout; onConfigurationChanged puts
	 * it back on return to portrait, and only when it is above 0.
	 */
	private int mListViewHight = 0;
	
	/**
	 * First visible row and its top offset, saved on each tap so fillData can scroll back after it
	 * replaces the adapter; -1 means there is nothing to restore.
	 */
	private int mSelection = -1;
	private int mRollY = 0;
	
	/**
	 * Top and bottom pixels of the tapped row within the list, used by showPopupWindow to place
	 * the popup level with that row.
	 */
	private int mTop = 0;
	private int mBottom = 0;
	
	private ImageView mBack;
	private ImageView mHome;
	
	private RelativeLayout mLayout;
	private RelativeLayout mTitle;
	private RelativeLayout mTool;
	
	private FrameLayout mContent;
	
	/**
	 * Half the popup's height in pixels, set by each popup builder before it calls
	 * showPopupWindow.
	 */
	private int mPopupOffset = 0;
	
	private View mView; 
	
	private PopupWindow mPopupWindow; 
	
	/**
	 * True from API level HONEYCOMB upward; it adds the image-quality row, so the first group has
	 * 5 entries instead of 4 and later positions shift by one.
	 */
	private boolean isHaveImageSetting = false;
	/**
	 * Persisted marker, set to 1 the first time the image-quality popup is opened and never
	 * cleared here.
	 */
	private int mNewImage = 0;
	
	// 应用软件升级进度对话框
	private ProgressDialog mUpdateProgressDialog  = null;
	// 消息处理器
	private Handler mMainHandler = new MainHandler(Looper.getMainLooper());
	
	// 查找新版本对话框
	private ProgressDialog mAppUpdateCheckProgressDialog;
	

	/**
	 * Bound to the main looper, so the update callbacks can post to it from any thread. Codes: 3
	 * start, 4 progress in arg1, 5 end, 6 failure.
	 */
	private class MainHandler extends Handler {
		public MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Builds a dialog only when none is showing, so a second start message leaves the open
			// dialog as it is. The dialog is indeterminate and can be cancelled with Back but not
			// by touching outside it.
			case 3: {
				// 在应用软件下载开始执行
				if (mUpdateProgressDialog == null
						|| !mUpdateProgressDialog.isShowing()) {
					if (mUpdateProgressDialog != null
							&& mUpdateProgressDialog.isShowing()) {
						mUpdateProgressDialog.dismiss();
						mUpdateProgressDialog = null;
					}
					mUpdateProgressDialog = ProgressDialog
							.show(SystemSettingActivity.this,
									SystemSettingActivity.this.getResources()
											.getText(R.string.replace_downloading),
											SystemSettingActivity.this.getResources()
											.getText(R.string.replace_waiting), true,
											true);
					mUpdateProgressDialog.setCanceledOnTouchOutside(false);
					mUpdateProgressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
								}
							});
				}
			}
			break;
			// Ignored when no dialog exists, for example when progress arrives before the start
			// message.
			case 4:
				int progress = msg.arg1;
				if (mUpdateProgressDialog != null) {
					mUpdateProgressDialog.setProgress(progress);
				}
				break;
			// Falls through into case 6; after the dismissal here the field is null, so the second
			// check does nothing.
			case 5:
				if ((mUpdateProgressDialog != null) && (mUpdateProgressDialog.isShowing())) {
					mUpdateProgressDialog.dismiss();
					mUpdateProgressDialog = null;
				}
			case 6:
				if ((mUpdateProgressDialog != null) && (mUpdateProgressDialog.isShowing())) {
					mUpdateProgressDialog.dismiss();
					mUpdateProgressDialog = null;
				}
				break;

			default:
				break;

			}
		}
	}
	
	
	/**
	 * Clears every data kind whose flag is set in mChoiceResult, index for index with mChoices: 0
	 * form data, 1 cache, 2 cookies, 3 bookmarks, 4 input history, 5 browsing history.
	 */
	private class ClearRecordsTask implements Runnable {		
		/**
		 * Starting the thread here means constructing the object is enough to run it;
		 * doClearRecords keeps no reference.
		 */
		public ClearRecordsTask() {
			new Thread(this).start();
		}
		
		/**
		 * Field initializers run before the constructor body, so this handler binds to the looper
		 * of the thread that builds the task. doClearRecords builds it on the main thread, so the
		 * toast and the dismissal happen there too.
		 */
		private Handler completionHandler = new Handler() {
            public void handleMessage(Message msg) {
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.Commons_ClearedRecords, Toast.LENGTH_SHORT).show();
            }			
		};
		
		/**
		 * Runs on the worker thread and reads mChoiceResult as it is at that moment; the cache
		 * clear is queued on the main looper ahead of the completion message, so it runs before
		 * the progress dialog closes.
		 */
		public void run() {
			if (mChoiceResult[0]) {
				WebViewDatabase.getInstance(SystemSettingActivity.this).clearFormData();
			}
			if (mChoiceResult[1]) {
				// A WebView's cache is the app's, so any WebView clears it, on the UI thread.
				mMainHandler.post(new Runnable() {
					public void run() {
						new WebView(SystemSettingActivity.this).clearCache(true);
					}
				});
			}
			if (mChoiceResult[2]) {
				// A CookieSyncManager instance has to exist before CookieManager is used on older
				// platform versions; creating it here covers a process that has not made one yet.
				CookieSyncManager.createInstance(SystemSettingActivity.this);
                CookieManager.getInstance().removeAllCookie();
			}
			if (mChoiceResult[3]) {
				BookmarkStore.clearRecords(false, true);
			}
			if (mChoiceResult[4]) {
				InputRecords.deleteByType(getContentResolver(), 1);
			}		
			if (mChoiceResult[5]) {
				BookmarkStore.clearRecords(true, false);
			}
	
			// Sent unconditionally, so the dialog closes and the toast shows even if only the
			// cache flag was set.
			completionHandler.sendEmptyMessage(0);
		}		
	}

	/**
	 * Shown by doClearRecords and dismissed by completionHandler; it is not dismissed anywhere
	 * else.
	 */
	private ProgressDialog mProgressDialog;


	/**
	 * The app singleton and its modules are set up before the layout is inflated, so the AppConfig
	 * and SkinManager calls further down have something to read.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		BrowserApp.getOrCreate(this);
		BrowserApp.getInstance().initContext();
		BrowserApp.getInstance().initModules();
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_setting_activity);
		
		// Published for code that needs the live settings screen; clearRecords and
		// onConfigurationChanged also use it, and onDestroy clears it.
		INSTANCE = this;
		
		ActivityHelper.startSession(this);
		this.mContext = this;
		
		// Order matters: mChoiceResult, ClearRecordsTask and ClearRecordAdapter all index these
		// six titles by position.
		mChoices = new String[] {
				getString(R.string.PreferencesActivity_PrivacyClearFormDataTitle),
				getString(R.string.PreferencesActivity_PrivacyClearCacheTitle),
				getString(R.string.PreferencesActivity_PrivacyClearCookiesTitle),
				getString(R.string.PreferencesActivity_PrivacyClearBookmarksTitle),
				getString(R.string.PreferencesActivity_PrivacyClearInputHistoryTitle),
				getString(R.string.PreferencesActivity_PrivacyClearBrowserHistoryTitle)};
		
		// Default selection: form data, cookies, input history and browsing history are on; cache
		// and bookmarks are off.
		mChoiceResult = new boolean[] {true, false, true, false, true, true};
		
		// 图像质量新增特性判断
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			isHaveImageSetting = false;
		} else {
			isHaveImageSetting = true;
		}
		// Number of rows in each list group, passed to SystemSettingAdapter and used by the click
		// handler to turn an absolute position into a group and local index.
		if (isHaveImageSetting)
			mGroup = new int[] {5, 5, 6, 3, 1};
		else
			mGroup = new int[] {4, 5, 6, 3, 1};
		
		mList = (ListView) findViewById(R.id.system_setting_listview);
		mBack = (ImageView) findViewById(R.id.system_setting_back);
		mHome = (ImageView) findViewById(R.id.system_setting_home);
		mLayout = (RelativeLayout) findViewById(R.id.system_setting_layout);
		mTitle = (RelativeLayout) findViewById(R.id.system_setting_title);
		mTool = (RelativeLayout) findViewById(R.id.system_setting_toolbar);
		mContent = (FrameLayout) findViewById(R.id.system_setting_list_content);
		
		//皮肤更换
		{
			// Skin id 0 keeps the layout's own look. Any other id applies the wallpaper and
			// skinned backgrounds and buttons, unless the wallpaper bitmap is null, in which case
			// only an error toast is shown.
			final int skinSwitch = AppConfig.getSkinId(0);
			if(skinSwitch != 0){
				Bitmap bitmap = SkinManager.getInstance().getWallpaperBitmap();
				if( bitmap != null){
					final BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					mLayout.setBackgroundDrawable(bd);
					mTitle.setBackgroundResource(R.drawable.skin_title_bg);
					mTool.setBackgroundResource(R.drawable.skin_tool_bg);
					mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
					mHome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
					mContent.setBackgroundResource(R.drawable.skin_mid);
				}
				else{
						Toast.makeText(SystemSettingActivity.this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
				}
			}
			mNewImage = AppConfig.getSystemImageNewFunction(0);
		}
		
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Returns RESULT_OK with a request to open a new tab at about:start. When this activity is
		// embedded in a parent activity, the result goes on the parent, since that is the activity
		// the caller gets a result from.
		mHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.putExtra("EXTRA_ID_NEW_TAB",	true);
				intent.putExtra("EXTRA_ID_URL", "about:start");
				
				if (SystemSettingActivity.this.getParent() != null) {
					SystemSettingActivity.this.getParent().setResult(
							Activity.RESULT_OK, intent);
				} else {
					SystemSettingActivity.this.setResult(Activity.RESULT_OK,
							intent);
				}
				SystemSettingActivity.this.finish();
			}
		});
		
		mList.setDivider(null);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// Saved before anything is changed so that fillData, run after most settings, can
				// return the list to the same place.
				mSelection = mList.getFirstVisiblePosition();
				mRollY = mList.getChildAt(0).getTop();
				// Positions map to groups by running totals of mGroup. With {5,5,6,3,1}: 0-4 first
				// group, 5-9 second, 10-15 third, 16-18 fourth. Position 6 gives local index 1,
				// which is clear records.
				if (pos < mGroup[0]) {
					//气泡出现位置
					int popoffset = pos;
					// Within the first group, local index 0 and any index without a case do
					// nothing. Rows that open a popup first record the tapped row's bounds.
					// getChildAt needs a visible-child index, so the first visible position is
					// subtracted: first visible 3 and tapped 4 gives child 1.
					if (isHaveImageSetting) {
						switch (pos) {
						case 1:
							mTop = mList.getChildAt(popoffset - mSelection).getTop();
							mBottom = mList.getChildAt(popoffset - mSelection).getBottom();
							//气泡位置
							setDefaultZoomLevel();
							break;
						case 2:
							mTop = mList.getChildAt(popoffset - mSelection).getTop();
							mBottom = mList.getChildAt(popoffset - mSelection).getBottom();
							//气泡位置
							if (mNewImage == 0) {
								mNewImage = 1;
								AppConfig.setSystemImageNewFunction(1);
							}
							setImageQuality();
							break;
						case 3:
							// Tells the brightness dialog it was opened from this screen; the
							// listener added here is removed again in onActivityResult.
							Intent intent = new Intent(SystemSettingActivity.this, AdjustBrightnessDialog.class);
							Bundle bundle = new Bundle();
							bundle.putInt("WhereToSetAdjustBright", 2);
							intent.putExtras(bundle);
							BrightnessManager.getInstance().addListener(SystemSettingActivity.this);
							startActivityForResult(intent, 3);
							break;
						case 4:
							setDefaultBrowser();
							break;
						default:
							break;
						}
					} else {
						switch (pos) {
						case 1:
							mTop = mList.getChildAt(popoffset - mSelection).getTop();
							mBottom = mList.getChildAt(popoffset - mSelection).getBottom();
							//气泡位置
							setDefaultZoomLevel();
							break;
						case 2:
							adjustBrightness();
							break;
						case 3:
							setDefaultBrowser();
							break;
						default:
							break;
						}
					}
				} else if (pos < mGroup[0] + mGroup[1]) {
					// Local index in the second group: with 5 rows in the first group, position 6
					// gives 1. Index 3 flips exit-clear-history and index 4 flips the exit prompt.
					int nListpostion = pos - mGroup[0];
					int popoffset = pos;
					switch (nListpostion) {
					case 1:
						clearRecords();
						break;
					case 2:
						mTop = mList.getChildAt(popoffset - mSelection).getTop();
						mBottom = mList.getChildAt(popoffset - mSelection).getBottom();
						isPasswordSave();
						break;
					case 3:
						exitClearHistory();
						break;
					case 4:
						exitBrowserHint();
						break;
					default:
						break;
					}
				} else if (pos < mGroup[0] + mGroup[1] + mGroup[2]) {
					int nListpostion = pos - mGroup[0] - mGroup[1];
					int popoffset = pos;
					switch (nListpostion) {
					case 1:
						networkSetting();
						break;
					case 2:
						mTop = mList.getChildAt(popoffset - mSelection).getTop();
						mBottom = mList.getChildAt(popoffset - mSelection).getBottom();
						//气泡位置
						enablePlugins();
						break;
					case 3:
						loadOverview();
						break;
					case 4:
						startActivity(new Intent(SystemSettingActivity.this, HomepagePreferenceActivity.class));
						break;
					case 5:
						startActivity(new Intent(SystemSettingActivity.this, UserAgentPreferenceActivity.class));
						break;
					default:
						break;
					}
				} else if (pos < mGroup[0] + mGroup[1] + mGroup[2] + mGroup[3]) {
					// Last group of 3 rows; the final group of 1 row, and local index 0 of each
					// group, fall through every branch and do nothing.
					int nListpostion = pos - mGroup[0] - mGroup[1] - mGroup[2];
					switch (nListpostion) {
					case 1:
						updataCheck();
						break;
					case 2:
						browserInfo();
						break;
					default:
						break;
					}
				}
			}
		});
		// Builds the adapter only after the click listener is in place; mSelection is still -1
		// here, so no scroll is restored.
		fillData();
		
		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			}
		};
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}
	
	
	

	/**
	 * The message arrives URL-encoded and is decoded as UTF-8 before display. Both buttons share
	 * clickListener, which tells them apart by the button argument. Any exception, a decode
	 * failure included, is printed and no dialog is shown.
	 */
	@Override
	public void updateAlertDialog(String message, DialogInterface.OnClickListener clickListener) {
		try {
			AlertDialog dialog = new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_info)
			 .setTitle(mContext.getResources().getString(R.string.update_newVersionDetect))
			 .setMessage(URLDecoder.decode(message,"utf-8"))
			 .setPositiveButton(mContext.getResources().getString(R.string.update_updateImm), clickListener)
			 .setNegativeButton(mContext.getResources().getString(R.string.update_notenext), clickListener).create();
			dialog.setCanceledOnTouchOutside(false);
			 dialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Safe to call when no check dialog is open; the field is reset so a later check creates a new
	 * one.
	 */
	@Override
	public void updateAppEndChecking() {
		if (mAppUpdateCheckProgressDialog != null) {
			mAppUpdateCheckProgressDialog.dismiss();
			mAppUpdateCheckProgressDialog = null;
		}
	}

	/**
	 * The check dialog is indeterminate and cancellable; updateAppEndChecking is what normally
	 * closes it.
	 */
	@Override
	public void updateAppStartChecking() {
		mAppUpdateCheckProgressDialog = ProgressDialog.show(SystemSettingActivity.this,
				getResources().getText(R.string.replace_checkVersion),
				getResources().getText(R.string.replace_checking), true, true);
	}
	
	/**
	 * Each progress callback only posts to mMainHandler, so the dialog is only ever touched on the
	 * main looper, whatever thread the update code calls from.
	 */
	public void updateAppEnd() {
		// 更新结束后，更新进度条状态
		mMainHandler.obtainMessage(5).sendToTarget();
	}

	@Override
	public void updateAppFailed() {
		// 更新失败后，更新进度条状态
		mMainHandler.obtainMessage(6).sendToTarget();
	}
	
	public void updateAppProgressChanged(int progress) {
		// 更新进度时，更改进度条状态
		Message message = mMainHandler.obtainMessage(4);
		message.arg1 = progress;
		message.sendToTarget();		
	}
	
	public void updateAppStart() {
		// 更新开始时，更新进度条状态
		mMainHandler.obtainMessage(3).sendToTarget();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Acts only while the clear-records dialog is open. Landscape caps the list at the display
		// height minus 180 dp so the dialog's buttons stay on screen; portrait puts back the first
		// measured height.
		if (mListView != null) {
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				ViewGroup.LayoutParams para;
				para = mListView.getLayoutParams();
				para.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight() - 
						DisplayUtils.dipToPx(mContext, 180);
				mListView.setLayoutParams(para);
			} else if (mListViewHight > 0) {
				ViewGroup.LayoutParams para;
				para = mListView.getLayoutParams();
				para.height = mListViewHight;
				mListView.setLayoutParams(para);
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/** 清理浏览器缓存状态信息*/
	private void clearRecords() {
		// A copy taken before the dialog opens, because item taps toggle mChoiceResult in place;
		// Cancel puts this copy back so a dismissed dialog changes nothing.
		final boolean[] savedChoices = mChoiceResult.clone();
		
		// The dialog is shown before its content is set, so the window exists when its type,
		// attributes and custom layout are applied.
		final AlertDialog dialog = new AlertDialog.Builder(SystemSettingActivity.this).create();
		dialog.show();		
		dialog.setCanceledOnTouchOutside(false);
		
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.0f;
		
        ActivityHelper.startSession(SystemSettingActivity.this);
        // Shown as this activity's own dialog window (a shown window keeps its type) with no
        // dimming behind it.
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        window.setAttributes(lp);
        window.setContentView(((LayoutInflater)
        		INSTANCE.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        				R.layout.preference_clear_record, null));        
		mListView = (ListView) window.findViewById(R.id.clear_record_gridview);
		Button ok = (Button) window.findViewById(R.id.clear_record_ok);
		Button quit = (Button) window.findViewById(R.id.clear_record_cancel);
		
		mListView.setDivider(null);

		final ClearRecordAdapter adapter=new ClearRecordAdapter(this);
		mListView.setAdapter(adapter);
		
		
		// Removed after the first pass, so mListViewHight holds the height from the dialog's first
		// layout only.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mListViewHight =  mListView.getMeasuredHeight();
			}
		});
		
			// Opening the dialog already in landscape applies the same cap that
			// onConfigurationChanged uses.
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				ViewGroup.LayoutParams para;
				para = mListView.getLayoutParams();
				para.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight() - 
						DisplayUtils.dipToPx(mContext, 180);
				mListView.setLayoutParams(para);
			}
		

		// Each tap flips one flag and redraws the whole list, since getView reads the check state
		// from mChoiceResult.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				if (mChoiceResult[position])
					mChoiceResult[position] = false;
				else
					mChoiceResult[position] = true;
				adapter.notifyDataSetChanged();
			}			
		});
		
		// The edited flags stay in mChoiceResult for the worker thread; nulling mListView stops
		// orientation changes from resizing a closed dialog.
		ok.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				dialog.cancel();
				doClearRecords();
				mListView = null;
			}
		});
		
		quit.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.cancel();
				mChoiceResult = savedChoices;
				mListView = null;
			}
		});
	}
	
	
	/**
	 * With all six flags off, nothing happens: no progress dialog, no task and no toast.
	 */
	private void doClearRecords() {
		if (mChoiceResult[0] || mChoiceResult[1] || mChoiceResult[2] || mChoiceResult[3] || mChoiceResult[4] || mChoiceResult[5]) {
			mProgressDialog = ProgressDialog.show(SystemSettingActivity.this, getResources().getString(
		            R.string.Commons_PleaseWait), getResources().getString(R.string.Commons_ClearingRecords));
			new ClearRecordsTask();
		}
	}
	
	public class ItemHolder {
		public ImageView checkBox;
		public TextView titleView;
		public LinearLayout container;
	}
	
	/**
	 * Stores no data of its own: titles come from mChoices and check state from mChoiceResult, so
	 * notifyDataSetChanged is enough to redraw after a toggle.
	 */
	public class ClearRecordAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		/**
		 * Sized from mChoices when the adapter is created, which is why mChoices must be filled
		 * before clearRecords runs.
		 */
		ItemHolder[] holders = new ItemHolder[mChoices.length];
		public ClearRecordAdapter(Context context){
			inflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mChoices.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each holder is
			// rebuilt with the current check state.
			convertView = inflater.inflate(R.layout.preference_clear_record_item, null);
			holders[position] = new ItemHolder(); 
			holders[position].checkBox = (ImageView)convertView.findViewById(R.id.pre_item_checkbox);
			holders[position].titleView = (TextView)convertView.findViewById(R.id.pre_item_textview);
			holders[position].container = (LinearLayout)convertView.findViewById(R.id.pre_clear_record_item);
			
			if(mChoiceResult[position]) {
				holders[position].checkBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
			} else {
				holders[position].checkBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
			}
			holders[position].titleView.setText(mChoices[position]);
			return convertView;
		}
	}
	/**
	 *	调节屏幕亮度
	 */
	private void adjustBrightness() {
		// The listener stays registered while the brightness dialog is open; onActivityResult
		// removes it.
		Intent intent = new Intent(this, AdjustBrightnessDialog.class);		
		BrightnessManager.getInstance().addListener(this);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * @see android.app.Activity#onActivityResult()
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request code, including the settings screens started by networkSetting;
		// removing a listener is repeated each time, and the session is restarted when control
		// comes back.
		super.onActivityResult(requestCode, resultCode, data);
		BrightnessManager.getInstance().removeListener(this);
		ActivityHelper.startSession(SystemSettingActivity.this);
	}
	
	/** 刷新设置列表*/
	private void fillData() {
		// A new adapter is built from mGroup each time, so the rows pick up the values just
		// written to AppConfig.
		SystemSettingAdapter settingAdapter = new SystemSettingAdapter(SystemSettingActivity.this, mGroup);
		mList.setAdapter(settingAdapter);
		// Restores the position saved by the last row tap, then resets it so a later refresh
		// without a tap does not jump.
		if (mSelection >= 0) {
			mList.setSelectionFromTop(mSelection, mRollY);
			mSelection = -1;
			mRollY = 0;
		}
	}

	/** 显示对话框获取用户名密码启用状态*/
	protected void isPasswordSave() {
		// Marks the current choice, which defaults to saving, with the choose image. Either row
		// stores its value, closes the popup and refreshes the list.
		mView = getLayoutInflater().inflate(R.layout.setting_item_popup_save_password, null,false);
		RelativeLayout saveLayout=(RelativeLayout)mView.findViewById(R.id.popup_save_password_save);
		RelativeLayout noLayout=(RelativeLayout)mView.findViewById(R.id.popup_save_password_no);
		ImageView save=(ImageView)mView.findViewById(R.id.popup_save_password_save_img);
		ImageView no=(ImageView)mView.findViewById(R.id.popup_save_password_no_img);
		
		if(AppConfig.isPasswordSave(true))save.setBackgroundResource(R.drawable.setting_item_popup_choose);
		else no.setBackgroundResource(R.drawable.setting_item_popup_choose);
		
		saveLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setPasswordSave(true);
				dismissPopupWindow();
				fillData();
			}
		});
		
		noLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setPasswordSave(false);
				dismissPopupWindow();
				fillData();
			}
		});
		// Two 50 dp rows, so mPopupOffset is half the popup's height: 2 × 50 / 2 = 50 dp in
		// pixels.
		int rowCount=2;
		mPopupOffset = rowCount*DisplayUtils.dipToPx(mContext, 50)/2;
		showPopupWindow(mView);
	}
	
	/** 显示关于页面*/
	protected void browserInfo() {
		Intent intent = new Intent();
		intent.setClass(SystemSettingActivity.this,AboutUs.class);
		startActivity(intent);
	}
	
	/**
	 * 设置新图像的模式
	 */
	private void setImageQuality() {
		mView = getLayoutInflater().inflate(R.layout.setting_item_popup_image_quality, null,false);
		
		RelativeLayout lowLayout=(RelativeLayout)mView.findViewById(R.id.popup_image_quality_low);
		RelativeLayout normalLayout=(RelativeLayout)mView.findViewById(R.id.popup_image_quality_normal);
		RelativeLayout highLayout=(RelativeLayout)mView.findViewById(R.id.popup_image_quality_high);
		
		ImageView low=(ImageView)mView.findViewById(R.id.popup_image_quality_low_img);
		ImageView normal=(ImageView)mView.findViewById(R.id.popup_image_quality_normal_img);
		ImageView high=(ImageView)mView.findViewById(R.id.popup_image_quality_high_img);
		
		
		// Values are stored as strings "30", "60" or "100", with "100" when unset; any value other
		// than "30" or "60" marks the high row.
		String qualitystore = AppConfig.getImageQuality("100");
		
		if(qualitystore.equals("30"))low.setBackgroundResource(R.drawable.setting_item_popup_choose);
		else if(qualitystore.equals("60"))normal.setBackgroundResource(R.drawable.setting_item_popup_choose);
		else high.setBackgroundResource(R.drawable.setting_item_popup_choose);
		
		lowLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setImageQuality("30");
				Statistics.getInstance().recordEvent(15, 1, "3", 1);
				Toast.makeText(mContext, String.format(getResources().getString(R.string.PreferencesActivity_LowImageQualiyPromt)), Toast.LENGTH_SHORT).show();
				dismissPopupWindow();
				fillData();
			}
		});
		
		normalLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setImageQuality("60");
				Statistics.getInstance().recordEvent(15, 1, "2", 1);
				Toast.makeText(mContext, String.format(getResources().getString(R.string.PreferencesActivity_NormalImageQualiyPromt)), Toast.LENGTH_SHORT).show();
				dismissPopupWindow();
				fillData();
			}
		});
		
		highLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setImageQuality("100");
				Statistics.getInstance().recordEvent(15, 1, "1", 1);
				dismissPopupWindow();
				fillData();
			}
		});
		
		int rowCount=3;
		mPopupOffset = rowCount*DisplayUtils.dipToPx(mContext, 50)/2;
		showPopupWindow(mView);
	}
	
	/** 设置缺省缩放级别*/
	private void setDefaultZoomLevel() {
		
		// Offers two zoom choices, stored as "FAR" or "MEDIUM", with MEDIUM when unset. A stored
		// value that is neither marks no row.
		mView = getLayoutInflater().inflate(R.layout.setting_item_popup_text_size, null,false);
		
		RelativeLayout farLayout=(RelativeLayout)mView.findViewById(R.id.popup_text_size_far);
		RelativeLayout closeLayout=(RelativeLayout)mView.findViewById(R.id.popup_text_size_close);
		
		ImageView far=(ImageView)mView.findViewById(R.id.popup_text_size_far_img);
		ImageView close=(ImageView)mView.findViewById(R.id.popup_text_size_close_img);
		
		String choose = AppConfig.getDefaultZoom(WebSettings.ZoomDensity.MEDIUM.toString());
		if(choose.equals("MEDIUM"))close.setBackgroundResource(R.drawable.setting_item_popup_choose);
		else if(choose.equals("FAR"))far.setBackgroundResource(R.drawable.setting_item_popup_choose);
		
		farLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setZoomDensity("FAR");
				dismissPopupWindow();
				fillData();
			}
		});
		
		closeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.setZoomDensity("MEDIUM");
				dismissPopupWindow();
				fillData();
			}
		});
		
		// Two rows of 50 dp, so half the height is 50 dp, written here without the row-count step.
		mPopupOffset = DisplayUtils.dipToPx(mContext, 50);
		showPopupWindow(mView);
		
		
	}
	
	/** 显示弹出窗口*/
	public void showPopupWindow(View item) {
		// Focusable and not touchable outside, so taps outside go to the popup window rather than
		// to the list underneath.
		mPopupWindow = new PopupWindow(item, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setTouchable(true);
		mPopupWindow.update();
		
		// outRect is never filled, so viewTop is always 0.
		Rect outRect = new Rect();
		int viewTop = outRect.top;
		
		int offset;
		// Moves the popup's centre from the list's centre to the row's centre, then by half the
		// popup's height toward the list's middle so it stays on screen. Example: row 100–200,
		// list height 800, mPopupOffset 75: 150 < 400, so offset = 150 − 400 + 75 = −175.
		if (((mBottom + mTop) / 2) > mList.getHeight() / 2)
			offset = viewTop + (((mBottom + mTop) / 2) - mList.getHeight() / 2) - mPopupOffset;
		else
			offset = viewTop + (((mBottom + mTop) / 2) - mList.getHeight() / 2) + mPopupOffset;
		
		// 最终显示弹出式窗口
		mPopupWindow.showAtLocation((View) findViewById(R.id.system_setting_listview), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, offset);
	}

	/** 消除弹出窗口*/
	public void dismissPopupWindow() {
		// Only dismisses; mPopupWindow keeps the old window until showPopupWindow replaces it.
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}
	
	/** 启用JavaScript*/
	protected void enableJavaScript() {
		// JavaScript counts as enabled when unset; each call flips the stored flag and redraws the
		// list.
		if (AppConfig.isJavaScriptEnabled(true)) {
			AppConfig.setJavaScriptEnabled(false);
		} else {
			AppConfig.setJavaScriptEnabled(true);
		}
		fillData();
	}
	
	/** 加载概述*/
	protected void loadOverview() {
		// Load-with-overview counts as on when unset; each tap flips it.
		if (AppConfig.isLoadWithOverview(true)) {
			AppConfig.setOverviewEnabled(false);
		} else {
			AppConfig.setOverviewEnabled(true);
		}
		fillData();
	}

	/** 启用插件*/
	protected void enablePlugins() {
		
		// Up to API level ECLAIR_MR1 plugins are a simple on/off toggle. Later levels get a
		// three-way popup whose values are the WebSettings.PluginState names.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			if (AppConfig.isPluginsEnabled(true)) {
				AppConfig.setPluginsEnabled(false);
			} else {
				AppConfig.setPluginsEnabled(true);		
			}
			fillData();
		} else {

			mView = getLayoutInflater().inflate(R.layout.setting_item_popup_enable_plugins, null,false);
			
			RelativeLayout offLayout = (RelativeLayout)mView.findViewById(R.id.popup_enable_plugins_off);
			RelativeLayout ondemendLayout = (RelativeLayout)mView.findViewById(R.id.popup_enable_plugins_ondemend);
			RelativeLayout onLayout = (RelativeLayout)mView.findViewById(R.id.popup_enable_plugins_on);
		
			ImageView off = (ImageView) mView.findViewById(R.id.popup_enable_plugins_off_img);
			ImageView ondemnd = (ImageView) mView.findViewById(R.id.popup_enable_plugins_ondemend_img);
			ImageView on = (ImageView) mView.findViewById(R.id.popup_enable_plugins_on_img);
			
			// ON_DEMAND when unset; any stored value other than "OFF" or "ON" marks the on-demand
			// row.
			String choose = AppConfig.getPluginState(WebSettings.PluginState.ON_DEMAND.toString());
			
			if(choose.equals("OFF"))off.setBackgroundResource(R.drawable.setting_item_popup_choose);
			else if(choose.equals("ON"))on.setBackgroundResource(R.drawable.setting_item_popup_choose);
			else ondemnd.setBackgroundResource(R.drawable.setting_item_popup_choose);
			
			offLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppConfig.setPluginState("OFF");
					dismissPopupWindow();
					fillData();
				}
			});
			ondemendLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppConfig.setPluginState("ON_DEMAND");
					dismissPopupWindow();
					fillData();
				}
			});
			onLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppConfig.setPluginState("ON");
					dismissPopupWindow();
					fillData();
				}
			});
			
			int rowCount=3;
			mPopupOffset = rowCount*DisplayUtils.dipToPx(mContext, 50)/2;
			showPopupWindow(mView);
		}
	}

	/** 退出浏览器提示*/
	protected void exitBrowserHint() {
		// The exit prompt counts as on when unset, while exit-clear-history below counts as off
		// when unset.
		if (AppConfig.isExitBrowserHint(true)) {
			AppConfig.setExitBrowserHint(false);
		} else {
			AppConfig.setExitBrowserHint(true);
		}
		fillData();
	}

	/** 退出时清除历史*/
	protected void exitClearHistory() {
		if (AppConfig.isExitClearHistory(false)) {
			AppConfig.setExitClearHistory(false);
		} else {
			AppConfig.setExitClearHistory(true);
		}
		fillData();
	}

	/** 设置默认浏览器*/
	private void setDefaultBrowser() {
		// When the stored flag says this browser is the default, the flag is cleared and every
		// browser's preference is reset. Otherwise the app sets itself as default if it holds
		// SET_PREFERRED_APPLICATIONS, or shows DefaultBrowserDialog if it does not.
		boolean isDefualtSet = AppConfig.getBrowserSetAsDefault(false);
		if (isDefualtSet) {
			AppConfig.setBrowserSetAsDefault(false);			
			clearDefaultBrowser();
			fillData();
		} else {
			PackageManager pm = this.getPackageManager();
			boolean hasPermission = (pm.checkPermission(
					"android.permission.SET_PREFERRED_APPLICATIONS",
					this.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			if (hasPermission) {
				setBrowserAsDefault();
				fillData();
			} else {
				startActivity(new Intent(SystemSettingActivity.this, DefaultBrowserDialog.class));
			}
		}
	}

	/**
	 * Resets the preferred-activity choice of every package that handles plain http links; a
	 * failure on one package is ignored so the loop carries on with the rest.
	 */
	private void clearDefaultBrowser() {
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.parse("http://"), null);
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.GET_INTENT_FILTERS);

		if (list != null) {
			for (int i = 0; i < list.size(); i++) {

				ResolveInfo info = list.get(i);
				String packageName = info.activityInfo.packageName;

				try {
					pm.clearPackagePreferredActivities(packageName);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds the http view filter, collects every activity that can handle an http link as the set
	 * of candidates, clears their packages' preferences, and then records MainController as the
	 * preferred one among them.
	 */
	private void setBrowserAsDefault() {
		String packageName = getPackageName();
		String className = MainController.class.getName();

		PackageManager pm = this.getPackageManager();
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.parse("http://"), null);
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.GET_INTENT_FILTERS);
		if (list != null) {
			try {
				ComponentName[] set = new ComponentName[list.size()];
				for (int i = 0; i < list.size(); i++) {
	
					ResolveInfo info = list.get(i);
					String packageString = info.activityInfo.packageName;
					String classString = info.activityInfo.name;

					// Existing preferences are cleared first so a browser chosen earlier cannot
					// take priority over the preference added below.
					pm.clearPackagePreferredActivities(packageString);
					set[i] = new ComponentName(packageString, classString);


				}

				// MATCH_CATEGORY_SCHEME matches the filter, which is defined only by scheme.
				pm.addPreferredActivity(filter,	IntentFilter.MATCH_CATEGORY_SCHEME,	set,	new ComponentName(packageName, className));

				Toast.makeText(SystemSettingActivity.this, getResources().getString(
						R.string.PreferencesActivity_SetDefaultBrowserToastOK),
						Toast.LENGTH_SHORT).show();
				
				

				// The flag goes straight into the default shared preferences under
				// "BrowserSetAsDefault", true on success and false on any exception.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean("BrowserSetAsDefault", true).commit();
			}catch (Exception e) {
				Toast.makeText(SystemSettingActivity.this, getResources().getString(
						R.string.PreferencesActivity_SetDefaultBrowserToastFail),Toast.LENGTH_SHORT).show();
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean("BrowserSetAsDefault", false).commit();
			}
		}
		
		
		
	}

	/**打开网络设置*/
	protected void networkSetting() {
		// Above API level GINGERBREAD_MR1 this opens the main settings screen, otherwise the
		// wireless settings; request code 0 ends up in onActivityResult.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
		} else {
			startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), 0);
		}
		
	}
	/** 更新检查*/
	protected void updataCheck() {
		// The result comes back through this activity's UpdateCallback methods.
		UpdateManager.checkUpdate(1, this);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the superclass call so that no code reaches a destroyed activity through
		// the static field.
		INSTANCE = null;
		super.onDestroy();
	}

	public void setBrightness(int brightness) {
	}

	/**
	 * Applies each value to this activity's window as the brightness dialog reports it.
	 */
	@Override
	public void onBrightnessChange(int brightness) {
		ActivityHelper.applyBrightness(this, brightness);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the stored brightness whenever the screen returns to the foreground,
		// including after the brightness dialog closes.
		ActivityHelper.applyBrightness(this, AppConfig.getScreenBrightness());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}

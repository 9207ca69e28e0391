/*
 * Shows an address-entry screen that suggests completions while the user types and returns the
 * chosen address to the calling activity as a result. initData loads saved input rows once into
 * srclist. Each text change reruns getData, which filters srclist, adds prefixes and domain
 * endings and appends a second query's rows into destlist; InputAdapter renders destlist with the
 * typed text highlighted. The go button or Enter calls loadInputUrl, which sets the result, trims
 * stored rows and finishes. It also raises the static fromInputActivity flag, which
 * HistoryManager's worker reads when recording history.
 */
package com.qm.browser.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.UrlUtils;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputActivity extends Activity implements TextView.OnEditorActionListener{
	private List<Map<String, Object>> srclist;
	/**
	 * Rows currently shown; getData replaces it wholesale on each text change, so the adapter must
	 * be notified after every replacement.
	 */
	private List<Map<String, Object>> destlist;
	private EditText mInputEdit;
	private InputAdapter mInputAdapter;
	private RelativeLayout mLayout;
	private RelativeLayout mTitle;
	private FrameLayout mContent;
	/**
	 * Raised by loadInputUrl on every submit; HistoryManager's worker, outside private mode,
	 * clears it only when it adds the visited address to InputRecords because that address is not
	 * stored yet.
	 */
	public static boolean fromInputActivity = false;
	
	public InputActivity() {
		srclist = new ArrayList<Map<String, Object>>();
		destlist = new ArrayList<Map<String, Object>>();
	}


	/**
	 * Rebuilds suggestions from the current text in a fixed order: matching prefixes, srclist rows
	 * whose url or title contains the text, guessed domain endings, then every row from
	 * queryTypeTwo.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (("http://".toString()).indexOf(mInputEdit.getText().toString()) != -1
				&& (!(mInputEdit.getText().toString().equals("")))) {
			Map<String, Object> urlmap = new HashMap<String, Object>();
			urlmap.put("tittle", "http://");
			urlmap.put("url", "http://");
			list.add(urlmap);
		}
		if (("www.".toString()).indexOf(mInputEdit.getText().toString()) != -1
				&& (!(mInputEdit.getText().toString().equals("")))) {
			Map<String, Object> urlmap = new HashMap<String, Object>();
			urlmap.put("tittle", "www.");
			urlmap.put("url", "www.");
			list.add(urlmap);
		}
		if (("wap.".toString()).indexOf(mInputEdit.getText().toString()) != -1
				&& (!(mInputEdit.getText().toString().equals("")))) {
			Map<String, Object> urlmap = new HashMap<String, Object>();
			urlmap.put("tittle", "wap.");
			urlmap.put("url", "wap.");
			list.add(urlmap);
		}
		// Plain case-sensitive substring match on either field, so "Sina" does not match a row
		// titled "sina".
		for (Map<String, Object> maplist : srclist) {
			if ((maplist.get("url").toString()).indexOf(mInputEdit.getText()
					.toString()) != -1
					|| (maplist.get("tittle").toString())
							.indexOf(mInputEdit.getText().toString()) != -1) {
				list.add(maplist);
			}
		}
		Map<String, Object> mapnew = new HashMap<String, Object>();
		String input_text = mInputEdit.getText().toString();
		// Text longer than four characters ending in a dot gets only the endings it lacks, and
		// text containing .com.cn gets none. For example, "sina.com." gives "sina.com.cn",
		// "abc.net." gives "abc.net.com" and "abc.net.cn", and "baidu." gives "baidu.com",
		// "baidu.cn" and "baidu.net".
		if (input_text.length() > 4
				&& input_text.substring(input_text.length() - 1).equals(".")
				&& input_text.indexOf(".com.cn") == -1) {
			if (input_text.indexOf(".net") != -1
					&& input_text.indexOf(".com") == -1) {
				mapnew.put("tittle", input_text + "com");
				mapnew.put("url", input_text + "com");
				list.add(mapnew);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("tittle", input_text + "cn");
				map.put("url", input_text + "cn");
				list.add(map);
			} else if (input_text.indexOf(".com") != -1
					&& input_text.indexOf(".cn") == -1) {
				mapnew.put("tittle", input_text + "cn");
				mapnew.put("url", input_text + "cn");
				list.add(mapnew);
			} else if (input_text.indexOf(".cn") != -1
					&& input_text.indexOf(".com") == -1) {
				mapnew.put("tittle", input_text + "com");
				mapnew.put("url", input_text + "com");
				list.add(mapnew);
			} else if ((((input_text.indexOf(".cn") == -1)
					&& input_text.indexOf(".com") == -1) && input_text
					.indexOf(".net") == -1)) {
				mapnew.put("tittle", input_text + "com");
				mapnew.put("url", input_text + "com");
				list.add(mapnew);
				Map<String, Object> cn = new HashMap<String, Object>();
				cn.put("tittle", input_text + "cn");
				cn.put("url", input_text + "cn");
				list.add(cn);
				Map<String, Object> net = new HashMap<String, Object>();
				net.put("tittle", input_text + "net");
				net.put("url", input_text + "net");
				list.add(net);
			}
		} else if (input_text.length() > 4 && input_text.indexOf(".cn") == -1
				&& input_text.indexOf(".com") == -1
				&& input_text.indexOf(".net") == -1) {
			mapnew.put("tittle", input_text + ".com");
			mapnew.put("url", input_text + ".com");
			list.add(mapnew);
			Map<String, Object> cn = new HashMap<String, Object>();
			cn.put("tittle", input_text + ".cn");
			cn.put("url", input_text + ".cn");
			list.add(cn);
			Map<String, Object> net = new HashMap<String, Object>();
			net.put("tittle", input_text + ".net");
			net.put("url", input_text + ".net");
			list.add(net);
		} else if (input_text.length() > 0 && input_text.length() <= 4
				&& input_text.substring(input_text.length() - 1).equals(".")) {
			mapnew.put("tittle", input_text + "com");
			mapnew.put("url", input_text + "com");
			list.add(mapnew);
			Map<String, Object> cn = new HashMap<String, Object>();
			cn.put("tittle", input_text + "cn");
			cn.put("url", input_text + "cn");
			list.add(cn);
			Map<String, Object> net = new HashMap<String, Object>();
			net.put("tittle", input_text + "net");
			net.put("url", input_text + "net");
			list.add(net);
			
		}else if (input_text.length() > 0 && input_text.length() <= 4
				&& !(input_text.substring(input_text.length() - 1).equals("."))) {
			mapnew.put("tittle", input_text + ".com");
			mapnew.put("url", input_text + ".com");
			list.add(mapnew);
			Map<String, Object> cn = new HashMap<String, Object>();
			cn.put("tittle", input_text + ".cn");
			cn.put("url", input_text + ".cn");
			list.add(cn);
			Map<String, Object> net = new HashMap<String, Object>();
			net.put("tittle", input_text + ".net");
			net.put("url", input_text + ".net");
			list.add(net);
		}
        // These rows are appended unfiltered on every change; an exception while reading is
        // printed and the list built so far is returned, with the cursor closed either way.
        Cursor mCursor = InputRecords.queryTypeTwo(getContentResolver());
        try {
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tittle", mCursor.getString(mCursor
							.getColumnIndex("tittle")));
					map.put("url", mCursor.getString(mCursor
							.getColumnIndex("url")));
					list.add(map);
					mCursor.moveToNext();
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
		}finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
		return list;
	}
	
    /**
     * Walks the cursor from its last row back to its first. Needs mInputEdit bound because it
     * reads the box, and must run before the first getData.
     */
    private void initData() {
		Cursor mCursor = InputRecords.queryInputEntries(getContentResolver());
		Map<String, Object> map = new HashMap<String, Object>();
		if (!(mInputEdit.getText().toString().equals(""))) {
			map.put("tittle", "http://");
			map.put("url", "http://");
			srclist.add(map);
			Map<String, Object> map_www = new HashMap<String, Object>();
			map_www.put("tittle", "www.");
			map_www.put("url", "www.");
			srclist.add(map_www);
			map_www.put("tittle", "wap.");
			map_www.put("url", "wap.");
			srclist.add(map_www);
		}
        try {
			if (mCursor.moveToLast()) {
				while (true) {
					Map<String, Object> map1 = new HashMap<String, Object>();
					map1.put("tittle", mCursor.getString(mCursor
							.getColumnIndex("tittle")));
					map1.put("url", mCursor.getString(mCursor
							.getColumnIndex("url")));
					srclist.add(map1);
					if (!mCursor.moveToPrevious()) {
						break;
					}
				}
			}
		} catch (Exception e) {
        	e.printStackTrace();
		} finally {
        	if (mCursor != null) {
                mCursor.close();
            }
        }
	}


	/**
	 * Returns the given address for the current tab and finishes; the result is set on the parent
	 * activity when one exists.
	 */
	private void loadHeadUrl(String url) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_ID_NEW_TAB", false);
		intent.putExtra("EXTRA_ID_URL", url);
		if (getParent() != null) {
			getParent().setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * The flag is raised before the text is checked, so it is set even when empty input just
	 * closes the screen without a result.
	 */
	private void loadInputUrl() {
		fromInputActivity = true;
		if (mInputEdit.getText().toString().equals("")) {
		    finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ID_NEW_TAB", false);
			intent.putExtra("EXTRA_ID_URL", mInputEdit.getText()
					.toString());
			if (getParent() != null) { 
				getParent().setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_OK, intent);
			}
			if (UrlUtils.isTrackableInput(mInputEdit.getText().toString())) {
				String url = UrlUtils.getTrackValue(mInputEdit.getText()
						.toString());
				Statistics.getInstance().recordEvent(9, 3, url, 1);
			}
	        Cursor mCursorMax = InputRecords.queryInputEntries(getContentResolver());
	        try {
				mCursorMax.moveToLast();
				// Aims to keep about 100 input rows by deleting the input rows whose ids are below
				// that of the row 100 places before the last. With 100 rows or fewer the move fails
				// and nothing is deleted.
				int position = mCursorMax.getPosition() - 100;
				// With 150 rows the last position is 149, so the row at position 49 supplies the
				// cutoff id; only data = 1 rows are deleted, so rows seeded with data 0 by
				// InputContentProvider stay.
				if (mCursorMax.moveToPosition(position)) {
					InputRecords.deleteByWhere(getContentResolver(), "data = 1 and _id<" + mCursorMax.getLong(mCursorMax.getColumnIndex("_id")));
				}
			} catch (Exception e) {
		       	e.printStackTrace();
			} finally {
            	if (mCursorMax != null) {
	                mCursorMax.close();
                }
            }
			finish();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getOrCreate(this);
        (BrowserApp.getInstance()).initContext();
        (BrowserApp.getInstance()).initModules();
        requestWindowFeature(Window.FEATURE_NO_TITLE);          
        setContentView(R.layout.input_list_activity);
        
        mLayout = (RelativeLayout) this.findViewById(R.id.input_layout);
        mTitle = (RelativeLayout) this.findViewById(R.id.input_tittle);
        mContent = (FrameLayout) this.findViewById(R.id.input_list_content);
        ActivityHelper.startSession(this);
        mInputEdit = (EditText) this.findViewById(R.id.input_edittext);
		mInputEdit.setOnEditorActionListener(this);
		// The watcher reads mInputAdapter, which is assigned further down; this method's setText
		// runs only after the adapter is set, so the first callback finds it non-null.
		mInputEdit.addTextChangedListener(new TextWatcher() {

			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				
					destlist = getData();
					mInputAdapter.notifyDataSetChanged();
			}
		});
        
		ListView lv = (ListView) findViewById(R.id.inputlist);
		InputListViewHead inputListViewHead = (InputListViewHead) getLayoutInflater().inflate(R.layout.input_listview_head, null);
		inputListViewHead.setActivity(this);
		if (inputListViewHead.layoutButtons()){
			lv.addHeaderView(inputListViewHead);
		}
		// srclist must be filled before getData filters it, and destlist must be ready before the
		// adapter first asks for its size.
		initData();
		destlist = this.getData();		
		mInputAdapter = new InputAdapter(this);
		lv.setAdapter(mInputAdapter);	
		lv.setDivider(null);
		// Tapping a row edits instead of navigating: the row's address goes into the box with the
		// cursor at its end, which reruns getData through the watcher. The child indices assume
		// the url TextView is child 1 of child 1 of the row's first child.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ViewGroup rl = (ViewGroup) ((ViewGroup) view)
						.getChildAt(0);
				ViewGroup ll = (ViewGroup) rl.getChildAt(1);
				TextView tv = (TextView) (ll.getChildAt(1));
				
				String url = tv.getText().toString();
				mInputEdit.setText(url);
				mInputEdit.setSelection(url.length());
			}
		});
		
        ImageView gosButton = (ImageView) this.findViewById(R.id.input_imagebutton);
        gosButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadInputUrl();
		        
			}
        });
        // A missing extras bundle throws here; it is caught and the box starts empty.
        String currentTabUrl = "";
        try {
        	currentTabUrl = this.getIntent().getExtras()
			.getString("currentTabUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}

        // 加载网址
        mInputEdit.setText(currentTabUrl);
        // 是否将地址栏中的文字全选
        mInputEdit.setSelectAllOnFocus(true);    
        // A non-zero skin id swaps in the wallpaper and skinned backgrounds; without a wallpaper
        // bitmap a toast is shown and the default look stays.
        int skinType = AppConfig.getSkinId(0);
        if (skinType != 0) {
			Bitmap bitmap = SkinManager.getInstance().getWallpaperBitmap();

			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
				mLayout.setBackgroundDrawable(bd);
				mTitle.setBackgroundResource(R.drawable.skin_title_bg);
				mContent.setBackgroundResource(R.drawable.skin_mid);
				gosButton.setImageDrawable(getResources().getDrawable(R.drawable.title_bar_go_btn_bg_skin));
			} else {
				Toast.makeText(InputActivity.this, R.string.skin_add_error,
						Toast.LENGTH_SHORT).show();
			}
		}
    }

	/**
	 * getItem returns the position itself rather than the row map, and getView inflates a fresh
	 * row on each call instead of using convertView.
	 */
	public class InputAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public InputAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return destlist.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.input_row, null, false);
			TextView tittle = ((TextView) v
					.findViewById(R.id.BookmarkRow_Title));
			TextView url = ((TextView) v.findViewById(R.id.BookmarkRow_Url));
			tittle.setText((String) destlist.get(position).get("tittle"));
			url.setText((String) destlist.get(position).get("url"));
			// Colours the first occurrence of the typed text red, once in the title and once in
			// the url; title "sina.com" with input "na" gets a span over characters 2 to 4.
			SpannableStringBuilder style = new SpannableStringBuilder(
					tittle.getText().toString());
			if (tittle.getText().toString().indexOf(
					mInputEdit.getText().toString()) != -1
					&& !(mInputEdit.getText().toString().equals(""))) {
				style.setSpan(new ForegroundColorSpan(Color.RED), tittle
						.getText().toString().indexOf(
								mInputEdit.getText().toString()),
						tittle.getText().toString().indexOf(
								mInputEdit.getText().toString())
								+ mInputEdit.getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tittle.setText(style);
			SpannableStringBuilder style1 = new SpannableStringBuilder(url
					.getText().toString());
			if (url.getText().toString().indexOf(
					mInputEdit.getText().toString()) != -1
					&& !(mInputEdit.getText().toString().equals(""))) {
				style1.setSpan(new ForegroundColorSpan(Color.RED), url.getText()
						.toString().indexOf(mInputEdit.getText().toString()),
						url.getText().toString().indexOf(
								mInputEdit.getText().toString())
								+ mInputEdit.getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			url.setText(style1);
			return v;
		}
	}

	/**
	 * Submits only on Enter key events; an IME action arriving with a null event returns false so
	 * default handling runs.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			loadInputUrl();
		
			return true;
		}
		return false;
	}
}

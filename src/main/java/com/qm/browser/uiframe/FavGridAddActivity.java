/*
 * Shows a two-tab screen of bookmark and history lists above a title and address form, used to add
 * a site through a FavItemOperation taken from the launching Intent. That operation sits in a
 * static field so the static SiteItemHandler can reach it. The handler is put into each tab's
 * Intent together with two message codes, and the child list activities post messages back to it.
 * An ITEM_SELECTED message copies the picked title and URL into the form, while an OPEN_ITEM
 * message closes this screen and opens the URL through the operation. The Add button validates
 * both fields and then calls addItem.
 */
package com.qm.browser.uiframe;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.bookmark.BookmarksListActivity;
import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.history.HistoryListActivity;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class FavGridAddActivity extends TabActivity {
	/**
	 * Message codes handed to the tab activities through Intent extras; they must match the cases
	 * in SiteItemHandler.handleMessage.
	 */
	private final static int HANDLER_ITEM_SELECTED = 1;// handler message
														// what
	private final static int HANDLER_OPEN_ITEM = 2;
	private EditText mEditTextTitle;
	private EditText mEditTextAddress;
	private Button mAddButton;
	private TabHost mTabHost;
	private TextView historyTabLabel;
	private ImageView historyTabSelector;
	private TextView bookmarkTabLabel;
	private ImageView bookmarkTabSelector;
	/**
	 * Static so the static SiteItemHandler can reach it. It is overwritten on every onCreate from
	 * the launching Intent and is null when that extra is absent.
	 */
	private static FavItemOperation favGridItemAddOperation = null;

	/**
	 * Highlights the label and shows the underline of the current tab (tab 0 is bookmarks, any
	 * other index is history) and greys out the other tab.
	 */
	private void updateTabBackground(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			if (tabHost.getCurrentTab() == 0) {
				bookmarkTabLabel.setTextColor(getResources().getColor(
						R.color.input_text_color));
				historyTabLabel.setTextColor(getResources().getColor(
						R.color.default_gray));
				bookmarkTabSelector.setVisibility(View.VISIBLE);
				historyTabSelector.setVisibility(View.INVISIBLE);
			} else {
				historyTabLabel.setTextColor(getResources().getColor(
						R.color.input_text_color));
				bookmarkTabLabel.setTextColor(getResources().getColor(
						R.color.default_gray));
				historyTabSelector.setVisibility(View.VISIBLE);
				bookmarkTabSelector.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Null when the extra is missing; then the Add button does nothing and OPEN_ITEM messages
		// are ignored.
		favGridItemAddOperation = (FavItemOperation) getIntent()
				.getSerializableExtra("com.skymobi.browser.favGridItemAddOperater");
		// Window features must be requested before setContentView, so these two calls cannot swap
		// order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fav_grid_add_activity);
		mAddButton = (Button) findViewById(R.id.fav_site_editor_button_add);
		mEditTextTitle = (EditText) findViewById(R.id.fav_site_editor_edit_title);
		mEditTextAddress = (EditText) findViewById(R.id.fav_site_editor_edit_url);
		mTabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		// With skin id 0 the layout keeps its own background. Any other id puts the skin wallpaper
		// behind the whole layout, or shows an error toast if no wallpaper bitmap is available.
		final int theme = AppConfig.getSkinId(0);
		if (theme != 0) {
			Bitmap bitmap = SkinManager.getInstance().getWallpaperBitmap();
			if (bitmap != null) {
				BitmapDrawable background = new BitmapDrawable(this
						.getResources(), bitmap);
				RelativeLayout mainLayout = (RelativeLayout) this
						.findViewById(R.id.fav_site_editor);
				mainLayout.setBackgroundDrawable(background);
			} else {
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT)
						.show();
			}
		}

		// One handler instance is shared by both tabs, so a selection from either list lands in
		// the same form.
		final SiteItemHandler siteItemHandler = new SiteItemHandler(this);

		/* 书签 */
		RelativeLayout bookmarkIndicatorLayout = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.site_editor_tab_indicator, null);
		bookmarkTabLabel = (TextView) bookmarkIndicatorLayout
				.findViewById(R.id.site_list_tab_label);
		bookmarkTabSelector = (ImageView) bookmarkIndicatorLayout
				.findViewById(R.id.site_list_tab_bottom_imageview);
		bookmarkTabLabel.setText(getApplicationContext().getString(
				R.string.Main_MenuShowBookmarks));
		/* 历史纪录 */
		RelativeLayout historyIndicatorLayout = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.site_editor_tab_indicator, null);
		historyTabLabel = (TextView) historyIndicatorLayout
				.findViewById(R.id.site_list_tab_label);
		historyTabSelector = (ImageView) historyIndicatorLayout
				.findViewById(R.id.site_list_tab_bottom_imageview);
		historyTabLabel.setText(getApplicationContext().getString(
				R.string.Main_MenuShowHistory));
		// Each tab's content is a separate activity, started with the handler and both message
		// codes as extras, so the list can report back through messages.
		final Intent bookmarkIntent = new Intent().setClass(this,BookmarksListActivity.class);
		bookmarkIntent.putExtra("com.skymobi.browser.SiteItemHandler",siteItemHandler);
		bookmarkIntent.putExtra("com.skymobi.browser.OnItemSelected",HANDLER_ITEM_SELECTED);
		bookmarkIntent.putExtra("com.skymobi.browser.OpenItem", HANDLER_OPEN_ITEM);
		TabSpec bookmarkTabSpec = mTabHost.newTabSpec("tab1");
		bookmarkTabSpec.setIndicator(bookmarkIndicatorLayout);
		bookmarkTabSpec.setContent(bookmarkIntent);
		mTabHost.addTab(bookmarkTabSpec);
		final Intent historyIntent = new Intent().setClass(this,HistoryListActivity.class);
		historyIntent.putExtra("com.skymobi.browser.SiteItemHandler",siteItemHandler);
		historyIntent.putExtra("com.skymobi.browser.OnItemSelected",HANDLER_ITEM_SELECTED);
		historyIntent.putExtra("com.skymobi.browser.OpenItem", HANDLER_OPEN_ITEM);
		TabSpec historyIntentTabSpec = mTabHost.newTabSpec("tab2");
		historyIntentTabSpec.setIndicator(historyIndicatorLayout);
		historyIntentTabSpec.setContent(historyIntent);
		mTabHost.addTab(historyIntentTabSpec);
		// Selecting tab 0 before updateTabBackground makes the first highlight match the bookmarks
		// tab; later switches are repainted by the listener below.
		mTabHost.setCurrentTab(0);
		updateTabBackground(mTabHost);
		this.mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab1")) {
				} else if (tabId.equals("tab2")) {
				} else {
				}
				// Whatever the tab id, the indicators are repainted from the TabHost's current
				// index.
				updateTabBackground(mTabHost);
			}
		});

		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (favGridItemAddOperation == null) {
				}else {

					final String enteredAddress = mEditTextAddress.getText().toString();
					final String enteredTitle = mEditTextTitle.getText().toString();

					// The address is checked first, so with both fields blank only the address
					// toast appears; whitespace-only input counts as blank.
					if (enteredAddress == null || enteredAddress.trim().equals("")) {
						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(R.string.custom_nav_add_text_address_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						if (enteredTitle == null || enteredTitle.trim().equals("")) {
							Toast.makeText(getApplicationContext(),
									getApplicationContext().getString(R.string.custom_nav_add_text_title_toast),
									Toast.LENGTH_SHORT).show();
						} else {

							// On 0, a statistics event is recorded with the address, a toast
							// quotes the title, and the screen finishes. On -1 the fail toast is
							// shown; any other value shows the exists toast. In both of those
							// cases the form stays open.
							final int addResult = favGridItemAddOperation.addItem(enteredTitle,enteredAddress);

							if (addResult == 0) {
								Statistics.getInstance().recordEvent(
										12, 2,
										enteredAddress, 1);
								Toast.makeText(
										getApplicationContext(),
										"\"" + enteredTitle + "\""
												+ getString(R.string.custom_nav_add_success),
										Toast.LENGTH_SHORT).show();
								finish();
							} else if (addResult == -1) {
								Toast.makeText(
										getApplicationContext(),
										getApplicationContext()
												.getString(
														R.string.custom_nav_add_fail),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplicationContext()
												.getString(
														R.string.custom_nav_add_exist),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		});
		ActivityHelper.startSession(FavGridAddActivity.this);
	}

	/**
	 * Receives messages from the tab activities. It holds the activity only through a
	 * WeakReference, so the handler itself does not keep the activity reachable, and it is
	 * Serializable so it can be put into Intent extras.
	 */
	private static class SiteItemHandler extends Handler implements Serializable {
		private static final long serialVersionUID = 1L;
		private final WeakReference<FavGridAddActivity> mFavGridAddActivityWRef;

		public SiteItemHandler(FavGridAddActivity favGridAddActivity) {
			mFavGridAddActivityWRef = new WeakReference<FavGridAddActivity>(
					favGridAddActivity);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ITEM_SELECTED: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// A missing or empty value leaves the matching field unchanged, so a selection
					// that carries only a URL keeps the title already typed.
					String idUrl = bundle.getString("EXTRA_ID_URL");
					String idTitle = bundle.getString("EXTRA_ID_TITLE");
					if (idUrl != null && !idUrl.equals("")) {
						mFavGridAddActivityWRef.get().mEditTextAddress.setText(idUrl);
					}
					if (idTitle != null && !idTitle.equals("")) {
						mFavGridAddActivityWRef.get().mEditTextTitle.setText(idTitle);
					}
				}

			}
				break;
			case HANDLER_OPEN_ITEM: {
				Bundle bundle = msg.getData();
				// Ignored when the message has no data or no operation was supplied.
				if (bundle != null && favGridItemAddOperation != null) {
					String url = bundle.getString("EXTRA_ID_URL");
					String from = bundle.getString("EXTRA_URL_FROM");
					// The recorded event depends on whether the sender marked the URL as coming
					// from HISTORY; any other source, or none, records the second variant.
					if ("HISTORY".equals(from)) {
						Statistics.getInstance().recordEvent(
								9,
								2, null, 1);
					} else {
						Statistics.getInstance().recordEvent(
								9,
								1, null, 1);
					}
					// The activity is finished before openItem is called, so the URL is opened
					// while this screen is already closing.
					mFavGridAddActivityWRef.get().finish();
					favGridItemAddOperation.openItem(url);
				}
			}
				break;
			default:
				break;
			}

			// The base handleMessage still runs after the switch for every message.
			super.handleMessage(msg);
		}

	}

	/**
	 * Supplied through the launching Intent as a serializable extra, so an implementation must be
	 * Serializable. addItem returns 0 for success, -1 for failure, and any other value for the
	 * case shown as already existing.
	 */
	public interface FavItemOperation {
		public int addItem(String strTitle, String strUrl);
		
		public void openItem(String url);
	}

}

/*
 * Builds a menu popup anchored at the bottom of the screen. It has two swipeable grid pages, eight
 * shortcut items and six setting items, under two tab headers that track the ViewPager's current
 * page. Each grid tap hides the popup and then calls a MenuCallback method. Item data lives in
 * HashMaps held by SimpleAdapters, and each time show() opens the popup, refreshItems rewrites the
 * toggle items' icons and labels from AppConfig. Two "new" markers are stored through AppConfig:
 * the settings tab badge, cleared when page 1 is first selected, and the skin item marker, cleared
 * when that item is tapped.
 */
package com.qm.browser.uiframe;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 菜单弹窗：通过 PopupWindow 在屏幕底部显示两页网格（常用、设置）
 */
public class SettingDialog extends ViewPager.SimpleOnPageChangeListener implements View.OnClickListener {
	/**
	 * The inflated root layout; the PopupWindow uses it as its content, and every other view field
	 * is looked up inside it.
	 */
	private View dialogView;
	private Context context;
	private PopupWindow popupWindow;

	private RelativeLayout oftenUseTitle;
	private TextView oftenUseText;
	private ImageView oftenUseImage;
	private RelativeLayout settingTitle;
	private TextView settingText;
	private ImageView settingImage;
	private ImageView settingNewBadge;

	private ViewPager contentPager;
	/**
	 * 0 while the settings tab badge is still shown; it is set to 1 and saved the first time the
	 * settings page is selected, by a tab click or a swipe.
	 */
	private int moreNewState;
	/**
	 * 0 while the skin item in the settings grid shows the new-function marker; markSkinViewed
	 * sets it to 1.
	 */
	private int skinNewState;

	private GridView menuGrid;
	private GridView settingGrid;

	/**
	 * Both grid listeners call this without a null check, so it must be set before the popup is
	 * shown.
	 */
	private MenuCallback callback;

	public SettingDialog(Context context) {
		/** 获得布局实例 */
		this.context = context;
		// Inflated with no parent because the PopupWindow supplies the size: full width, and
		// height wrapping the content.
		dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.setting_dailog, null);

		/** 初始化控件句柄 */
		contentPager = (ViewPager) dialogView.findViewById(R.id.setting_content_viewPager);
		oftenUseTitle = (RelativeLayout) dialogView.findViewById(R.id.setting_title_oftenuse);
		oftenUseText = (TextView) dialogView.findViewById(R.id.setting_title_oftenuse_text);
		oftenUseImage = (ImageView) dialogView.findViewById(R.id.setting_title_oftenuse_img);
		settingTitle = (RelativeLayout) dialogView.findViewById(R.id.setting_title_setting);
		settingText = (TextView) dialogView.findViewById(R.id.setting_title_setting_text);
		settingImage = (ImageView) dialogView.findViewById(R.id.setting_title_setting_img);
		settingNewBadge = (ImageView) dialogView.findViewById(R.id.setting_title_setting_new);

		/** 添加绑定事件 */
		oftenUseTitle.setOnClickListener(this);
		settingTitle.setOnClickListener(this);
		// Must run after the findViewById calls above, since it sets settingNewBadge and
		// configures contentPager.
		initPages();

		/** 初始化自定义窗口布局参数 */
		popupWindow = new PopupWindow(dialogView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so the popup can be dismissed by touch and back key on
		// older platforms.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A focusable popup receives key events, which the menu-key listener in bindKeyListener
		// depends on.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		popupWindow.update();

		/** 绑定custom dialog键盘事件响应，实现窗口隐藏 */
		bindKeyListener(dialogView);
	}

	private void bindKeyListener(View rootView) {
		// The root layout is made focusable in touch mode so it can hold focus and receive key
		// events while the popup is open.
		RelativeLayout dialogLayout = (RelativeLayout) rootView.findViewById(R.id.setting_content_dialog);
		dialogLayout.setFocusableInTouchMode(true);
		dialogLayout.setFocusable(true);
		dialogLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				/**
				 * 菜单键首次按下且窗口正在显示时，隐藏窗口
				 */
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_MENU
						&& event.getRepeatCount() == 0) {
					// Only the first ACTION_DOWN of the menu key closes the popup, so holding the
					// key does not repeat the action. The event is consumed only when the popup
					// was actually showing; otherwise it passes on.
					if (popupWindow.isShowing()) {
						hide();
						result = true;
					}
				}
				return result;
			}
		});
	}

	/** 绑定 menuGrid 的点击事件 */
	private void bindMenuClicks(GridView gridView) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is hidden before the callback runs, so it is already closed when the
				// callback reacts.
				hide();
				// Positions follow the order of the arrays in initPages (0 history through 7
				// exit). Reordering those arrays without changing these cases sends taps to the
				// wrong callback. Refresh, at position 2, records no statistics event.
				switch (position) {
				case 0:
					Statistics.getInstance().recordEvent(11, 1, null, 1);
					callback.openHistory();
					break;
				case 1:
					Statistics.getInstance().recordEvent(11, 2, null, 1);
					callback.addBookmark();
					break;
				case 2:
					callback.refreshPage();
					break;
				case 3:
					Statistics.getInstance().recordEvent(11, 3, null, 1);
					callback.toggleImages();
					break;
				case 4:
					Statistics.getInstance().recordEvent(7, 5, null, 1);
					callback.openDownloads();
					break;
				case 5:
					Statistics.getInstance().recordEvent(11, 13, null, 1);
					callback.toggleFullScreen();
					break;
				case 6:
					Statistics.getInstance().recordEvent(11, 6, null, 1);
					callback.sharePage();
					break;
				case 7:
					Statistics.getInstance().recordEvent(11, 8, null, 1);
					callback.exitBrowser();
					break;
				default:
					break;
				}
			}
		});
	}

	/** 绑定 settingGrid 的点击事件 */
	private void bindSettingClicks(GridView gridView) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hide();
				// Positions follow settingNameArray in initPages: 0 more settings, 1 skin, 2 night
				// mode, 3 no trace, 4 brightness, 5 feedback.
				switch (position) {
				case 0:
					callback.openMoreSettings();
					break;
				case 1:
					// The skin marker is cleared and saved before the callback runs.
					markSkinViewed();
					callback.openSkin();
					break;
				case 2:
					Statistics.getInstance().recordEvent(11, 10, null, 1);
					callback.toggleNightMode();
					break;
				case 3:
					Statistics.getInstance().recordEvent(11, 11, null, 1);
					callback.toggleNoTrace();
					break;
				case 4:
					Statistics.getInstance().recordEvent(11, 12, null, 1);
					callback.adjustBrightness();
					break;
				case 5:
					Statistics.getInstance().recordEvent(11, 7, null, 1);
					callback.openFeedback();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * For each grid, the name, image and new arrays are read by the same index in createGrid, so
	 * they must stay aligned. Every entry in gridNewArray is the old drawable, so in the shortcut
	 * grid no item can show a new marker; the only item marker that can change is the skin item,
	 * at index 1 of the settings grid.
	 */
	private void initPages() {
		/** 定义GridView的名称文本资源 */
		int[] gridNameArray = {
				R.string.setting_content_grid_setting_bookmark_history,
				R.string.setting_content_grid_setting_bookmark,
				R.string.setting_content_grid_setting_refresh,
				R.string.setting_content_grid_setting_image_enable,
				R.string.setting_content_grid_setting_download,
				R.string.setting_content_grid_setting_full_screen,
				R.string.setting_content_grid_setting_max_window,
				R.string.setting_content_grid_setting_exit
		};

		/** 定义GridView的图标素材图片资源 */
		int[] gridImageArray = {
				R.drawable.menu_btn_history_drawable,
				R.drawable.menu_btn_add_history_drawable,
				R.drawable.menu_btn_refresh_drawable,
				R.drawable.menu_btn_image_enable_drawable,
				R.drawable.menu_btn_download_drawable,
				R.drawable.menu_btn_full_screen_drawable,
				R.drawable.menu_btn_share_drawable,
				R.drawable.menu_btn_exit_drawable
		};

		/** 定义GridView的名称文本资源 */
		int[] settingNameArray = {
				R.string.setting_content_grid_setting_more,
				R.string.setting_content_grid_setting_skin,
				R.string.setting_content_grid_setting_mode_night,
				R.string.setting_content_grid_setting_no_trace,
				R.string.setting_content_grid_setting_adjust_brightness,
				R.string.setting_content_grid_setting_feedback_enable
		};

		/** 定义GridView的图标素材图片资源 */
		int[] settingImageArray = {
				R.drawable.menu_btn_more_setting_drawable,
				R.drawable.menu_btn_wallpaper_manager_drawable,
				R.drawable.menu_btn_mode_night_drawable,
				R.drawable.menu_btn_no_trace_drawable,
				R.drawable.menu_btn_adjust_brightness_drawable,
				R.drawable.menu_btn_feedback_drawable
		};

		/** 定义GridView的新功能图标资源 */
		int[] gridNewArray = {
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old
		};

		/** 定义 settingGrid 设置界面的新功能图标资源 */
		int[] settingNewArray = {
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old
		};

		/** 设置标题的新功能标记状态赋值 */
		moreNewState = AppConfig.getMoreNewState(0);
		// A stored value of 0 means the settings tab has not been opened yet, so the badge
		// drawable is shown on its header.
		if (moreNewState == 0) {
			settingNewBadge.setBackgroundResource(R.drawable.setting_dialog_new);
		}

		/**
		 * 皮肤状态初始化
		 */
		skinNewState = AppConfig.getDialogNewFunction(0);
		if (skinNewState == 0) {
			// Index 1 is the skin item, matching position 1 in bindSettingClicks and the item that
			// markSkinViewed later resets.
			settingNewArray[1] = R.drawable.dialog_function_new;
		}

		/** 定义内容翻页页面 */
		ArrayList<View> views = new ArrayList<View>();

		/**
		 * 常用菜单界面初始化
		 */
		menuGrid = createGrid(gridNameArray, gridImageArray, gridNewArray);
		bindMenuClicks(menuGrid);
		// The shortcut grid is added first, so it is page 0, and the settings grid is page 1. The
		// header handlers and the pager's selection calls depend on these indices.
		views.add(menuGrid);

		/**
		 * 设置菜单界面初始化
		 */
		settingGrid = createGrid(settingNameArray, settingImageArray, settingNewArray);
		bindSettingClicks(settingGrid);
		views.add(settingGrid);

		/** 配置适配器 */
		DialogPagerAdapter dialogPagerAdapter = new DialogPagerAdapter(context, views);

		/** 设置适配器及默认首帧 */
		contentPager.setAdapter(dialogPagerAdapter);
		// Swipes then reach onPageSelected, which keeps the tab header colours in step with the
		// visible page.
		contentPager.setOnPageChangeListener(this);
		contentPager.setCurrentItem(0);
	}

	/**
	 * Changes item data in place: getItem returns the HashMap stored in the adapter's list, so
	 * putting new values into it and calling notifyDataSetChanged rebinds the cell. Each toggle
	 * item shows the action a tap would take. For example, when images load, item 3 offers the
	 * image-disable label and icon, and in night mode settings item 2 offers day mode.
	 */
	private void refreshItems() {
		/** 图片加载设置标记值更新 */
		if (isImageLoadEnabled()) {
			/** 更新无图加载 图片资源和文本内容 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) menuGrid.getAdapter()
					.getItem(3);
			map.put("itemImage", R.drawable.menu_btn_image_disable_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_image_disable));
		} else {
			/** 更新有图加载 图片资源和文本内容 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) menuGrid.getAdapter()
					.getItem(3);
			map.put("itemImage", R.drawable.menu_btn_image_enable_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_image_enable));
		}

		/** 全屏模式标记值更新 */
		if (isFullScreen()) {
			/** 退出全屏模式 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) menuGrid.getAdapter()
					.getItem(5);
			map.put("itemImage", R.drawable.menu_btn_exit_full_screen_drawable);
			map.put("itemText",
					context.getResources().getString(R.string.setting_content_grid_setting_exit_full_screen));
		} else {
			/** 全屏模式 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) menuGrid.getAdapter()
					.getItem(5);
			map.put("itemImage", R.drawable.menu_btn_full_screen_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_full_screen));
		}
		((SimpleAdapter) menuGrid.getAdapter()).notifyDataSetChanged();

		/** 昼夜模式标记值更新 */
		if (isNightMode()) {
			/** 夜间模式 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) settingGrid.getAdapter()
					.getItem(2);
			map.put("itemImage", R.drawable.menu_btn_mode_day_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_mode_day));
		} else {
			/** 白天模式 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) settingGrid.getAdapter()
					.getItem(2);
			map.put("itemImage", R.drawable.menu_btn_mode_night_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_mode_night));
		}

		/** 痕迹设置标记值更新 */
		if (isTraceEnabled()) {
			/** 痕迹 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) settingGrid.getAdapter()
					.getItem(3);
			map.put("itemImage", R.drawable.menu_btn_trace_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_trace));
		} else {
			/** 无痕迹 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) settingGrid.getAdapter()
					.getItem(3);
			map.put("itemImage", R.drawable.menu_btn_no_trace_drawable);
			map.put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_no_trace));
		}
		((SimpleAdapter) settingGrid.getAdapter()).notifyDataSetChanged();
	}

	private boolean isImageLoadEnabled() {
		return AppConfig.isLoadImages(true);
	}

	private boolean isNightMode() {
		return AppConfig.isNightMode(false);
	}

	private boolean isTraceEnabled() {
		return AppConfig.isPrivateMode(false);
	}

	private boolean isFullScreen() {
		return AppConfig.isFullScreen(false);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public GridView createGrid(final int[] nameArray, int[] imageArray, int[] newArray) {
		/** 获得新的GridView对象 */
		GridView gridView = new GridView(context);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		gridView.setNumColumns(4);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		// setOverScrollMode is only available above FROYO, so older platforms skip the call.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		/** 数组元素多少就有多少项 */
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// The loop length comes from nameArray, so imageArray and newArray need at least that many
		// entries.
		for (int i = 0; i < nameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageArray[i]); // 添加图像资源的ID
			map.put("itemText", context.getResources().getString(nameArray[i])); // 添加名称文本
			map.put("itemNew", newArray[i]); // 添加新功能鲜图标
			list.add(map);
		}

		/** 生成适配器的Item和动态数组对应的元素 */
		SimpleAdapter adapter = new SimpleAdapter(context, list, R.layout.setting_dailog_item,
				new String[] { "itemImage", "itemText", "itemNew" }, // HashMap中的键
				new int[] { R.id.item_image, R.id.item_text, R.id.item_new }); // 布局中对应控件的ID
		/** 添加并且显示 */
		gridView.setAdapter(adapter);
		return gridView;
	}

	/**
	 * Clears the skin marker for this popup and saves it to AppConfig, so later popups built by
	 * initPages also start without it.
	 */
	public void markSkinViewed() {
		skinNewState = 1;

		AppConfig.setDialogNewFunction(1);

		/** 更新皮肤项的新功能图标 */
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) settingGrid.getAdapter()
				.getItem(1);
		map.put("itemNew", R.drawable.dialog_function_old);
		((SimpleAdapter) settingGrid.getAdapter()).notifyDataSetChanged();
	}

	public void show(View parentView, int x, int y) {
		// Does nothing while the popup is already open, so item data is refreshed only when it
		// opens.
		if (!popupWindow.isShowing()) {
			refreshItems();

			contentPager.setCurrentItem(0);
			// Because the adapter returns POSITION_NONE, this call makes the pager rebuild its
			// pages with the refreshed grids, starting on page 0.
			contentPager.getAdapter().notifyDataSetChanged();

			// Undoes the INVISIBLE state that hide() leaves on the content view.
			popupWindow.getContentView().setVisibility(View.VISIBLE);
			// x and y offset the popup from the bottom centre of the window that holds parentView.
			popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, x, y);
		}
	}

	public void setCallback(MenuCallback callback) {
		this.callback = callback;
	}

	public void hide() {
		if (popupWindow.isShowing()) {
			// The content view is made invisible before dismissing, and show() makes it visible
			// again before the next showAtLocation.
			popupWindow.getContentView().setVisibility(View.INVISIBLE);
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Tab header clicks restyle both headers and switch pages. When the page actually changes,
		// setCurrentItem also triggers onPageSelected, which applies the same styling and badge
		// clearing, so both paths must stay in step.
		if (v == oftenUseTitle) {
			oftenUseText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
			oftenUseImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
			settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
			settingImage
					.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
			contentPager.setCurrentItem(0);
		}
		if (v == settingTitle) {
			oftenUseText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
			oftenUseImage
					.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
			settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
			settingImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
			contentPager.setCurrentItem(1);
			// The badge is cleared and saved the first time only; after that moreNewState is 1 and
			// this block is skipped.
			if (moreNewState == 0) {
				moreNewState = 1;
				AppConfig.setMoreNewState(1);
				settingNewBadge.setBackgroundResource(R.drawable.dialog_function_old);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Positions 0 and 1 are the shortcut and settings pages, in the order initPages added
		// them.
		if (position == 0) {
			oftenUseText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
			oftenUseImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
			settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
			settingImage
					.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
		}
		if (position == 1) {
			oftenUseText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
			oftenUseImage
					.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
			settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
			settingImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
			if (moreNewState == 0) {
				moreNewState = 1;
				AppConfig.setMoreNewState(1);
				settingNewBadge.setBackgroundResource(R.drawable.dialog_function_old);
			}
		}
	}

	/**
	 * Implemented by the host screen. Every method is called from a grid tap, after the popup has
	 * been hidden.
	 */
	public interface MenuCallback {
		void sharePage();

		void openHistory();

		void addBookmark();

		void refreshPage();

		void openDownloads();

		void toggleNightMode();

		void toggleImages();

		void toggleNoTrace();

		void toggleFullScreen();

		void adjustBrightness();

		void openFeedback();

		void exitBrowser();

		void openMoreSettings();

		void openSkin();
	}

	/**
	 * Pages the two prebuilt grid views. The views are never recreated: instantiateItem adds the
	 * same view object to the pager, destroyItem removes it, and the view itself is the page key,
	 * which is why isViewFromObject compares identity.
	 */
	private class DialogPagerAdapter extends PagerAdapter {

		private ArrayList<View> pages;

		@SuppressWarnings("unused")
		public DialogPagerAdapter(Context context, ArrayList<View> views) {
			this.pages = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as changed, so notifyDataSetChanged in show()
			// detaches and re-adds both grids.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}

/*
 * Bottom toolbar view with back, forward/stop, settings, pages and home buttons and a label
 * showing the tab count. It inflates its layout into itself and forwards clicks to a
 * NavigationListener. The fields backEnabled, forwardEnabled and loading record the state of the
 * buttons, so a change of theme can redraw the right images in the default or skin set chosen by
 * themeMode. updateState copies a PageState onto the bar, and while loading the forward button
 * acts as a stop button.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qm.browser.config.AppConfig;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DisplayUtils;
import com.shiguang.browser.R;

public class BottomMenuBar extends LinearLayout implements View.OnClickListener {

	public interface NavigationListener {
		void onBack(BottomMenuBar menuBar);

		void onForwardOrStop(BottomMenuBar menuBar, boolean stop);

		void onSettings(BottomMenuBar menuBar);

		void onPages(BottomMenuBar menuBar);

		void onHome(BottomMenuBar menuBar);
	}

	private NavigationListener listener;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton settingButton;
	private TextView pageNumber;
	private Context context;
	private boolean backEnabled;
	private boolean forwardEnabled;
	private LinearLayout menuLayout;
	private ImageButton pagesButton;
	private ImageButton homeButton;
	private boolean loading;
	/**
	 * The stored skin id decides this: 0 selects the default images and any other value selects
	 * the skin images.
	 */
	private int themeMode = 0; // 0 default, otherwise skin

	public BottomMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.backEnabled = true;
		this.forwardEnabled = true;
		this.loading = false;
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bottom_menu_bar, null);
		// Full width and a fixed height of 47 dip, converted to pixels for the current screen
		// density.
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				DisplayUtils.dipToPx(this.context, 47.0f));
		layout.setLayoutParams(params);
		this.menuLayout = (LinearLayout) layout.findViewById(R.id.bottom_menu_bar_layout);

		// back button
		this.backButton = (ImageButton) layout.findViewById(R.id.back_button);
		this.backButton.setOnClickListener(this);

		// forward button
		this.forwardButton = (ImageButton) layout.findViewById(R.id.forward_button);
		this.forwardButton.setOnClickListener(this);

		// settings button
		this.settingButton = (ImageButton) layout.findViewById(R.id.setting_button);
		this.settingButton.setOnClickListener(this);

		// home button
		this.homeButton = (ImageButton) layout.findViewById(R.id.home_button);
		this.homeButton.setOnClickListener(this);

		// pages button
		this.pagesButton = (ImageButton) layout.findViewById(R.id.pages_button);
		this.pagesButton.setOnClickListener(this);

		this.pageNumber = (TextView) layout.findViewById(R.id.page_number);

		this.addView(layout);

		// The constructor chooses the theme once from the stored skin id; later changes go through
		// setThemeMode.
		this.themeMode = AppConfig.getSkinId(0);

		if (this.themeMode != 0) {
			this.applySkin();
		} else {
			this.applyDefaultTheme();
		}

		// The flags start out true, so these calls see a change and set the disabled images.
		// loading is still false, so the forward setter is not blocked.
		setBackButtonEnabled(false);
		setForwardButtonEnabled(false);
	}

	public void applySkin() {
		this.menuLayout.setBackgroundResource(R.drawable.skin_tool_bg);
		this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
		this.pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg_skin);
		this.homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg_skin);

		pageNumber.setTextColor(this.context.getResources().getColor(R.color.toolbar_window_font_style_colors_skin));
	}

	/**
	 * Returns early when the mode is unchanged. Otherwise it redraws every image, including back
	 * and forward, from the stored backEnabled, loading and forwardEnabled flags. In that order,
	 * the stop image takes precedence over the disabled image.
	 */
	public void setThemeMode(int mode) {
		if (this.themeMode == mode) {
			return;
		}
		this.themeMode = mode;
		if (this.themeMode == 0) {
			this.menuLayout.setBackgroundResource(R.color.tool_bar_bottom_color);
			this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
			this.pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg);
			this.homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg);

			pageNumber.setTextColor(this.context.getResources().getColor(R.color.toolbar_window_font_style_colors));

			if (this.backEnabled) {
				backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg);
			} else {
				backButton.setImageResource(R.drawable.ic_btn_prev_disable);
			}

			if (this.loading) {
				forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg);
			} else if (!this.forwardEnabled) {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable);
			} else {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
			}
		} else {
			this.menuLayout.setBackgroundResource(R.drawable.skin_tool_bg);
			this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
			this.pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg_skin);
			this.homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg_skin);

			pageNumber.setTextColor(this.context.getResources().getColor(R.color.toolbar_window_font_style_colors_skin));

			if (this.backEnabled) {
				backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
			} else {
				backButton.setImageResource(R.drawable.ic_btn_prev_disable_skin);
			}

			if (this.loading) {
				forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg_skin);
			} else if (!this.forwardEnabled) {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
			} else {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
			}
		}
	}

	public void updateState(PageState state) {
		// Example: the state is loading and forward-enabled while forwardEnabled is false.
		// showStopButton sets loading to true, so setForwardButtonEnabled(true) does nothing and
		// forwardEnabled stays false until loading ends.
		boolean isLoading = state.isLoading();
		// The next/stop icon is set before setForwardButtonEnabled(), which does nothing while
		// loading.
		setBackButtonEnabled(state.isBackEnabled());
		if (isLoading) {
			showStopButton();
		} else {
			showNextButton();
		}
		setForwardButtonEnabled(state.isForwardEnabled());
		// Concatenating with an empty string shows the tab count as decimal text.
		pageNumber.setText(state.getTabCount() + "");
	}

	public void applyDefaultTheme() {
		// A stored value of 0 shows the settings image with the new-feature marker. onClick stores
		// 1 once settings is pressed, so views built later show the plain image.
		int showNewMarker = AppConfig.getToolbarNewFunction(0);
		if (showNewMarker == 0) {
			this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_new);
		} else {
			this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
		}
		this.pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg);
		this.homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg);

		pageNumber.setTextColor(this.context.getResources().getColor(R.color.toolbar_window_font_style_colors));

	}

	/**
	 * Setting loading makes setForwardButtonEnabled ignore calls and makes a forward click send
	 * stop=true, until showNextButton clears it.
	 */
	public void showStopButton() {
		if (this.themeMode != 0) {
			this.forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg_skin);
		} else {
			this.forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg);
		}
		loading = true;
	}

	/**
	 * The next image reflects the current forwardEnabled flag, then loading is cleared so forward
	 * changes apply again.
	 */
	public void showNextButton() {
		if (this.forwardEnabled) {
			if (this.themeMode != 0) {
				this.forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
			} else {
				this.forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
			}
		} else {
			if (this.themeMode != 0) {
				this.forwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
			} else {
				this.forwardButton.setImageResource(R.drawable.ic_btn_next_disable);
			}
		}
		loading = false;
	}

	public void setBackButtonEnabled(boolean enable) {
		// Only a real change reloads the image, so repeated calls with the same value cost
		// nothing.
		if (this.backEnabled != enable) {
			this.backEnabled = enable;
			if (enable) {
				if (this.themeMode != 0) {
					this.backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
				} else {
					this.backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg);
				}
			} else {
				if (this.themeMode != 0) {
					this.backButton.setImageResource(R.drawable.ic_btn_prev_disable_skin);
				} else {
					this.backButton.setImageResource(R.drawable.ic_btn_prev_disable);
				}
			}
		}
	}

	public void setForwardButtonEnabled(boolean enable) {
		// While loading, the call is ignored entirely, so the stop image stays and forwardEnabled
		// keeps its old value.
		if (this.forwardEnabled != enable && !loading) {
			this.forwardEnabled = enable;
			if (enable) {
				if (this.themeMode != 0) {
					this.forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
				} else {
					this.forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
				}
			} else {
				if (this.themeMode != 0) {
					this.forwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
				} else {
					this.forwardButton.setImageResource(R.drawable.ic_btn_next_disable);
				}
			}
		}
	}

	/**
	 * Must be set before any click arrives, because onClick calls the listener without a null
	 * check.
	 */
	public void setBottomMenuBarListener(NavigationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// A disabled back button swallows clicks. A click on forward while loading reports
		// stop=true; otherwise it is reported only when forward is enabled.
		if (v == this.backButton && this.backEnabled) {
			this.listener.onBack(this);
		}
		if (v == this.forwardButton) {
			if (loading) {
				this.listener.onForwardOrStop(this, true);
			} else if (this.forwardEnabled) {
				this.listener.onForwardOrStop(this, false);
			}
		}
		if (v == this.settingButton) {
			this.listener.onSettings(this);
			// Storing 1 clears the new-feature marker for good, and the settings image is switched
			// at once to the plain image for the current theme.
			AppConfig.setToolbarNewFunction(1);
			if (this.themeMode != 0) {
				this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
			} else {
				this.settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
			}
		}
		if (v == this.pagesButton) {
			this.listener.onPages(this);
			// Each press of the pages button records one statistics event after the listener is
			// told.
			Statistics.getInstance().recordEvent(10, 10, null, 1);
		}
		if (v == this.homeButton) {
			this.listener.onHome(this);
		}
	}
}

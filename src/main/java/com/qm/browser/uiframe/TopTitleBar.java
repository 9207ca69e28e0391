/*
 * Builds the top address bar from a bookmark button, an auto-completing URL field and one action
 * button whose icon follows a mode value. Clicks, focus changes, key presses and text changes on
 * these views are forwarded to a single TopTitleBarListener, which must be set before the user or
 * setTitle touches the bar. bindState maps a PageState to the shown text and mode, and skinEnabled
 * picks between plain and skinned drawables. setMode and setSkinEnabled redraw only when their
 * value actually changes.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qm.browser.config.AppConfig;
import com.qm.browser.statistics.Statistics;
import com.shiguang.browser.R;

/**
 * 
 * @category 顶部地址栏
 */
public class TopTitleBar extends LinearLayout implements OnClickListener,
		OnFocusChangeListener, OnKeyListener {
	private RelativeLayout container;
	private ImageView bookmarkButton;
	private ImageView goButton;
	private AutoCompleteTextView urlEditText;
	/**
	 * 0, 1 or 2, selecting the go, reload or stop drawable; only mode 2 disables the URL field.
	 */
	private int mode = 0;
	private Context context;
	private TopTitleBarListener listener;
	/**
	 * Skin id from AppConfig; 0 selects the plain drawables and any other value the skinned ones.
	 */
	private int skinEnabled;

	public TopTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = (RelativeLayout) inflate.inflate(R.layout.top_title_bar,
				null);
		bookmarkButton = (ImageView) container
				.findViewById(R.id.top_title_bar_bookmark_button);
		bookmarkButton.setOnClickListener(this);
		goButton = (ImageView) container
				.findViewById(R.id.top_title_bar_go_button);
		goButton.setOnClickListener(this);
		// Because mode already starts at 0, this call changes nothing, which matters since
		// urlEditText is only looked up on the next line. The first go icon is set by the theme
		// call below.
		setMode(0);
		urlEditText = (AutoCompleteTextView) container
				.findViewById(R.id.top_title_bar_text_view);
		// Suggestions appear after a single typed character.
		urlEditText.setThreshold(1);
		urlEditText.setCompoundDrawablePadding(5);
		urlEditText.setOnFocusChangeListener(this);
		urlEditText.setOnKeyListener(this);
		urlEditText.setOnClickListener(this);
		// Starts non-focusable; taps still reach onClick and are reported through onUrlClick.
		urlEditText.setFocusable(false);
		// textWatcher is a field initializer, which Java runs before this constructor body, so it
		// is already set here.
		urlEditText.addTextChangedListener(textWatcher);
		this.skinEnabled = AppConfig.getSkinId(0);
		if (skinEnabled == 0) {
			applyDefaultTheme();
		} else {
			applySkinTheme();
		}
		addView(container);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Also fires on programmatic changes such as setTitle from bindState, so the listener
			// must exist before the first bindState.
			listener.onUrlTextChanged(TopTitleBar.this, s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	/**
	 * The go button follows the current mode, so this can be called at any time to repaint the bar
	 * in plain drawables.
	 */
	public void applyDefaultTheme() {
		container.setBackgroundResource(R.color.home_page_backgroup);
		bookmarkButton.setImageResource(R.drawable.title_bar_bookmark_btn_bg);
		if (mode == 0)
			goButton.setImageResource(R.drawable.title_bar_go_btn_bg);
		if (mode == 2)
			goButton.setImageResource(R.drawable.title_bar_stop_btn_bg);
		if (mode == 1)
			goButton.setImageResource(R.drawable.title_bar_reload_btn_bg);
	}

	public void setMode(int mode) {
		// Does nothing when the mode is unchanged. Each branch picks the skinned or plain icon
		// from skinEnabled, and mode 1 also clears any compound drawables on the URL field.
		if (this.mode != mode) {
			this.mode = mode;
			if (this.mode == 0) {
				if (skinEnabled != 0) {
					goButton.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
				} else {
					goButton.setImageResource(R.drawable.title_bar_go_btn_bg);
				}
				urlEditText.setEnabled(true);

			} else if (this.mode == 2) {
				if (skinEnabled != 0) {
					goButton.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
				} else {
					goButton.setImageResource(R.drawable.title_bar_stop_btn_bg);
				}
				urlEditText.setEnabled(false);
			} else if (this.mode == 1) {
				if (skinEnabled != 0) {
					goButton.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
				} else {
					goButton.setImageResource(R.drawable.title_bar_reload_btn_bg);
				}
				urlEditText.setEnabled(true);
				urlEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);

			}
		}
	}

	/**
	 * Example: progress 40 gives mode 2; progress 100 with page type 1 gives mode 0; progress 100
	 * with any other type gives mode 1. The title is written in every case, even when null.
	 */
	public void bindState(PageState pageState) {
		boolean loading = pageState.isLoading();
		String title = pageState.getTitle();
		setTitle(title);
		if (loading)
			setMode(2);
		if (!loading) {
			if (pageState.getPageType() == 1)
				this.setMode(0);
			else
				this.setMode(1);
		}
	}

	public void applySkinTheme() {
		container.setBackgroundResource(R.drawable.skin_title_bg);
		bookmarkButton.setImageResource(R.drawable.title_bar_bookmark_btn_bg_skin);
		if (mode == 0)
			goButton.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
		if (mode == 2)
			goButton.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
		if (mode == 1)
			goButton.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
	}

	public void setSkinEnabled(int skinEnabled) {
		// Only a change of id triggers a repaint, so setting the same value twice does nothing.
		if (skinEnabled != this.skinEnabled) {
			this.skinEnabled = skinEnabled;
			if (this.skinEnabled != 0) {
				applySkinTheme();
			} else {
				applyDefaultTheme();
			}
		}
	}

	public String getTitle() {
		return urlEditText.getText().toString();
	}

	public IBinder getTitleWindowToken() {
		return urlEditText.getWindowToken();
	}

	public void onClick(View v) {
		if (v == bookmarkButton) {
			listener.onBookmarkClick(this);
			Statistics.getInstance().recordEvent(
					10, 1, null, 1);
		}
		if (v == goButton)
			listener.onActionClick(this, mode);
		if (v == urlEditText) {
			listener.onUrlClick(this);
			Statistics.getInstance().recordEvent(
					10, 2, null, 1);
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (v == urlEditText) {
			listener.onUrlFocusChange(this, hasFocus);
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false for other views leaves their default key handling in place.
		if (v == urlEditText)
			return listener.onUrlKey(this, v, keyCode, event);
		else
			return false;
	}

	public void setTitle(String title) {
		// Text equal to the hint string after trimming is drawn light grey; anything else,
		// including null, is drawn black. Example: the hint padded with spaces still turns grey.
		if (title != null && (title.trim()).equals(context.getResources().getString(R.string.urlInputTextTip)))
			urlEditText.setTextColor(0xFFBBBBBB);
		else
			urlEditText.setTextColor(Color.BLACK);

		urlEditText.setText(title);
	}

	public void setTopTitleBarListener(TopTitleBarListener listener) {
		this.listener = listener;
	}

	public static abstract interface TopTitleBarListener {
		public abstract void onBookmarkClick(TopTitleBar titleBar);

		public abstract void onActionClick(TopTitleBar titleBar, int mode);

		public abstract void onUrlTextChanged(TopTitleBar titleBar, Editable s);

		public abstract void onUrlFocusChange(TopTitleBar titleBar,
				boolean hasFocus);

		public abstract boolean onUrlKey(TopTitleBar titleBar, View v,
				int keyCode, KeyEvent event);

		public void onUrlClick(TopTitleBar urlBar);
	}
}

/*
 * Activity shown as a brightness dialog: it loads the current level into a seek bar, lets the user
 * drag it or toggle a follow-system switch, and on OK stores the level and broadcasts a value
 * through the BrightnessManager singleton. Night and day mode keep the level in different places:
 * AppConfig's night setting versus the manager's in-memory field. The fields mBrightness and
 * mCheck are shared by all listeners and saved only when OK is pressed. Cancel and Back discard
 * them, though switching follow-system on already notifies listeners at once.
 */
package com.qm.browser.systemsetting;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qm.browser.config.AppConfig;
import com.qm.browser.main.BrowserApp;
import com.shiguang.browser.R;

/**
 * 亮度调整对话框
 */
public class AdjustBrightnessDialog extends Activity {
	// 当前亮度
	private int mBrightness = 35;
	// 最小亮度是35
	// 是否跟随系统
	private boolean mCheck = false;
	// 拖动条
	private SeekBar mSeekBar;
	// 复选框：确定是否跟随系统
	private ImageView mCheckBox;
	// 跟随系统 的点击区域
	private RelativeLayout mFollowSystemLayout;

	// 确定 按钮
	private Button mOkButton;

	// 取消 按钮
	private Button mCancleButton;

	// 正常情况下的滑块
	private Drawable mThumb;
	// 点击状态的滑块
	private Drawable mThumbPress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object and its modules are set up before any AppConfig or
		// BrightnessManager call made later in this method.
		BrowserApp.getOrCreate(this);
		BrowserApp.getInstance().initContext();
		BrowserApp.getInstance().initModules();
		setContentView(R.layout.seekbar_modenight);

		mSeekBar = (SeekBar) findViewById(R.id.modenight_seekbar);
		mCheckBox = (ImageView) findViewById(R.id.modenight_checkbox);
		mFollowSystemLayout = (RelativeLayout) findViewById(R.id.modenight_follow_system);
		mOkButton = (Button) findViewById(R.id.modenight_ok);
		mCancleButton = (Button) findViewById(R.id.modenight_cancle);

		// Night mode reads a stored night level with 35 as default; day mode reads the manager's
		// field, which is -1 until something sets it.
		if (AppConfig.isNightMode(false)) {
			mBrightness = AppConfig.getBrowserScreenBrightNight(35);// 夜间模式35
		} else {
			mBrightness = BrightnessManager.getInstance().getBrightness();
		}
		// A negative level, such as the manager's initial -1, falls back to the system
		// screen_brightness setting, and to 240 if that setting is missing.
		if (mBrightness < 0) {
			try {
				mBrightness = Settings.System.getInt(getContentResolver(), "screen_brightness");
			} catch (Settings.SettingNotFoundException e) {
				mBrightness = 240;
			}
		}

		// No minimum is applied at this point, so a system value below 35 is shown as it is.
		mSeekBar.setProgress(mBrightness);
		mThumb = getResources().getDrawable(R.drawable.progress_thumb);
		mThumbPress =
				getResources().getDrawable(R.drawable.progress_thumb_press);
		mCheck = AppConfig.getBrightnessCheckbox(false);
		// Checked uses the open checkbox image with the normal thumb; unchecked uses the closed
		// image with the pressed thumb.
		if (mCheck) {
			mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
			mThumb.setBounds(mThumb.getBounds());
			mSeekBar.setThumb(mThumb);
			// The computed brightness is not applied here; the listeners get the stored level on
			// OK. Only the checkbox image and thumb reflect the follow-system state.
			Float brightness = null;
			if (AppConfig.isNightMode(false)) {
				brightness = (1f / 255f) * 35f;
			} else {
				brightness = (-1 / 255f);
			}
		} else {
			mCheckBox
					.setBackgroundResource(R.drawable.setting_item_checkbox_close);
			mThumbPress.setBounds(mThumbPress.getBounds());
			mSeekBar.setThumb(mThumbPress);
			Float brightness = null;
			brightness = (1f / 255f) * mBrightness;
		}

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Starting a drag switches follow-system off, so a manual level takes over from
				// the switch.
				if (mCheck) {
					mCheck = false;
					mCheckBox
							.setBackgroundResource(R.drawable.setting_item_checkbox_close);
					mThumbPress.setBounds(mThumb.getBounds());
					mSeekBar.setThumb(mThumbPress);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags update mBrightness, and values below 35 are raised: progress 10
				// stores 35 while the bar itself still shows 10.
				if (fromUser) {
					mBrightness = seekBar.getProgress();
					if (mBrightness < 35) {
						mBrightness = 35;
					}

					Float brightness =
							(1f / 255f) * (mBrightness);
				}
			}
		});

		mFollowSystemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching off only updates the UI; switching on notifies listeners right away
				// with 35 in night mode or -1 in day mode, before OK is pressed.
				if (mCheck) {
					mCheck = false;
					mCheckBox
							.setBackgroundResource(R.drawable.setting_item_checkbox_close);
					mThumbPress.setBounds(mThumb.getBounds());
					mSeekBar.setThumb(mThumbPress);
					Float brightness = (1f / 255f) * mBrightness;
				} else {
					mCheck = true;
					mCheckBox
							.setBackgroundResource(R.drawable.setting_item_checkbox_open);
					mThumb.setBounds(mThumbPress.getBounds());
					mSeekBar.setThumb(mThumb);
					// 夜间模式用35，否则 -1 表示跟随系统
					int value = AppConfig.isNightMode(false) ? 35 : -1;
					BrightnessManager.getInstance().notifyBrightnessChanged(value);
				}
			}
		});

		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The level goes to the store matching the current mode, then listeners receive
				// AppConfig.getScreenBrightness() rather than mBrightness itself.
				if (AppConfig.isNightMode(false)) {
					AppConfig.setBrowserScreenBrightNight(mBrightness);
				} else {
					BrightnessManager.getInstance().setBrightness(mBrightness);
				}

				AppConfig.setBrightnessCheckbox(mCheck);
				BrightnessManager.getInstance().notifyBrightnessChanged(AppConfig.getScreenBrightness());
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mCancleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes like Cancel; returning true consumes every key, not only Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}
}

/*
 * User-agent setting screen on the same spinner base: position 0 stands for
 * AppConstants.emptyString, 1 for AppConstants.userAgent and 2 for free text. The choice is read
 * from and written to the BrowserUserAgent key of the default SharedPreferences, so the stored
 * string itself decides which spinner entry is active on the next visit.
 */
package com.qm.browser.systemsetting;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qm.browser.utils.AppConstants;
import com.shiguang.browser.R;

public class UserAgentPreferenceActivity extends BaseSpinnerCustomPreferenceActivity
{

	@Override
	protected int getSpinnerPromptId()
	{
		// @formatter:off
		return R.string.UserAgentPreferenceActivity_Prompt; 
		// @formatter:on
	}

	@Override
	protected int getSpinnerValuesArrayId()
	{
		// @formatter:off
		return R.array.UserAgentValues; 
		// @formatter:on
	}

	@Override
	protected void onOk()
	{
		// commit writes synchronously; the raw field text is saved, so custom text equal to one of
		// the two constants is read back as that fixed choice.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UserAgentPreferenceActivity.this).edit();
		editor.putString("BrowserUserAgent", mCustomEditText.getText().toString());
		editor.commit();
	}

	@Override
	protected void onSpinnerItemSelected(int pos)
	{
		// Fixed entries disable editing and show their constant; unknown positions fall back to
		// entry 0.
		switch (pos)
		{
			case 0:
				mCustomEditText.setEnabled(false);
				mCustomEditText.setText(AppConstants.emptyString);
				break;
			case 1:
				mCustomEditText.setEnabled(false);
				mCustomEditText.setText(AppConstants.userAgent);
				break;
			case 2:
				mCustomEditText.setEnabled(true);
				// Entering custom clears the field only if it still shows one of the constants,
				// leaving earlier custom text in place.
				if (mCustomEditText.getText().toString().equals(AppConstants.emptyString) || mCustomEditText.getText().toString().equals(AppConstants.userAgent))
				{
					// 清空之前的内容
					mCustomEditText.setText(null);
				}
				break;
			default:
				mCustomEditText.setEnabled(false);
				mCustomEditText.setText(AppConstants.emptyString);
				break;
		}
	}

	@Override
	protected void setSpinnerValueFromPreferences()
	{
		// A missing key defaults to AppConstants.emptyString, which selects entry 0; any other
		// unmatched value selects custom.
		String userAgent = PreferenceManager.getDefaultSharedPreferences(UserAgentPreferenceActivity.this).getString("BrowserUserAgent", AppConstants.emptyString);
		if (userAgent.equals(AppConstants.emptyString))
		{
			mSpinner.setSelection(0);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(AppConstants.emptyString);
		}
		else if (userAgent.equals(AppConstants.userAgent))
		{
			mSpinner.setSelection(1);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(AppConstants.userAgent);
		}
		else
		{
			mSpinner.setSelection(2);
			mCustomEditText.setEnabled(true);
			mCustomEditText.setText(userAgent);
		}
	}
}
